/*
 * Keeps one client's view of a shared dice game in step with a Firebase Realtime Database game
 * node, and writes this client's moves back to it. It supports a classic mode, where each roll
 * adds straight to the score, and a hold-roll mode, where rolls build an unbanked turn score. A
 * value listener on the game node feeds handleSnapshot, which refreshes local maps of players,
 * chances, out flags, presence and turn, then forwards changes to the Listener; a second listener
 * mirrors the newest 80 room events for chat and gifts. Turn progress rests on counters guarded by
 * transactions: turnSeq is compared and bumped to advance, while timeoutSeq and botRollSeq let one
 * client act per turn. The client picked by electHostIfNeeded runs a heartbeat, a 500 ms tick that
 * drives bots and timeouts, and the first-turn setup, while each started client runs a one-second
 * watchdog that can end the game or time out a stalled turn. All timers run on a main-looper
 * Handler that stop and pauseLocal clear.
 */
package com.telrorix.king.utils;

import android.os.Handler;
import android.os.Looper;

import com.telrorix.king.models.Player;
import com.telrorix.king.models.social.GameRoomEvent;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Supports: Simple Roll and Hold Roll (turn-score banking).
 */
public class LiveSyncEngine {

    /**
     * Indexes in every callback are positions in the players list. onChancesChanged fires for
     * every player on every game snapshot, changed or not, while onEliminated and onPlayerLeft
     * fire only when a flag turns true.
     */
    public interface Listener {
        void onPlayersLoaded(List<Player> players, int myIdx, boolean fresh);
        void onScoreChanged(int playerIdx, int newScore, int rolled, boolean wasAuto);
        /** Hold Roll: fires on every roll. bust=true means turn score wiped. */
        default void onHoldRoll(int playerIdx, int rolled, int newTurnScore, boolean bust) { }
        /** Hold Roll: fires when a player banks their turn score. */
        default void onHoldBank(int playerIdx, int bankedAmount, int newScore) { }
        /** Hold Roll: fires when turn score changes (may differ from score). */
        default void onTurnScoreChanged(int playerIdx, int turnScore) { }
        void onChancesChanged(int playerIdx, int chances);
        void onEliminated(int playerIdx);
        void onPlayerLeft(int playerIdx);
        void onTurnChanged(int playerIdx, long deadlineMs);
        void onGameFinished(int winnerIdx, String winnerUid);
        void onHostChanged(boolean iAmHost);
        void onPresenceChanged(int playerIdx, boolean online);
        void onRoomEventsLoaded(List<GameRoomEvent> events);
        void onRoomEventAdded(GameRoomEvent event);
    }

    public interface ActionCallback { void onDone(boolean success, String message); }

    /**
     * Drives the host's random first player, timed-out auto rolls and the bot's hold-roll turn
     * targets; manual dice values come from the caller and bot dice from BotFactory.
     */
    private final Random random = new Random();

    private final String gameId;
    private final String myUid;
    /**
     * Volatile because setListener and stop can swap it; each use copies it into a local first, so
     * the null check and the call see the same object.
     */
    private volatile Listener listener;

    private DatabaseReference gameRef;
    private ValueEventListener gameListener;
    private Query roomEventsQuery;
    private ValueEventListener roomEventsListener;
    private ValueEventListener clockOffsetListener;
    private DatabaseReference clockOffsetRef;
    private DatabaseReference presenceRef;
    private DatabaseReference hostRef;
    private DatabaseReference hostBeatRef;
    /**
     * Every delayed retry, loop and advance is posted here; stop and pauseLocal drop them all at
     * once with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable hostHeartbeatRunnable;
    private Runnable hostTickRunnable;
    private Runnable globalWatchdogRunnable;

    /**
     * Filled once from the first snapshot in node order; later snapshots only update scores by
     * position, so an index stays the same for the whole game.
     */
    private final List<Player> players = new ArrayList<>();
    /**
     * These maps mirror the chancesLeft, eliminated and leftGame nodes by player index, and
     * presence by uid; a missing chances entry reads as 3 and a missing flag as false.
     */
    private final Map<Integer, Integer> chancesLeft = new HashMap<>();
    private final Map<Integer, Boolean> eliminated = new HashMap<>();
    private final Map<Integer, Boolean> leftGame = new HashMap<>();
    private final Map<String, Boolean> presence = new HashMap<>();

    private int myPlayerIdx = -1;
    private int currentTurn = -1;
    private long turnDeadlineMs = 0L;
    /**
     * Millisecond offset from .info/serverTimeOffset, added to the local clock so deadlines
     * written by different devices are compared on one time base.
     */
    private long serverClockOffset = 0L;
    private int gameTarget = 100;
    private String playMode = "classic";

    // ── Hold Roll state ──────────────────────────────────────────────────────
    /** Running unbanked score for the current turn (Hold Roll only). */
    private int currentTurnScore = 0;
    /** Which player owns the currentTurnScore. -1 if no one is holding. */
    private int turnScoreOwnerIdx = -1;

    /**
     * Mirror of the turnSeq node. Every deferred action captures it and drops itself if the turn
     * has moved on; it stays 0 until the host writes 1 at game start, and the tick and watchdog do
     * nothing while it is 0.
     */
    private long currentTurnSeq = 0L;
    /**
     * Highest sequences already claimed for a timeout and for a bot roll, copied from timeoutSeq
     * and botRollSeq; a claim at or below these is skipped without running a transaction.
     */
    private long timeoutSeqDone = 0L;
    private long botRollSeqDone = 0L;

    /**
     * Newest lastRoll seq already reported to the listener. It is seeded on the first snapshot so
     * the roll on the board at join time isn't announced, and it is the floor for the next seq
     * this client writes.
     */
    private long lastSeenRollSeq = 0L;
    /**
     * Copy of the latest lastRoll node, refreshed on every snapshot, that hostTick reads to see
     * whether the current player has already rolled by hand in classic mode.
     */
    private long lastRollSeqGlobal = 0L;
    private int lastRollPlayerIdxSnap = -1;
    private boolean lastRollAutoSnap = false;
    /**
     * Server time at which a turn change was last seen; the host tick and watchdog stay idle for
     * 900 ms after it.
     */
    private long lastTurnChangeAtMs = 0L;

    private boolean firstTurnInitiated = false;

    /**
     * The turn index the watchdog last saw and when it first saw it; a turn counts as stuck only
     * after the same index has been seen for 65 s.
     */
    private int watchdogTurnIdx = -1;
    private long watchdogTurnSeenAt = 0L;

    private boolean iAmHost = false;
    private boolean gameFinished = false;
    private boolean started = false;
    private boolean localPaused = false;
    /**
     * True until the first game snapshot builds the players list; that snapshot also sends
     * onPlayersLoaded and does not announce rolls.
     */
    private boolean firstLoad = true;
    private String currentHostUid = null;
    /**
     * Throttles tryFinishByConsensus to one transaction per 250 ms, since many paths call it
     * within moments of each other.
     */
    private long lastFinishAttemptMs = 0L;

    private final List<GameRoomEvent> roomEvents = new ArrayList<>();
    /**
     * Ids in the last received event window; an event whose id is missing here on the next update
     * is reported as newly added.
     */
    private final Set<String> deliveredRoomEventIds = new HashSet<>();
    private boolean roomEventsLoadedOnce = false;

    /**
     * Only stores the arguments; no database work starts until start is called.
     */
    public LiveSyncEngine(String gameId, String myUid, Listener listener) {
        this.gameId = gameId;
        this.myUid = myUid;
        this.listener = listener;
    }

    /**
     * Replays the current state to the new listener on the next main-loop pass, so a listener
     * attached after loading still gets the players, turn and events.
     */
    public void setListener(Listener l) {
        this.listener = l;
        if (l != null) handler.post(this::replayCurrentState);
    }

    /**
     * Sends the full picture with fresh set to false, and does nothing before the first snapshot
     * has loaded players. Presence is replayed for humans only, and the turn only once a deadline
     * is known.
     */
    public void replayCurrentState() {
        Listener l = listener;
        if (l == null || players.isEmpty()) return;
        l.onPlayersLoaded(new ArrayList<>(players), myPlayerIdx, false);
        for (int i = 0; i < players.size(); i++) {
            l.onChancesChanged(i, getChancesLeft(i));
            if (Boolean.TRUE.equals(eliminated.get(i))) l.onEliminated(i);
            if (Boolean.TRUE.equals(leftGame.get(i))) l.onPlayerLeft(i);
            Player p = players.get(i);
            if (!p.isBot) {
                Boolean v = presence.get(p.uid);
                l.onPresenceChanged(i, v != null && v);
            }
        }
        if (currentTurn >= 0 && turnDeadlineMs > 0) l.onTurnChanged(currentTurn, turnDeadlineMs);
        l.onRoomEventsLoaded(new ArrayList<>(roomEvents));
    }

    public boolean isHost() { return iAmHost; }
    public List<Player> getPlayers() { return players; }
    public int getMyPlayerIdx() { return myPlayerIdx; }
    public int getCurrentTurn() { return currentTurn; }
    public String getPlayMode() { return playMode; }
    /**
     * Compares case-insensitively with the sanitized playMode; any other value, including the
     * default classic, means one roll per turn added straight to the score.
     */
    public boolean isHoldRollMode() { return "holdroll".equalsIgnoreCase(playMode); }

    // ── Hold Roll getters ────────────────────────────────────────────────────
    public int getCurrentTurnScore() { return currentTurnScore; }

    public long getTurnDeadlineMs() { return turnDeadlineMs; }
    public boolean isGameFinished() { return gameFinished; }
    /**
     * A missing entry reads as 3, the number of chances the host writes for each player at game
     * start.
     */
    public int getChancesLeft(int idx) { Integer c = chancesLeft.get(idx); return c == null ? 3 : c; }
    public boolean isEliminated(int idx) { Boolean e = eliminated.get(idx); return e != null && e; }
    public boolean hasLeft(int idx) { Boolean e = leftGame.get(idx); return e != null && e; }

    /**
     * Bots always count as online; an index outside the players list counts as offline.
     */
    public boolean isPlayerOnline(int idx) {
        if (idx < 0 || idx >= players.size()) return false;
        Player p = players.get(idx);
        if (p.isBot) return true;
        Boolean v = presence.get(p.uid);
        return v != null && v;
    }

    /**
     * Estimated server time; example: local clock 10,000 with an offset of -250 gives 9,750.
     */
    public long serverNowMs() { return System.currentTimeMillis() + serverClockOffset; }
    /**
     * Clamped to zero once the deadline has passed.
     */
    public long getRemainingTurnMs() { return Math.max(0L, turnDeadlineMs - serverNowMs()); }

    /**
     * A second call while started returns at once. It registers the clock-offset, game and
     * room-event listeners, marks this user present with disconnect hooks, and starts the
     * watchdog; host loops start later, from host election inside handleSnapshot.
     */
    public void start() {
        if (started) return;
        started = true;
        BotFactory.resetUserPaceTracking();
        gameRef = FirebaseHelper.activeGames().child(gameId);
        // The query fetches only the newest 80 children by key; the listener cuts to 80 again
        // after sorting by timestamp.
        roomEventsQuery = gameRef.child("roomEvents").limitToLast(80);

        // Keeps serverClockOffset current for the session; until the first value arrives the local
        // clock is used unchanged.
        clockOffsetRef = FirebaseHelper.db().getReference(".info/serverTimeOffset");
        clockOffsetListener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
                Long off = snapshot.getValue(Long.class);
                if (off != null) serverClockOffset = off;
            }
            @Override public void onCancelled(DatabaseError error) { }
        };
        clockOffsetRef.addValueEventListener(clockOffsetListener);

        if (myUid != null) {
            presenceRef = gameRef.child("presence").child(myUid);
            // Presence is set true now, and the server flips it to false if the connection drops;
            // lastSeen gets a server timestamp both now and on disconnect.
            presenceRef.setValue(true);
            presenceRef.onDisconnect().setValue(false);
            gameRef.child("lastSeen").child(myUid).setValue(ServerValue.TIMESTAMP);
            gameRef.child("lastSeen").child(myUid).onDisconnect().setValue(ServerValue.TIMESTAMP);
        }

        hostRef = gameRef.child("hostUid");
        hostBeatRef = gameRef.child("hostHeartbeat");

        gameListener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snap) { handleSnapshot(snap); }
            @Override public void onCancelled(DatabaseError error) { }
        };
        gameRef.addValueEventListener(gameListener);

        roomEventsListener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
                // Each update carries the whole window, so the list is rebuilt from scratch; a
                // child that can't be mapped still becomes an empty event, and an event without
                // its own id takes the child key.
                List<GameRoomEvent> latest = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    GameRoomEvent event = child.getValue(GameRoomEvent.class);
                    if (event == null) event = new GameRoomEvent();
                    if (event.eventId == null || event.eventId.trim().isEmpty()) event.eventId = child.getKey();
                    latest.add(event);
                }
                // Ordered by the event's own timestamp, not by key, then cut to the newest 80;
                // example: 82 events keep positions 2 to 81.
                Collections.sort(latest, (a, b) -> Long.compare(a.timestamp, b.timestamp));
                if (latest.size() > 80) {
                    latest = new ArrayList<>(latest.subList(latest.size() - 80, latest.size()));
                }
                // The first delivery only fills the list. After that, events whose ids were not in
                // the previous window are sent one by one through onRoomEventAdded, after the full
                // list has been sent.
                boolean firstRoomLoad = !roomEventsLoadedOnce;
                roomEventsLoadedOnce = true;
                List<GameRoomEvent> added = new ArrayList<>();
                for (GameRoomEvent event : latest) {
                    if (event.eventId != null && !deliveredRoomEventIds.contains(event.eventId)) added.add(event);
                }
                roomEvents.clear();
                roomEvents.addAll(latest);
                deliveredRoomEventIds.clear();
                for (GameRoomEvent event : latest) if (event.eventId != null) deliveredRoomEventIds.add(event.eventId);
                Listener current = listener;
                if (current != null) {
                    current.onRoomEventsLoaded(new ArrayList<>(roomEvents));
                    if (!firstRoomLoad) for (GameRoomEvent event : added) current.onRoomEventAdded(event);
                }
            }
            @Override public void onCancelled(DatabaseError error) { }
        };
        roomEventsQuery.addValueEventListener(roomEventsListener);

        // The watchdog runs on every started client, host or not, first 1.5 s from now.
        startGlobalWatchdog();
    }

    /**
     * Presence is set false and its disconnect hook cancelled before the listeners are removed;
     * then every pending handler task is dropped and the listener is cleared, so later completions
     * find no one to notify.
     */
    public void stop() {
        if (!started) return;
        started = false;
        cancelHostLoops();
        cancelGlobalWatchdog();
        try { if (presenceRef != null) { presenceRef.setValue(false); presenceRef.onDisconnect().cancel(); } } catch (Exception ignored) {}
        if (gameRef != null && gameListener != null) { try { gameRef.removeEventListener(gameListener); } catch (Exception ignored) {} gameListener = null; }
        if (clockOffsetRef != null && clockOffsetListener != null) { try { clockOffsetRef.removeEventListener(clockOffsetListener); } catch (Exception ignored) {} clockOffsetListener = null; }
        if (roomEventsQuery != null && roomEventsListener != null) { try { roomEventsQuery.removeEventListener(roomEventsListener); } catch (Exception ignored) {} roomEventsListener = null; }
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    /**
     * Refreshes presence and lastSeen; called after each of this user's moves as well as on
     * resume.
     */
    public void markPresent() {
        if (presenceRef != null) presenceRef.setValue(true);
        if (myUid != null && gameRef != null) gameRef.child("lastSeen").child(myUid).setValue(ServerValue.TIMESTAMP);
    }

    public void markAbsent() { if (presenceRef != null) presenceRef.setValue(false); }

    /**
     * Ignored once the game is finished or already paused. Stops the host loops, the watchdog and
     * every pending handler task, including scheduled advances and bot rolls, then marks the user
     * absent; database listeners stay attached, so snapshots keep updating state.
     */
    public void pauseLocal() {
        if (localPaused || gameFinished) return;
        localPaused = true;
        try { cancelHostLoops(); cancelGlobalWatchdog(); } catch (Throwable ignored) {}
        try { handler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        try { markAbsent(); } catch (Throwable ignored) {}
    }

    /**
     * Restarts the watchdog, and the host loops if this client was host when it paused; host
     * status itself is refreshed by the next snapshot. It then marks the user present and replays
     * state to the listener.
     */
    public void resumeLocal() {
        if (!localPaused) return;
        localPaused = false;
        if (started && !gameFinished) {
            startGlobalWatchdog();
            if (iAmHost) startHostLoops();
        }
        try { markPresent(); } catch (Throwable ignored) {}
        try { replayCurrentState(); } catch (Throwable ignored) {}
    }

    public boolean isLocalPaused() { return localPaused; }

    /**
     * Needs a loaded seat and an unfinished game. The local maps are updated first so the
     * follow-up advance and pickNextPlayer already treat this player as out; the transaction then
     * writes the same state and may finish the game.
     */
    public void quitGame() {
        if (gameFinished || gameRef == null) return;
        if (myPlayerIdx < 0) return;
        leftGame.put(myPlayerIdx, true);
        eliminated.put(myPlayerIdx, true);
        chancesLeft.put(myPlayerIdx, 0);
        commitPlayerOutStateAndMaybeFinish(myPlayerIdx, true, () -> {
            if (!gameFinished && currentTurn == myPlayerIdx) {
                // If it is still this player's turn once the out state has committed, the turn is
                // handed on 120 ms later.
                handler.postDelayed(() -> { if (!gameFinished) tryAtomicAdvance(myPlayerIdx, true); }, 120L);
            }
            if (!gameFinished) scheduleConsensusFinishRetries();
        });
        // A quitting host clears hostUid and zeroes the heartbeat, so other clients see the host
        // as stale on their next snapshot and elect another.
        if (iAmHost) {
            try { hostRef.setValue(null); hostBeatRef.setValue(0L); } catch (Exception ignored) {}
        }
    }

    /**
     * Retries the consensus finish at 350 ms, 1 s and 2.2 s; each retry still passes through the
     * 250 ms throttle and the transaction's own checks.
     */
    private void scheduleConsensusFinishRetries() {
        handler.postDelayed(() -> { if (!gameFinished) tryFinishByConsensus(); }, 350L);
        handler.postDelayed(() -> { if (!gameFinished) tryFinishByConsensus(); }, 1000L);
        handler.postDelayed(() -> { if (!gameFinished) tryFinishByConsensus(); }, 2200L);
    }

    /**
     * Marks a player out in one transaction over the whole game node and, in the same transaction,
     * finishes the game if that leaves a resolved winner. onCommitted runs in every case,
     * including a bad index or a missing game reference, so callers' follow-ups still run.
     */
    private void commitPlayerOutStateAndMaybeFinish(int playerIdx, boolean markLeft, Runnable onCommitted) {
        if (gameRef == null || playerIdx < 0 || playerIdx >= players.size()) {
            if (onCommitted != null) onCommitted.run();
            return;
        }
        // The finish time is taken once, outside the transaction, because doTransaction may run
        // several times against newer data.
        long finishTs = serverNowMs();
        gameRef.runTransaction(new Transaction.Handler() {
            // The out flags are written on every run of the transaction, reruns included; leftGame
            // is set only for a quit, while a timeout elimination sets just chancesLeft and
            // eliminated.
            @Override public Transaction.Result doTransaction(MutableData currentData) {
                currentData.child("chancesLeft").child(String.valueOf(playerIdx)).setValue(0L);
                currentData.child("eliminated").child(String.valueOf(playerIdx)).setValue(true);
                if (markLeft) currentData.child("leftGame").child(String.valueOf(playerIdx)).setValue(true);
                String status = currentData.child("status").getValue(String.class);
                if (!"FINISHED".equals(status)) {
                    int winner = computeResolvedWinnerFromData(currentData);
                    if (winner >= 0) {
                        currentData.child("status").setValue("FINISHED");
                        currentData.child("winnerIdx").setValue(winner);
                        currentData.child("finishedAt").setValue(finishTs);
                        String winnerUid = currentData.child("players").child(String.valueOf(winner)).child("uid").getValue(String.class);
                        if (winnerUid != null) currentData.child("winnerUid").setValue(winnerUid);
                    }
                }
                return Transaction.success(currentData);
            }
            // gameFinished is set only when the committed data shows FINISHED, after which
            // handleSnapshot returns early on every later snapshot.
            @Override public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (committed && currentData != null) {
                    String status = currentData.child("status").getValue(String.class);
                    if ("FINISHED".equals(status)) gameFinished = true;
                }
                if (onCommitted != null) onCommitted.run();
            }
        });
    }

    /**
     * Decides a winner from raw transaction data with three rules in order: the top scorer still
     * in who has reached the target; else, with at most one player in, that player or the top
     * scorer overall; else, if the game had any human and none is still in, the top scorer still
     * in. Returns -1 when play should go on, and ties go to the lowest index because comparisons
     * are strict.
     */
    private int computeResolvedWinnerFromData(MutableData root) {
        MutableData playersNode = root.child("players");
        MutableData elimNode = root.child("eliminated");
        MutableData leftNode = root.child("leftGame");
        int playerCount = 0;
        // Players are read by keys 0 to count-1, so the players node must use consecutive index
        // keys.
        for (MutableData ignored : playersNode.getChildren()) playerCount++;
        if (playerCount <= 0) return -1;
        int aliveCount = 0, aliveHumans = 0, lastAlive = -1;
        boolean hadAnyHuman = false;
        int targetIdx = -1, targetScore = -1, topAliveIdx = -1, topAliveScore = -1, topAnyIdx = -1, topAnyScore = -1;
        for (int i = 0; i < playerCount; i++) {
            MutableData p = playersNode.child(String.valueOf(i));
            Boolean isBotB = p.child("isBot").getValue(Boolean.class);
            boolean isBot = isBotB != null && isBotB;
            if (!isBot) hadAnyHuman = true;
            Long scL = p.child("score").getValue(Long.class);
            int score = scL == null ? 0 : scL.intValue();
            if (score > topAnyScore) { topAnyScore = score; topAnyIdx = i; }
            Boolean elimV = elimNode.child(String.valueOf(i)).getValue(Boolean.class);
            Boolean leftV = leftNode.child(String.valueOf(i)).getValue(Boolean.class);
            boolean out = Boolean.TRUE.equals(elimV) || Boolean.TRUE.equals(leftV);
            if (!out) {
                aliveCount++; lastAlive = i;
                if (!isBot) aliveHumans++;
                if (score > topAliveScore) { topAliveScore = score; topAliveIdx = i; }
                if (score >= gameTarget && score > targetScore) { targetScore = score; targetIdx = i; }
            }
        }
        // Example, target 100: scores 60, 100, 100 with index 1 out gives 2, since only players
        // still in can win by reaching the target. With scores 60, 90, 80 and only index 0 still
        // in, index 0 wins as the last one left.
        if (targetIdx >= 0) return targetIdx;
        if (aliveCount <= 1) return (lastAlive >= 0) ? lastAlive : topAnyIdx;
        if (hadAnyHuman && aliveHumans == 0) return (topAliveIdx >= 0) ? topAliveIdx : topAnyIdx;
        return -1;
    }

    /**
     * Handles every game snapshot. Order matters: settings and the hold-roll turn score come
     * first, then players (built on the first load, scores only afterwards), then the finish
     * check, which returns early, then host election, presence, chances, out flags, end checks,
     * the last roll and finally the turn, so each listener call sees the state stored before it.
     */
    private void handleSnapshot(DataSnapshot snap) {
        if (gameFinished) return;
        Listener l = listener;

        // target is read first and targetScore is the fallback; either one passes through
        // Constants.sanitizeTarget, and a missing value keeps the current target, initially 100.
        Long tg = snap.child("target").getValue(Long.class);
        if (tg == null) tg = snap.child("targetScore").getValue(Long.class);
        if (tg != null) gameTarget = Constants.sanitizeTarget(tg.intValue());

        String pm = snap.child("playMode").getValue(String.class);
        if (pm != null) playMode = Constants.sanitizePlayMode(pm);

        // ── Hold Roll: sync turn score from Firebase ─────────────────────────
        DataSnapshot tsSnap = snap.child("turnScore");
        // Mirrors the turnScore node as an owner index plus an unbanked score; the listener hears
        // only real changes, and an absent node clears both to -1 and 0.
        if (tsSnap.exists()) {
            Long idxL = tsSnap.child("idx").getValue(Long.class);
            Long scL = tsSnap.child("score").getValue(Long.class);
            int newOwner = (idxL == null) ? -1 : idxL.intValue();
            int newScore = (scL == null) ? 0 : scL.intValue();
            boolean changed = (newOwner != turnScoreOwnerIdx) || (newScore != currentTurnScore);
            turnScoreOwnerIdx = newOwner;
            currentTurnScore = newScore;
            if (changed) {
                Listener lx = listener;
                if (lx != null) lx.onTurnScoreChanged(turnScoreOwnerIdx, currentTurnScore);
            }
        } else {
            // turnScore node is absent — reset local state if it still holds anything
            if (currentTurnScore != 0 || turnScoreOwnerIdx != -1) {
                turnScoreOwnerIdx = -1;
                currentTurnScore = 0;
                Listener lx = listener;
                if (lx != null) lx.onTurnScoreChanged(-1, 0);
            }
        }

        // Captured before the first-load branch clears firstLoad, so the roll and turn code below
        // can still tell this was the initial snapshot.
        boolean wasFirstLoad = firstLoad;

        if (firstLoad) {
            players.clear();
            int idx = 0, foundMyIdx = -1;
            for (DataSnapshot p : snap.child("players").getChildren()) {
                Player pl = new Player();
                pl.uid = p.child("uid").getValue(String.class);
                pl.name = p.child("name").getValue(String.class);
                pl.photoUrl = p.child("photoUrl").getValue(String.class);
                Boolean isBot = p.child("isBot").getValue(Boolean.class);
                pl.isBot = isBot != null && isBot;
                Long sc = p.child("score").getValue(Long.class);
                pl.score = sc != null ? sc.intValue() : 0;
                // The seat ends up as the last player whose uid matches; it stays -1 for a user
                // not in the list.
                if (myUid != null && myUid.equals(pl.uid)) foundMyIdx = idx;
                players.add(pl);
                idx++;
            }
            myPlayerIdx = foundMyIdx;
            firstLoad = false;
            // On the first load the out flags are seeded silently; the comparison loops further
            // down then see no change, and the first-load block at the end announces them instead.
            for (int i = 0; i < players.size(); i++) {
                Long c = snap.child("chancesLeft").child(String.valueOf(i)).getValue(Long.class);
                chancesLeft.put(i, c != null ? c.intValue() : 3);
                Boolean e = snap.child("eliminated").child(String.valueOf(i)).getValue(Boolean.class);
                eliminated.put(i, e != null && e);
                Boolean lft = snap.child("leftGame").child(String.valueOf(i)).getValue(Boolean.class);
                leftGame.put(i, lft != null && lft);
            }
            // Starting from the existing seq stops the roll already on the board before joining
            // from being announced as new.
            Long existingSeq = snap.child("lastRoll").child("seq").getValue(Long.class);
            if (existingSeq != null) lastSeenRollSeq = existingSeq;
        } else {
            // After the first load, players added to or removed from the node are ignored; only
            // the scores of existing positions change, and a missing score keeps the old value.
            int idx = 0;
            for (DataSnapshot p : snap.child("players").getChildren()) {
                if (idx < players.size()) {
                    Long sc = p.child("score").getValue(Long.class);
                    if (sc != null) players.get(idx).score = sc.intValue();
                }
                idx++;
            }
        }

        String status = snap.child("status").getValue(String.class);

        // The winner falls back step by step: winnerIdx, then the player matching winnerUid, then
        // the local view, which tries the top at-target player still in, the top player still in,
        // and the top scorer overall. Example: winnerIdx missing and winnerUid matching index 2
        // gives 2.
        if ("FINISHED".equals(status)) {
            String wUid = snap.child("winnerUid").getValue(String.class);
            int wIdx = -1;
            Long wIdxL = snap.child("winnerIdx").getValue(Long.class);
            if (wIdxL != null) wIdx = wIdxL.intValue();
            if (wIdx < 0 && wUid != null) {
                for (int i = 0; i < players.size(); i++) {
                    if (players.get(i).uid != null && players.get(i).uid.equals(wUid)) { wIdx = i; break; }
                }
            }
            if (wIdx < 0 || wIdx >= players.size()) {
                int best = -1, topIdx = -1, topScore = -1, topAnyScore = -1;
                for (int i = 0; i < players.size(); i++) {
                    int sc = players.get(i).score;
                    if (sc >= gameTarget && !Boolean.TRUE.equals(eliminated.get(i)) && !Boolean.TRUE.equals(leftGame.get(i))) {
                        if (sc > topScore) { topScore = sc; best = i; }
                    }
                    if (sc > topAnyScore) { topAnyScore = sc; topIdx = i; }
                }
                if (best >= 0) wIdx = best;
                else {
                    int bestAlive = -1, bestAliveScore = -1;
                    for (int i = 0; i < players.size(); i++) {
                        if (!Boolean.TRUE.equals(eliminated.get(i)) && !Boolean.TRUE.equals(leftGame.get(i))) {
                            if (players.get(i).score > bestAliveScore) { bestAliveScore = players.get(i).score; bestAlive = i; }
                        }
                    }
                    wIdx = bestAlive >= 0 ? bestAlive : (topIdx >= 0 ? topIdx : findTopScorer());
                }
                // A uid is filled in from the chosen player only when the node gave none.
                if (wIdx >= 0 && wIdx < players.size() && wUid == null) wUid = players.get(wIdx).uid;
            }
            // Because later snapshots now return at the top, this path sends onGameFinished once;
            // the host loops and the watchdog also stop here on non-host clients.
            gameFinished = true;
            if (l != null) l.onGameFinished(wIdx, wUid);
            cancelHostLoops(); cancelGlobalWatchdog();
            return;
        }

        // Host election runs on each snapshot; justBecameHost makes the new host run the end and
        // stuck-turn check below straight away.
        boolean wasHost = iAmHost;
        electHostIfNeeded(snap);
        boolean justBecameHost = (!wasHost && iAmHost);

        DataSnapshot presSnap = snap.child("presence");
        for (int i = 0; i < players.size(); i++) {
            Player p = players.get(i);
            // Bots are always stored as present and never announced; a human is announced on first
            // sighting and on every change.
            if (p.isBot) { presence.put(p.uid, true); continue; }
            Boolean v = presSnap.child(p.uid).getValue(Boolean.class);
            boolean online = v != null && v;
            Boolean prev = presence.get(p.uid);
            presence.put(p.uid, online);
            if ((prev == null || prev != online) && l != null) l.onPresenceChanged(i, online);
        }

        // Chances are pushed to the listener for every player on every snapshot, changed or not.
        DataSnapshot chSnap = snap.child("chancesLeft");
        for (int i = 0; i < players.size(); i++) {
            Long c = chSnap.child(String.valueOf(i)).getValue(Long.class);
            int newC = c != null ? c.intValue() : 3;
            chancesLeft.put(i, newC);
            if (l != null) l.onChancesChanged(i, newC);
        }

        boolean anyEliminationChange = false;
        DataSnapshot elSnap = snap.child("eliminated");
        for (int i = 0; i < players.size(); i++) {
            Boolean e = elSnap.child(String.valueOf(i)).getValue(Boolean.class);
            boolean newE = e != null && e;
            Boolean prev = eliminated.get(i);
            eliminated.put(i, newE);
            // Only a change to true is announced and sets anyEliminationChange; a flag going back
            // to false is stored silently.
            if ((prev == null || prev != newE) && newE) { anyEliminationChange = true; if (l != null) l.onEliminated(i); }
        }
        DataSnapshot leftSnap = snap.child("leftGame");
        for (int i = 0; i < players.size(); i++) {
            Boolean lv = leftSnap.child(String.valueOf(i)).getValue(Boolean.class);
            boolean newL = lv != null && lv;
            Boolean prev = leftGame.get(i);
            leftGame.put(i, newL);
            if ((prev == null || prev != newL) && newL) { anyEliminationChange = true; if (l != null) l.onPlayerLeft(i); }
        }

        // Any client that sees a player still in at or above the target tries the consensus finish
        // 200 ms later.
        int targetIdx = anyOneReachedTarget();
        if (!gameFinished && targetIdx >= 0) handler.postDelayed(() -> { if (!gameFinished) tryFinishByConsensus(); }, 200L);
        // The host re-checks end conditions after an elimination or on taking over; if the game
        // goes on and the current player is out, it moves the turn away from them.
        if (!gameFinished && (anyEliminationChange || justBecameHost) && iAmHost) {
            handler.postDelayed(() -> {
                if (gameFinished) return;
                if (!checkEndConditionsAsHost()) {
                    if (currentTurn >= 0 && (Boolean.TRUE.equals(eliminated.get(currentTurn)) || Boolean.TRUE.equals(leftGame.get(currentTurn))))
                        tryAtomicAdvance(currentTurn, false);
                }
            }, 200L);
        }
        // Each client schedules its own retries as well, so the finish doesn't wait on the host.
        if (!gameFinished && anyEliminationChange) scheduleConsensusFinishRetries();

        DataSnapshot rollSnap = snap.child("lastRoll");
        Long rollSeq = rollSnap.child("seq").getValue(Long.class);
        Long rollVal = rollSnap.child("value").getValue(Long.class);
        Long pIdxL = rollSnap.child("playerIdx").getValue(Long.class);
        Boolean autoB = rollSnap.child("auto").getValue(Boolean.class);

        // A roll counts only when seq, value and player are all present. The fields read by
        // hostTick update on every snapshot, but the listener hears a roll only when its seq is
        // above the last one seen and this is not the first load.
        if (rollSeq != null && rollVal != null && pIdxL != null) {
            lastRollSeqGlobal = rollSeq;
            lastRollPlayerIdxSnap = pIdxL.intValue();
            lastRollAutoSnap = autoB != null && autoB;

            if (rollSeq > lastSeenRollSeq) {
                lastSeenRollSeq = rollSeq;
                int rollIdx = pIdxL.intValue();
                // The score passed along is the player's total after this snapshot's scores were
                // applied above, not the die value; an out-of-range player gives 0.
                int score = (rollIdx >= 0 && rollIdx < players.size()) ? players.get(rollIdx).score : 0;
                int rolledInt = rollVal.intValue();
                boolean autoR = autoB != null && autoB;

                if (l != null && !wasFirstLoad) {
                    l.onScoreChanged(rollIdx, score, rolledInt, autoR);

                    if (isHoldRollMode()) {
                        // ── Hold Roll: fire onHoldRoll with bust info ──────────
                        boolean bust = (rolledInt == 1 || rolledInt == 3);
                        // The reported turn score is the mirrored node value only if the rolling
                        // player owns it, and 0 on a bust. Example: player 2 rolls 4 and the node
                        // already shows player 2 owning 13, giving onHoldRoll(2, 4, 13, false).
                        int ownedScore = (turnScoreOwnerIdx == rollIdx) ? currentTurnScore : 0;
                        l.onHoldRoll(rollIdx, rolledInt, bust ? 0 : ownedScore, bust);
                    }
                }
            }
        }

        // Copied from the node when present, so this client skips claims already won elsewhere.
        Long tsDone = snap.child("timeoutSeq").getValue(Long.class);
        if (tsDone != null) timeoutSeqDone = tsDone;

        Long brDone = snap.child("botRollSeq").getValue(Long.class);
        if (brDone != null) botRollSeqDone = brDone;

        Long ct = snap.child("currentTurn").getValue(Long.class);
        Long td = snap.child("turnDeadline").getValue(Long.class);
        Long tsq = snap.child("turnSeq").getValue(Long.class);

        if (ct != null) {
            int newTurn = ct.intValue();
            // A missing deadline becomes one minute from now. When the turn index or sequence has
            // changed and the deadline is past or within 500 ms, it is replaced locally with now
            // plus 60 s; example: server time 50,000 and a new turn with deadline 50,300 gives
            // 110,000. The replacement is not written back.
            long newDeadline = (td != null) ? td : (serverNowMs() + 60000L);
            long newTurnSeq = (tsq != null) ? tsq : 0L;
            boolean turnSeqChanged = newTurnSeq != currentTurnSeq;
            boolean turnIdxChanged = newTurn != currentTurn;
            boolean turnChanged = turnIdxChanged || turnSeqChanged || newDeadline != turnDeadlineMs || wasFirstLoad;
            if ((turnIdxChanged || turnSeqChanged) && newDeadline <= serverNowMs() + 500L) {
                newDeadline = serverNowMs() + 60000L;
            }
            currentTurn = newTurn;
            turnDeadlineMs = newDeadline;
            currentTurnSeq = newTurnSeq;
            // A change in index, sequence or deadline, or the first load, restarts the watchdog's
            // stuck timer and the 900 ms settle window, and is announced.
            if (turnChanged) {
                lastTurnChangeAtMs = serverNowMs();
                watchdogTurnIdx = currentTurn;
                watchdogTurnSeenAt = serverNowMs();
                if (l != null) l.onTurnChanged(currentTurn, turnDeadlineMs);
            }
        }

        // The first snapshot announces the roster, then the out flags that were seeded silently,
        // then the turn once more; fresh means the game node had no currentTurn yet.
        if (wasFirstLoad && l != null) {
            boolean fresh = snap.child("currentTurn").getValue() == null;
            l.onPlayersLoaded(new ArrayList<>(players), myPlayerIdx, fresh);
            for (int i = 0; i < players.size(); i++) {
                l.onChancesChanged(i, getChancesLeft(i));
                if (Boolean.TRUE.equals(eliminated.get(i))) l.onEliminated(i);
                if (Boolean.TRUE.equals(leftGame.get(i))) l.onPlayerLeft(i);
            }
            if (currentTurn >= 0 && turnDeadlineMs > 0) l.onTurnChanged(currentTurn, turnDeadlineMs);
        }

        // Only the host starts the game, and only while currentTurn is absent; firstTurnInitiated
        // limits this to one attempt per client.
        if (iAmHost && !firstTurnInitiated && !gameFinished) {
            if (snap.child("currentTurn").getValue() == null) initializeFirstTurn();
        }
    }

    /**
     * Returns the lowest index still in with a score at or above the target, or -1; out players
     * never count even if they reached it.
     */
    private int anyOneReachedTarget() {
        for (int i = 0; i < players.size(); i++)
            if (!Boolean.TRUE.equals(eliminated.get(i)) && !Boolean.TRUE.equals(leftGame.get(i)))
                if (players.get(i).score >= gameTarget) return i;
        return -1;
    }

    /**
     * Keeps the current hostUid if its heartbeat is at most 12 s old and the uid belongs to a
     * human who is present and still in; otherwise picks the lowest-index present human still in,
     * or nobody. Sets iAmHost from that choice and starts or stops the host loops to match.
     */
    private void electHostIfNeeded(DataSnapshot snap) {
        String existing = snap.child("hostUid").getValue(String.class);
        Long lastBeat = snap.child("hostHeartbeat").getValue(Long.class);
        long now = serverNowMs();
        // Example: heartbeat 10,000 at server time 22,500 is 12,500 ms old, above 12,000, so the
        // host is stale; a missing heartbeat is stale as well.
        boolean hostStale = (lastBeat == null) || (now - lastBeat > 12000L);
        DataSnapshot elSnap = snap.child("eliminated"), leftSnap = snap.child("leftGame"), presSnap = snap.child("presence");
        int bestIdx = -1;
        for (int i = 0; i < players.size(); i++) {
            Player p = players.get(i);
            if (p.isBot) continue;
            Boolean elimV = elSnap.child(String.valueOf(i)).getValue(Boolean.class);
            Boolean leftV = leftSnap.child(String.valueOf(i)).getValue(Boolean.class);
            if (Boolean.TRUE.equals(elimV) || Boolean.TRUE.equals(leftV)) continue;
            Boolean presV = presSnap.child(p.uid).getValue(Boolean.class);
            if (presV != null && presV) { bestIdx = i; break; }
        }
        boolean existingOk = false;
        if (existing != null && !hostStale) {
            for (int i = 0; i < players.size(); i++) {
                Player p = players.get(i);
                Boolean elimV = elSnap.child(String.valueOf(i)).getValue(Boolean.class);
                Boolean leftV = leftSnap.child(String.valueOf(i)).getValue(Boolean.class);
                Boolean presV = presSnap.child(p.uid).getValue(Boolean.class);
                if (!p.isBot && existing.equals(p.uid) && presV != null && presV && !Boolean.TRUE.equals(elimV) && !Boolean.TRUE.equals(leftV)) { existingOk = true; break; }
            }
        }
        String chosenUid = existingOk ? existing : (bestIdx >= 0 ? players.get(bestIdx).uid : null);
        boolean wasHost = iAmHost;
        iAmHost = chosenUid != null && chosenUid.equals(myUid);
        boolean serverHostChanged = chosenUid != null && !chosenUid.equals(currentHostUid);
        currentHostUid = chosenUid;
        // The chosen client claims hostUid and stamps the heartbeat when the choice differs from
        // the one it last recorded or no heartbeat exists yet, and registers hooks that clear
        // hostUid and zero the heartbeat if it disconnects.
        if (iAmHost && (serverHostChanged || lastBeat == null)) {
            hostRef.runTransaction(new Transaction.Handler() {
                @Override public Transaction.Result doTransaction(MutableData data) { data.setValue(myUid); return Transaction.success(data); }
                @Override public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) { }
            });
            hostBeatRef.setValue(ServerValue.TIMESTAMP);
            try { hostRef.onDisconnect().setValue(null); hostBeatRef.onDisconnect().setValue(0L); } catch (Exception ignored) {}
        }
        Listener l = listener;
        if (iAmHost != wasHost && l != null) l.onHostChanged(iAmHost);
        // Called on every snapshot; startHostLoops leaves loops that are already running alone.
        if (iAmHost) startHostLoops(); else cancelHostLoops();
    }

    /**
     * The heartbeat stamps the server time every 4 s, well inside the 12 s staleness limit, and
     * the tick runs every 500 ms; each loop stops rescheduling once this client is no longer host
     * or the game ends.
     */
    private void startHostLoops() {
        if (hostHeartbeatRunnable == null) {
            hostHeartbeatRunnable = new Runnable() {
                @Override public void run() { if (!iAmHost || gameFinished) return; if (hostBeatRef != null) hostBeatRef.setValue(ServerValue.TIMESTAMP); handler.postDelayed(this, 4000L); }
            };
            handler.post(hostHeartbeatRunnable);
        }
        if (hostTickRunnable == null) {
            hostTickRunnable = new Runnable() {
                @Override public void run() { if (!iAmHost || gameFinished) return; hostTick(); handler.postDelayed(this, 500L); }
            };
            handler.post(hostTickRunnable);
        }
    }

    /**
     * The fields are nulled so startHostLoops can create fresh loops later.
     */
    private void cancelHostLoops() {
        if (hostHeartbeatRunnable != null) { handler.removeCallbacks(hostHeartbeatRunnable); hostHeartbeatRunnable = null; }
        if (hostTickRunnable != null) { handler.removeCallbacks(hostTickRunnable); hostTickRunnable = null; }
    }

    /**
     * Exceptions from one run are swallowed so the loop keeps rescheduling every second.
     */
    private void startGlobalWatchdog() {
        if (globalWatchdogRunnable != null) return;
        globalWatchdogRunnable = new Runnable() {
            @Override public void run() { if (gameFinished) return; try { runGlobalWatchdog(); } catch (Exception ignored) {} handler.postDelayed(this, 1000L); }
        };
        handler.postDelayed(globalWatchdogRunnable, 1500L);
    }

    private void cancelGlobalWatchdog() {
        if (globalWatchdogRunnable != null) { handler.removeCallbacks(globalWatchdogRunnable); globalWatchdogRunnable = null; }
    }

    /**
     * The finish checks come first and follow the same three rules as
     * computeResolvedWinnerFromData. After them it looks for a stalled turn: the player whose turn
     * it is claims their own timeout as soon as the deadline passes, and any client claims it once
     * the same turn index has been seen for 65 s past a passed deadline, so turns can move on
     * without a host.
     */
    private void runGlobalWatchdog() {
        if (gameFinished || players.isEmpty()) return;
        long now = serverNowMs();
        int aliveCount = 0, aliveHumans = 0;
        for (int i = 0; i < players.size(); i++) {
            if (Boolean.TRUE.equals(eliminated.get(i)) || Boolean.TRUE.equals(leftGame.get(i))) continue;
            aliveCount++;
            if (!players.get(i).isBot) aliveHumans++;
        }
        if (anyOneReachedTarget() >= 0) { tryFinishByConsensus(); return; }
        if (aliveCount <= 1) { tryFinishByConsensus(); return; }
        boolean hadAnyHuman = false;
        for (Player p : players) { if (!p.isBot) { hadAnyHuman = true; break; } }
        if (hadAnyHuman && aliveHumans == 0) { tryFinishByConsensus(); return; }
        // Nothing happens before the first turn is set up (seq 0) or within 900 ms of a turn
        // change.
        if (currentTurn < 0 || currentTurnSeq <= 0) return;
        if (now - lastTurnChangeAtMs < 900L) return;
        if (currentTurn == myPlayerIdx && myPlayerIdx >= 0 && !Boolean.TRUE.equals(eliminated.get(myPlayerIdx)) && !Boolean.TRUE.equals(leftGame.get(myPlayerIdx))) {
            if (turnDeadlineMs > 0 && now >= turnDeadlineMs) { attemptTimeoutClaim(currentTurnSeq, currentTurn); return; }
        }
        // A new turn index restarts the stuck timer and ends this run. Example: turn first seen at
        // 10,000 with deadline 70,000: the player's own client claims from 70,000, other clients
        // from 75,000, when 65 s have passed.
        if (watchdogTurnIdx != currentTurn) { watchdogTurnIdx = currentTurn; watchdogTurnSeenAt = now; return; }
        long stuckFor = now - watchdogTurnSeenAt;
        long graceMs = 65000L;
        if (stuckFor < graceMs) return;
        if (turnDeadlineMs > 0 && now < turnDeadlineMs) return;
        attemptTimeoutClaim(currentTurnSeq, currentTurn);
    }

    /**
     * Host work while a turn is active: move the turn away from a player who is out, push the
     * advance for a classic manual roll already recorded for the current player, claim a timeout
     * after the deadline, or start a bot's roll.
     */
    private void hostTick() {
        if (currentTurn < 0 || currentTurn >= players.size() || gameFinished || currentTurnSeq <= 0) return;
        long now = serverNowMs();
        if (now - lastTurnChangeAtMs < 900L) return;
        if (Boolean.TRUE.equals(eliminated.get(currentTurn)) || Boolean.TRUE.equals(leftGame.get(currentTurn))) { tryAtomicAdvance(currentTurn, false); return; }
        // In classic mode a non-auto lastRoll by the current player means that player has rolled,
        // so the host schedules the advance itself; the turnSeq check inside the advance makes a
        // second attempt for the same turn abort.
        if (lastRollPlayerIdxSnap == currentTurn && lastRollSeqGlobal > 0 && !lastRollAutoSnap && !isHoldRollMode()) {
            scheduleAdvanceAfterScoreSettle(currentTurn, currentTurnSeq);
            return;
        }
        Player turnPlayer = players.get(currentTurn);
        if (turnDeadlineMs > 0 && now >= turnDeadlineMs) { attemptTimeoutClaim(currentTurnSeq, currentTurn); return; }
        if (turnPlayer.isBot) attemptBotRollClaim(currentTurnSeq, currentTurn);
    }

    /**
     * botRollSeq is a one-shot ticket per turn: the transaction raises it to forSeq only when it
     * is lower, so one claim per turn sequence commits across all clients and only that client
     * rolls for the bot.
     */
    private void attemptBotRollClaim(long forSeq, int forTurnIdx) {
        if (gameRef == null || gameFinished) return;
        if (localPaused) return;
        if (forSeq <= botRollSeqDone) return;

        DatabaseReference ref = gameRef.child("botRollSeq");
        ref.runTransaction(new Transaction.Handler() {
            @Override public Transaction.Result doTransaction(MutableData data) {
                Long cur = data.getValue(Long.class); long curV = cur == null ? 0L : cur;
                if (curV >= forSeq) return Transaction.abort();
                data.setValue(forSeq);
                return Transaction.success(data);
            }
            @Override public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (!committed || gameFinished) return;
                botRollSeqDone = forSeq;

                // After winning the claim the roll waits BotFactory.botRollDelayMs, then rechecks
                // that the turn, sequence and the bot's status are unchanged.
                long delay = BotFactory.botRollDelayMs();
                handler.postDelayed(() -> {
                    if (gameFinished) return;
                    if (currentTurnSeq != forSeq || currentTurn != forTurnIdx) return;
                    if (Boolean.TRUE.equals(eliminated.get(forTurnIdx)) || Boolean.TRUE.equals(leftGame.get(forTurnIdx))) return;

                    if (isHoldRollMode()) {
                        runBotHoldRollTurn(forTurnIdx, forSeq);
                    } else {
                        int rolled = BotFactory.botRoll();
                        commitRollDirect(forTurnIdx, rolled, false, () -> {
                            if (gameFinished) return;
                            scheduleAdvanceAfterScoreSettle(forTurnIdx, forSeq);
                        });
                    }
                }, delay);
            }
        });
    }

    /**
     * Hold Roll bot AI — decides turn target based on current score vs gameTarget.
     *
     * Logic:
     *   - needed = distance to win (at least 1).
     *   - If needed <= 12  → turnTarget = needed  (one more hold can win — push it)
     *   - If needed <= 24  → turnTarget = 10..15  (moderate — bank at safe threshold)
     *   - If needed >  24  → turnTarget = 14..21  (far away — risk big, roll longer)
     *
     * botRollOnce() then rolls one die at a time.
     * After each non-bust roll it checks if turnTarget is reached → bank.
     * On bust (1/3) → commit bust immediately.
     */
    private void runBotHoldRollTurn(int botIdx, long forSeq) {
        // Example with target 100: score 92 gives needed 8 and a turn target of 8; score 80 gives
        // needed 20 and a target from 10 to 15; score 50 gives a target from 14 to 21. A score
        // already at the target still gives needed 1.
        if (gameFinished) return;
        if (botIdx < 0 || botIdx >= players.size()) return;

        int curScore = players.get(botIdx).score;
        int needed = gameTarget - curScore;
        if (needed < 1) needed = 1;

        int turnTarget;
        if (needed <= 12) {
            turnTarget = needed;                    // win it this turn — push hard
        } else if (needed <= 24) {
            turnTarget = 10 + random.nextInt(6);   // 10–15 — safe finish
        } else {
            turnTarget = 14 + random.nextInt(8);   // 14–21 — aggressive, need big turn
        }

        botRollOnce(botIdx, forSeq, turnTarget);
    }

    /**
     * Bot rolls ONE die, then reads the actual turnScore from Firebase
     * to make the bank/bust decision — avoids local/Firebase desync.
     */
    private void botRollOnce(int botIdx, long forSeq, int turnTarget) {
        // Each roll of a bot turn re-enters here, so the turn, sequence and out checks are
        // repeated before every die.
        if (gameFinished) return;
        if (currentTurnSeq != forSeq || currentTurn != botIdx) return;
        if (Boolean.TRUE.equals(eliminated.get(botIdx)) || Boolean.TRUE.equals(leftGame.get(botIdx))) return;

        int rolled = BotFactory.botRoll();

        // Bust on 1 or 3 — commit immediately
        if (rolled == 1 || rolled == 3) {
            if (gameFinished) return;
            commitHoldBustAndAdvance(botIdx, forSeq, false, rolled);
            return;
        }

        // Add face value: 6 → 12 points, others → face value
        int gain = (rolled == 6) ? 12 : rolled;

        // Write to turnScore — check for the ACTUAL total after transaction
        gameRef.child("turnScore").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData data) {
                Long ownerL = data.child("idx").getValue(Long.class);
                Long scL = data.child("score").getValue(Long.class);
                long owner = ownerL == null ? -1 : ownerL;
                long cur = scL == null ? 0 : scL;
                // A turn score owned by another index, or by nobody, is replaced by this gain;
                // otherwise the gain is added. Example: the bot already owns 9 and rolls 6, giving
                // 21.
                if (owner != botIdx) {
                    data.child("idx").setValue((long) botIdx);
                    data.child("score").setValue((long) gain);
                } else {
                    data.child("score").setValue(cur + gain);
                }
                return Transaction.success(data);
            }

            @Override
            public void onComplete(DatabaseError e, boolean committed, DataSnapshot snap) {
                if (!committed || gameFinished) return;

                // Broadcast the roll so UI shows it
                broadcastLastRoll(botIdx, rolled, false);

                // Read ACTUAL turnScore from Firebase after transaction
                int actualTurnScore = 0;
                if (snap != null) {
                    Long sc = snap.child("score").getValue(Long.class);
                    if (sc != null) actualTurnScore = sc.intValue();
                }

                // Predict score after banking
                int predictedScore = players.get(botIdx).score + actualTurnScore;
                // The decision uses the committed node value rather than a local tally. Example:
                // target 100, bot score 88 and turn score 12 predict 100, so it banks even below
                // its turn target.
                boolean willWin = predictedScore >= gameTarget;
                boolean reachedTurnTarget = actualTurnScore >= turnTarget;

                // The bank runs 950 ms later and is dropped if the turn has moved on by then.
                if (willWin || reachedTurnTarget) {
                    // Bank immediately — using ACTUAL Firebase value, not local var
                    int bankAmt = actualTurnScore;
                    handler.postDelayed(() -> {
                        if (gameFinished) return;
                        if (currentTurnSeq != forSeq || currentTurn != botIdx) return;
                        commitHoldBankAndAdvance(botIdx, bankAmt, forSeq);
                    }, 950L);
                    return;
                }

                // Bot is willing to keep rolling — schedule next roll
                long nextDelay = 1400L + (long)(Math.random() * 600);
                handler.postDelayed(() -> {
                    if (gameFinished) return;
                    if (currentTurnSeq != forSeq || currentTurn != botIdx) return;
                    botRollOnce(botIdx, forSeq, turnTarget);
                }, nextDelay);
            }
        });
    }

    /**
     * Same one-shot pattern as bot rolls, on timeoutSeq: only the client whose transaction raises
     * it to forSeq goes on to penalize the player, so a timeout costs at most one chance per turn
     * sequence.
     */
    private void attemptTimeoutClaim(long forSeq, int forTurnIdx) {
        if (gameRef == null || gameFinished) return;
        if (localPaused) return;
        if (forSeq <= timeoutSeqDone) return;

        DatabaseReference ref = gameRef.child("timeoutSeq");
        ref.runTransaction(new Transaction.Handler() {
            @Override public Transaction.Result doTransaction(MutableData data) {
                Long cur = data.getValue(Long.class); long curV = cur == null ? 0L : cur;
                if (curV >= forSeq) return Transaction.abort();
                data.setValue(forSeq); return Transaction.success(data);
            }
            @Override public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (!committed || gameFinished) return;
                timeoutSeqDone = forSeq;
                processWonTimeoutClaim(forTurnIdx, forSeq);
            }
        });
    }

    private void processWonTimeoutClaim(int playerIdx, long forSeq) {
        if (playerIdx < 0 || playerIdx >= players.size()) return;
        // A player who is already out loses no chance; the turn just moves on.
        if (Boolean.TRUE.equals(eliminated.get(playerIdx)) || Boolean.TRUE.equals(leftGame.get(playerIdx))) {
            tryAtomicAdvance(playerIdx, false); return;
        }
        DatabaseReference chRef = gameRef.child("chancesLeft").child(String.valueOf(playerIdx));
        chRef.runTransaction(new Transaction.Handler() {
            @Override public Transaction.Result doTransaction(MutableData data) {
                // Missing chances count as 3 and the result never drops below 0; example: 3
                // becomes 2, and 1 becomes 0, which eliminates.
                Long cur = data.getValue(Long.class); long curV = (cur == null) ? 3L : cur;
                curV = Math.max(0L, curV - 1L); data.setValue(curV); return Transaction.success(data);
            }
            @Override public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (!committed || gameFinished) return;
                Long v = currentData == null ? null : currentData.getValue(Long.class);
                int newC = v == null ? 0 : v.intValue();
                chancesLeft.put(playerIdx, newC);

                // At zero the player is marked out in a finishing transaction; 120 ms later the
                // host checks end conditions, any client tries the consensus finish, and if the
                // game goes on the turn moves away.
                if (newC <= 0) {
                    eliminated.put(playerIdx, true);
                    commitPlayerOutStateAndMaybeFinish(playerIdx, false, () -> {
                        if (gameFinished) return;
                        handler.postDelayed(() -> {
                            if (gameFinished) return;
                            if (iAmHost && checkEndConditionsAsHost()) return;
                            tryFinishByConsensus();
                            if (!gameFinished) tryAtomicAdvance(playerIdx, false);
                        }, 120L);
                        scheduleConsensusFinishRetries();
                    });
                } else {
                    // With chances left the timed-out turn is played for the player: hold-roll
                    // mode does one roll that busts or banks, and classic adds a random 1 to 3 to
                    // the score as an auto roll.
                    if (isHoldRollMode()) {
                        commitHoldRollAutoAction(playerIdx, forSeq);
                    } else {
                        int rolled = 1 + random.nextInt(3);
                        commitRollDirect(playerIdx, rolled, true, () -> {
                            if (gameFinished) return;
                            scheduleAdvanceAfterScoreSettle(playerIdx, forSeq);
                        });
                    }
                }
            }
        });
    }

    /**
     * Auto-action for a timed-out Hold Roll player.
     * Rolls the die; if bust (1 or 3) → lose turn score. Otherwise → bank it.
     * In both cases: commit the action then advance the turn.
     */
    private void commitHoldRollAutoAction(int playerIdx, long forSeq) {
        // Simulate one roll: 1 and 3 = bust, everything else = bank
        int rolled = 1 + random.nextInt(6);
        // Example: an owned turn score of 7 and a rolled 6 bank 7 + 12 = 19; a 1 or 3 wipes the
        // turn score instead.
        if (rolled == 1 || rolled == 3) {
            // Bust — lose all turn score, no bank
            commitHoldBustAndAdvance(playerIdx, forSeq, true, rolled);
        } else {
            // Broadcast the roll so UI shows it, then bank
            broadcastLastRoll(playerIdx, rolled, true);
            // Add this face to the owned turn score, reset it and remember the total to bank
            gameRef.child("turnScore").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData data) {
                    Long ownerL = data.child("idx").getValue(Long.class);
                    Long scL = data.child("score").getValue(Long.class);
                    long owner = ownerL == null ? -1 : ownerL;
                    long cur = scL == null ? 0 : scL;
                    // The total is computed and the node reset in one transaction, and the total
                    // is parked in _autoBankAmount so onComplete reads exactly the value that
                    // committed.
                    long ownedTurnScore = (owner == playerIdx) ? cur : 0;
                    long contribution = (rolled == 6) ? 12 : rolled;
                    long total = ownedTurnScore + contribution;
                    data.child("idx").setValue(-1L);
                    data.child("score").setValue(0L);
                    data.child("_autoBankAmount").setValue(total);
                    return Transaction.success(data);
                }
                @Override
                public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                    if (!committed || gameFinished) return;
                    // Get the amount banked from the node
                    long bank = 0;
                    if (currentData != null) {
                        Long v = currentData.child("_autoBankAmount").getValue(Long.class);
                        if (v != null) bank = v;
                    }
                    // Clean up temp node
                    gameRef.child("turnScore").child("_autoBankAmount").removeValue();
                    final long bankAmount = bank;

                    // With no readable amount nothing is banked: the listener gets a zero bank at
                    // the unchanged score and the turn moves on 600 ms later.
                    if (bankAmount <= 0) {
                        Listener lx = listener;
                        if (lx != null) {
                            try { lx.onHoldBank(playerIdx, 0, players.get(playerIdx).score); } catch (Throwable ignored) {}
                        }
                        handler.postDelayed(() -> {
                            if (gameFinished) return;
                            if (currentTurnSeq != forSeq || currentTurn != playerIdx) return;
                            tryAtomicAdvance(playerIdx, false);
                        }, 600L);
                        return;
                    }

                    // Apply banked amount to player score
                    gameRef.child("players").child(String.valueOf(playerIdx)).child("score")
                            .runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData data) {
                            Long curObj = data.getValue(Long.class);
                            long cur = curObj == null ? 0 : curObj;
                            // The new score is capped at the target; example: target 100, score 95
                            // and bank 19 give 100.
                            long next = Math.min(gameTarget, bankAmount + cur);
                            data.setValue(next);
                            return Transaction.success(data);
                        }
                        @Override
                        public void onComplete(DatabaseError err, boolean ok, DataSnapshot snap) {
                            if (!ok || gameFinished) return;
                            int newScore = 0;
                            if (snap != null) {
                                Long vv = snap.getValue(Long.class);
                                if (vv != null && playerIdx < players.size()) {
                                    players.get(playerIdx).score = vv.intValue();
                                    newScore = vv.intValue();
                                }
                            }
                            Listener lx = listener;
                            if (lx != null) {
                                try { lx.onHoldBank(playerIdx, (int) bankAmount, newScore); } catch (Throwable ignored) {}
                            }
                            // Reaching the target ends the game by consensus instead of advancing.
                            if (anyOneReachedTarget() >= 0) { tryFinishByConsensus(); return; }
                            handler.postDelayed(() -> {
                                if (gameFinished) return;
                                if (currentTurnSeq != forSeq || currentTurn != playerIdx) return;
                                tryAtomicAdvance(playerIdx, false);
                            }, 600L);
                        }
                    });
                }
            });
        }
    }

    /**
     * Classic-mode roll for this user, ignored unless it is their turn and they are still in. The
     * turn sequence is captured now, so the follow-up advance is dropped if the turn changes while
     * the write is in flight.
     */
    public void requestUserRoll(int rolled) {
        if (gameFinished) return;
        if (myPlayerIdx < 0) return;
        if (currentTurn != myPlayerIdx) return;
        if (Boolean.TRUE.equals(eliminated.get(myPlayerIdx))) return;
        if (Boolean.TRUE.equals(leftGame.get(myPlayerIdx))) return;
        BotFactory.recordUserRollPace(serverNowMs());
        final int idx = myPlayerIdx;
        final long forSeq = currentTurnSeq;
        commitRollDirect(idx, rolled, false, () -> {
            if (gameFinished) return;
            scheduleAdvanceAfterScoreSettle(idx, forSeq);
        });
        markPresent();
    }

    // ── Hold Roll user actions ───────────────────────────────────────────────

    /**
     * User rolled a non-bust die in Hold Roll mode.
     * Bust values (1 or 3) are handled by requestHoldRollBust.
     * Any other value is added to the unbanked turn score (6 counts as 12); the player may roll again or bank.
     */
    public void requestHoldRollIntermediate(int rolled) {
        if (gameFinished || gameRef == null) return;
        if (myPlayerIdx < 0 || currentTurn != myPlayerIdx) return;
        if (Boolean.TRUE.equals(eliminated.get(myPlayerIdx))) return;
        if (Boolean.TRUE.equals(leftGame.get(myPlayerIdx))) return;
        // Only 2, 4, 5 and 6 add points; any other value is ignored here.
        if (rolled < 2 || rolled > 6 || rolled == 3) return; // bust cases handled separately
        BotFactory.recordUserRollPace(serverNowMs());

        final int idx = myPlayerIdx;
        int gain = (rolled == 6) ? 12 : rolled;
        // Update turnScore atomically in Firebase
        final long forSeq = currentTurnSeq;
        gameRef.child("turnScore").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData data) {
                Long ownerL = data.child("idx").getValue(Long.class);
                Long scL = data.child("score").getValue(Long.class);
                long owner = ownerL == null ? -1 : ownerL;
                long cur = scL == null ? 0 : scL;
                // Points left by a different owner are replaced rather than added to.
                if (owner != idx) {
                    // First roll this turn — claim ownership
                    data.child("idx").setValue((long) idx);
                    data.child("score").setValue((long) gain);
                } else {
                    data.child("score").setValue(cur + gain);
                }
                return Transaction.success(data);
            }
            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                // The roll is broadcast only after the turn score commits, so a lastRoll never
                // appears for a gain that wasn't recorded.
                if (!committed || gameFinished) return;
                // Broadcast roll event so UI shows it
                broadcastLastRoll(idx, rolled, false);
            }
        });
        markPresent();
    }

    /**
     * User rolled a die in Hold Roll mode.
     * rolled == 1 or 3 → bust. Turn score (including new roll) is wiped and turn ends.
     */
    public void requestHoldRollBust(int rolled) {
        if (gameFinished || gameRef == null) return;
        if (myPlayerIdx < 0 || currentTurn != myPlayerIdx) return;
        if (rolled != 1 && rolled != 3) return;
        BotFactory.recordUserRollPace(serverNowMs());
        // Uses the sequence current at the moment of the bust, so the delayed advance is dropped
        // if the turn has already moved.
        commitHoldBustAndAdvance(myPlayerIdx, currentTurnSeq, false, rolled);
        markPresent();
    }

    /**
     * User chose to bank their current turn score.
     * Adds turnScore to their total and ends the turn.
     */
    public void requestHoldRollBank() {
        if (gameFinished || gameRef == null) return;
        if (myPlayerIdx < 0 || currentTurn != myPlayerIdx) return;
        // Example: a turn score of 0, or one still owned by another player, takes this path and
        // ends the turn shown as a 1.
        if (currentTurnScore <= 0 || turnScoreOwnerIdx != myPlayerIdx) {
            // Nothing to bank — treat it as a bust and advance
            commitHoldBustAndAdvance(myPlayerIdx, currentTurnSeq, false, 1);
            return;
        }
        BotFactory.recordUserRollPace(serverNowMs());
        final int idx = myPlayerIdx;
        // The amount is the mirrored node value from the last snapshot, not a local tally.
        final int toAdd = currentTurnScore;
        final long forSeq = currentTurnSeq;
        commitHoldBankAndAdvance(idx, toAdd, forSeq);
        markPresent();
    }

    // ── Hold Roll: internal commit helpers ──────────────────────────────────

    /** Write lastRoll event for display purposes. */
    private void broadcastLastRoll(int playerIdx, int rolled, boolean wasAuto) {
        // Seq is one above the larger of the last seen seq and the current server second; example:
        // last seen 9,005 at server second 9,000 gives 9,006, while last seen 100 gives 9,001.
        long nextSeq = Math.max(lastSeenRollSeq, serverNowMs() / 1000L) + 1L;
        java.util.Map<String, Object> roll = new java.util.HashMap<>();
        roll.put("playerIdx", playerIdx);
        roll.put("value", rolled);
        roll.put("auto", wasAuto);
        roll.put("seq", nextSeq);
        roll.put("ts", serverNowMs());
        gameRef.child("lastRoll").setValue(roll);
    }

    /** Bust: reset turnScore node, show die, advance turn. */
    private void commitHoldBustAndAdvance(int playerIdx, long forSeq, boolean wasAuto, int bustRoll) {
        // The wipe aborts only when another index owns the turn score; an empty node or one owned
        // by this player is reset to -1 and 0.
        gameRef.child("turnScore").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData data) {
                // Only wipe if we still own the turn (guard against race)
                Long ownerL = data.child("idx").getValue(Long.class);
                if (ownerL != null && ownerL.intValue() != playerIdx) {
                    return Transaction.abort();
                }
                data.child("idx").setValue(-1L);
                data.child("score").setValue(0L);
                return Transaction.success(data);
            }
            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (gameFinished) return;
                // Whether or not the wipe committed, the bust die is broadcast and the turn moves
                // on 900 ms later if it is still the same turn; any bust value other than 3 is
                // shown as 1.
                broadcastLastRoll(playerIdx, bustRoll == 3 ? 3 : 1, wasAuto);
                handler.postDelayed(() -> {
                    if (gameFinished) return;
                    if (currentTurnSeq != forSeq || currentTurn != playerIdx) return;
                    tryAtomicAdvance(playerIdx, false);
                }, 900L);
            }
        });
    }

    /** Bank: add turnScore to player score, reset turnScore node, advance turn. */
    private void commitHoldBankAndAdvance(int playerIdx, int bankAmount, long forSeq) {
        // First: add banked points to the player's score
        gameRef.child("players").child(String.valueOf(playerIdx)).child("score")
                .runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData data) {
                // The score is written first and the turn score reset only after that commits.
                // Example: target 100, score 70 and bank 19 give 89, capped at the target like
                // every score write.
                Long curObj = data.getValue(Long.class);
                long cur = curObj == null ? 0 : curObj;
                long next = Math.min(gameTarget, bankAmount + cur);
                data.setValue(next);
                return Transaction.success(data);
            }
            @Override
            public void onComplete(DatabaseError err, boolean ok, DataSnapshot snap) {
                if (!ok || gameFinished) return;
                int newScore = 0;
                if (snap != null) {
                    Long v = snap.getValue(Long.class);
                    if (v != null && playerIdx < players.size()) {
                        players.get(playerIdx).score = v.intValue();
                        newScore = v.intValue();
                    }
                }
                final int finalNewScore = newScore;
                // Now reset the turnScore node
                gameRef.child("turnScore").runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData data) {
                        data.child("idx").setValue(-1L);
                        data.child("score").setValue(0L);
                        return Transaction.success(data);
                    }
                    @Override
                    public void onComplete(DatabaseError e, boolean c, DataSnapshot cd) {
                        if (gameFinished) return;
                        Listener lx = listener;
                        // The listener hears the bank only after both writes, with the score read
                        // back from the committed transaction; reaching the target finishes the
                        // game instead, otherwise the advance follows 280 ms later.
                        if (lx != null) lx.onHoldBank(playerIdx, bankAmount, finalNewScore);
                        if (anyOneReachedTarget() >= 0) { tryFinishByConsensus(); return; }
                        handler.postDelayed(() -> {
                            if (gameFinished) return;
                            if (currentTurnSeq != forSeq || currentTurn != playerIdx) return;
                            tryAtomicAdvance(playerIdx, false);
                        }, 280L);
                    }
                });
            }
        });
    }

    /**
     * Advances 160 ms later, provided the turn and sequence still match; a player at the target
     * ends the game instead.
     */
    private void scheduleAdvanceAfterScoreSettle(int fromIdx, long forSeq) {
        handler.postDelayed(() -> {
            if (gameFinished) return;
            if (currentTurnSeq != forSeq) return;
            if (currentTurn != fromIdx) return;
            if (anyOneReachedTarget() >= 0) { tryFinishByConsensus(); return; }
            tryAtomicAdvance(fromIdx, false);
        }, 160L);
    }

    /**
     * The turnSeq transaction commits only if the node still holds the sequence this client saw,
     * and bumps it by one, so when several clients try to advance the same turn one succeeds.
     * Example: local seq 7 and node 7 commit 8; a second client holding 7 then sees 8 and aborts.
     */
    private void tryAtomicAdvance(int fromIdx, boolean fromQuit) {
        if (gameFinished || gameRef == null || players.isEmpty()) return;
        if (anyOneReachedTarget() >= 0) { tryFinishByConsensus(); return; }
        int aliveCount = 0;
        for (int i = 0; i < players.size(); i++)
            if (!Boolean.TRUE.equals(eliminated.get(i)) && !Boolean.TRUE.equals(leftGame.get(i))) aliveCount++;
        if (aliveCount <= 1) { tryFinishByConsensus(); return; }
        final long forSeq = currentTurnSeq;

        DatabaseReference seqRef = gameRef.child("turnSeq");
        seqRef.runTransaction(new Transaction.Handler() {
            @Override public Transaction.Result doTransaction(MutableData data) {
                Long cur = data.getValue(Long.class); long curV = (cur == null) ? 0L : cur;
                if (curV != forSeq) return Transaction.abort();
                data.setValue(curV + 1L); return Transaction.success(data);
            }
            @Override public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (!committed) return;
                // The client that won the bump picks the next player from its own out flags and
                // writes the turn with a deadline 60 s ahead.
                int next = pickNextPlayer(fromIdx);
                if (next < 0) { tryFinishByConsensus(); return; }
                long deadline = serverNowMs() + 60000L;
                java.util.Map<String, Object> upd = new java.util.HashMap<>();
                upd.put("currentTurn", next);
                upd.put("turnStartedAt", ServerValue.TIMESTAMP);
                upd.put("turnDeadline", deadline);
                gameRef.updateChildren(upd);
                // 600 ms later the end conditions are checked again, by the host and through the
                // consensus path.
                handler.postDelayed(() -> {
                    if (gameFinished) return;
                    if (iAmHost) checkEndConditionsAsHost();
                    if (!gameFinished) tryFinishByConsensus();
                }, 600L);
            }
        });
    }

    /**
     * Scans forward with wrap-around, starting after fromIdx and ending on fromIdx itself;
     * example: 4 players, from 3, with 0 out gives 1. Returns -1 when all are out.
     */
    private int pickNextPlayer(int fromIdx) {
        if (players.isEmpty()) return -1;
        int n = players.size();
        for (int i = 1; i <= n; i++) {
            int next = (fromIdx + i) % n;
            if (!Boolean.TRUE.equals(eliminated.get(next)) && !Boolean.TRUE.equals(leftGame.get(next))) return next;
        }
        return -1;
    }

    /**
     * Adds the die to the score in a transaction capped at the target, then writes lastRoll and
     * runs onWritten once that write completes. A bad index or a failed score transaction stops
     * before lastRoll is written, and onWritten does not run.
     */
    private void commitRollDirect(int playerIdx, int rolled, boolean wasAuto, Runnable onWritten) {
        if (playerIdx < 0 || playerIdx >= players.size()) return;
        final int finalRolled = rolled;
        final boolean finalAuto = wasAuto;
        final int finalIdx = playerIdx;
        DatabaseReference scoreRef = gameRef.child("players").child(String.valueOf(playerIdx)).child("score");
        scoreRef.runTransaction(new Transaction.Handler() {
            @Override public Transaction.Result doTransaction(MutableData data) {
                Long curObj = data.getValue(Long.class); long cur = curObj == null ? 0L : curObj;
                // Example: target 100, score 98 and roll 3 give 100.
                long next = Math.min(gameTarget, finalRolled + cur); data.setValue(next); return Transaction.success(data);
            }
            @Override public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (!committed || gameFinished) return;
                if (currentData != null) { Long v = currentData.getValue(Long.class); if (v != null && finalIdx < players.size()) players.get(finalIdx).score = v.intValue(); }
                long nextSeq = Math.max(lastSeenRollSeq, serverNowMs() / 1000L) + 1L;
                java.util.Map<String, Object> roll = new java.util.HashMap<>();
                roll.put("playerIdx", finalIdx); roll.put("value", finalRolled); roll.put("auto", finalAuto); roll.put("seq", nextSeq); roll.put("ts", serverNowMs());
                // onWritten runs whether the lastRoll write succeeded or failed.
                gameRef.child("lastRoll").setValue(roll, (e, r) -> { if (onWritten != null) onWritten.run(); });
            }
        });
    }

    /**
     * Host-only local end check following the same order as computeResolvedWinnerFromData, but it
     * finishes through finishGameAsHost with a plain update rather than a transaction. Returns
     * true when it finished the game.
     */
    private boolean checkEndConditionsAsHost() {
        if (!iAmHost || gameFinished) return false;
        for (int i = 0; i < players.size(); i++)
            if (players.get(i).score >= gameTarget && !Boolean.TRUE.equals(eliminated.get(i)) && !Boolean.TRUE.equals(leftGame.get(i))) { finishGameAsHost(i); return true; }
        int aliveHumans = 0, aliveBots = 0, lastAlive = -1;
        for (int i = 0; i < players.size(); i++) {
            if (!Boolean.TRUE.equals(eliminated.get(i)) && !Boolean.TRUE.equals(leftGame.get(i))) { lastAlive = i; if (players.get(i).isBot) aliveBots++; else aliveHumans++; }
        }
        int aliveTotal = aliveHumans + aliveBots;
        // With nobody left in, lastAlive stays -1 and the top scorer overall wins.
        if (aliveTotal <= 1) { int winner = lastAlive >= 0 ? lastAlive : findTopScorer(); finishGameAsHost(winner); return true; }
        boolean hadAnyHuman = false;
        for (Player p : players) { if (!p.isBot) { hadAnyHuman = true; break; } }
        if (hadAnyHuman && aliveHumans == 0) { int winner = findTopAliveScorer(); if (winner < 0) winner = findTopScorer(); finishGameAsHost(winner); return true; }
        return false;
    }

    /**
     * A finish any client may attempt: a transaction on the whole game node that aborts if the
     * game is already finished or no winner resolves, so concurrent attempts settle on one result.
     */
    private void tryFinishByConsensus() {
        if (gameFinished || gameRef == null || players.isEmpty()) return;
        long now = serverNowMs();
        // Example: an attempt at 10,000 blocks further attempts until 10,250.
        if (now - lastFinishAttemptMs < 250L) return;
        lastFinishAttemptMs = now;
        long finishTs = serverNowMs();
        gameRef.runTransaction(new Transaction.Handler() {
            @Override public Transaction.Result doTransaction(MutableData currentData) {
                String status = currentData.child("status").getValue(String.class);
                if ("FINISHED".equals(status)) return Transaction.abort();
                int winner = computeResolvedWinnerFromData(currentData);
                if (winner < 0) return Transaction.abort();
                currentData.child("status").setValue("FINISHED");
                currentData.child("winnerIdx").setValue(winner);
                currentData.child("finishedAt").setValue(finishTs);
                String winnerUid = currentData.child("players").child(String.valueOf(winner)).child("uid").getValue(String.class);
                if (winnerUid != null) currentData.child("winnerUid").setValue(winnerUid);
                return Transaction.success(currentData);
            }
            @Override public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                // Only a commit marks the game finished locally; an abort leaves the finish to
                // retries or to the snapshot that reports FINISHED.
                if (committed) gameFinished = true;
            }
        });
    }

    /**
     * Lowest index wins ties; returns -1 when everyone is out.
     */
    private int findTopAliveScorer() { int best = -1, bs = -1; for (int i = 0; i < players.size(); i++) { if (!Boolean.TRUE.equals(eliminated.get(i)) && !Boolean.TRUE.equals(leftGame.get(i))) { int s = players.get(i).score; if (s > bs) { bs = s; best = i; } } } return best; }
    /**
     * Returns 0 rather than -1 for an empty list, and the lowest index on ties.
     */
    private int findTopScorer() { int best = 0, bs = -1; for (int i = 0; i < players.size(); i++) { int s = players.get(i).score; if (s > bs) { bs = s; best = i; } } return best; }

    /**
     * gameFinished is set before the write so no other path starts a second finish; the listener
     * is told directly and the loops stop.
     */
    private void finishGameAsHost(int winnerIdx) {
        if (!iAmHost || gameFinished) return;
        gameFinished = true;
        java.util.Map<String, Object> upd = new java.util.HashMap<>();
        upd.put("status", "FINISHED"); upd.put("winnerIdx", winnerIdx); upd.put("finishedAt", ServerValue.TIMESTAMP);
        if (winnerIdx >= 0 && winnerIdx < players.size()) upd.put("winnerUid", players.get(winnerIdx).uid);
        gameRef.updateChildren(upd);
        Listener l = listener;
        if (l != null) l.onGameFinished(winnerIdx, (winnerIdx >= 0 && winnerIdx < players.size()) ? players.get(winnerIdx).uid : null);
        cancelHostLoops(); cancelGlobalWatchdog();
    }

    /**
     * The message is trimmed and cut to 160 characters; empty input and a finished game are
     * refused through the callback.
     */
    public void sendChatMessage(String rawMessage, ActionCallback cb) {
        if (gameFinished || gameRef == null) { if (cb != null) cb.onDone(false, "Game ended"); return; }
        String message = rawMessage == null ? "" : rawMessage.trim();
        if (message.isEmpty()) { if (cb != null) cb.onDone(false, "Empty message"); return; }
        if (message.length() > 160) message = message.substring(0, 160);
        GameRoomEvent event = buildBaseRoomEvent("chat");
        event.message = message;
        pushRoomEvent(event, cb);
    }

    /**
     * Only the recipient and gift fields plus the message are copied onto a fresh event, so type,
     * sender and timestamp always come from this client.
     */
    public void publishGiftEvent(GameRoomEvent event, ActionCallback cb) {
        if (event == null) { if (cb != null) cb.onDone(false, "Gift missing"); return; }
        GameRoomEvent base = buildBaseRoomEvent("gift");
        base.recipientUid = event.recipientUid; base.recipientName = event.recipientName; base.recipientPhoto = event.recipientPhoto; base.recipientIdx = event.recipientIdx;
        base.giftId = event.giftId; base.giftName = event.giftName; base.giftEmoji = event.giftEmoji; base.giftCoins = event.giftCoins; base.message = event.message;
        pushRoomEvent(base, cb);
    }

    /**
     * Returns a copy, so callers can't change the engine's window.
     */
    public List<GameRoomEvent> getRoomEvents() { return new ArrayList<>(roomEvents); }

    /**
     * The sender name falls back to You when this user's name is blank, and to Player with an
     * empty photo when this client has no seat.
     */
    private GameRoomEvent buildBaseRoomEvent(String type) {
        GameRoomEvent event = new GameRoomEvent();
        event.type = type; event.timestamp = serverNowMs(); event.senderUid = myUid; event.senderIdx = myPlayerIdx;
        if (myPlayerIdx >= 0 && myPlayerIdx < players.size()) { Player me = players.get(myPlayerIdx); event.senderName = (me.name == null || me.name.trim().isEmpty()) ? "You" : me.name; event.senderPhoto = me.photoUrl; }
        else { event.senderName = "Player"; event.senderPhoto = ""; }
        return event;
    }

    /**
     * The push key becomes the event id, and the same payload goes to roomEvents and to either
     * giftEvents or chat in one multi-path update, so both copies are written or neither; the
     * callback gets OK or the database error message.
     */
    private void pushRoomEvent(GameRoomEvent event, ActionCallback cb) {
        if (gameRef == null) { if (cb != null) cb.onDone(false, "Game not ready"); return; }
        DatabaseReference ref = gameRef.child("roomEvents").push();
        String key = ref.getKey();
        if (key == null) { if (cb != null) cb.onDone(false, "Event id failed"); return; }
        event.eventId = key;
        java.util.Map<String, Object> updates = new java.util.HashMap<>();
        java.util.Map<String, Object> payload = toRoomEventMap(event);
        updates.put("roomEvents/" + key, payload);
        if ("gift".equals(event.type)) updates.put("giftEvents/" + key, payload); else updates.put("chat/" + key, payload);
        gameRef.updateChildren(updates, (error, ignored) -> {
            if (cb != null) cb.onDone(error == null, error == null ? "OK" : error.getMessage());
        });
    }

    private java.util.Map<String, Object> toRoomEventMap(GameRoomEvent event) {
        java.util.Map<String, Object> map = new java.util.HashMap<>();
        map.put("eventId", event.eventId); map.put("type", event.type);
        map.put("senderUid", event.senderUid); map.put("senderName", event.senderName); map.put("senderPhoto", event.senderPhoto); map.put("senderIdx", event.senderIdx);
        map.put("recipientUid", event.recipientUid); map.put("recipientName", event.recipientName); map.put("recipientPhoto", event.recipientPhoto); map.put("recipientIdx", event.recipientIdx);
        map.put("message", event.message); map.put("giftId", event.giftId); map.put("giftName", event.giftName); map.put("giftEmoji", event.giftEmoji); map.put("giftCoins", event.giftCoins);
        // A zero or negative timestamp is replaced with the current server estimate.
        map.put("timestamp", event.timestamp <= 0 ? serverNowMs() : event.timestamp);
        return map;
    }

    /**
     * Runs once per client, 400 ms after the host first sees a game without currentTurn. The
     * transaction sets a random first player only while currentTurn is still empty, so only one
     * writer commits; that writer then sets STARTED, the first deadline, turnSeq 1, zeroed claim
     * counters, and fresh chances and flags for every player.
     */
    private void initializeFirstTurn() {
        if (firstTurnInitiated) return;
        firstTurnInitiated = true;
        handler.postDelayed(() -> {
            if (gameFinished || players.isEmpty() || !iAmHost) return;
            int firstTurn = random.nextInt(players.size());
            DatabaseReference turnRef = gameRef.child("currentTurn");
            turnRef.runTransaction(new Transaction.Handler() {
                @Override public Transaction.Result doTransaction(MutableData data) { if (data.getValue() != null) return Transaction.abort(); data.setValue(firstTurn); return Transaction.success(data); }
                @Override public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                    if (!committed || gameFinished) return;
                    long deadline = serverNowMs() + 60000L;
                    java.util.Map<String, Object> upd = new java.util.HashMap<>();
                    upd.put("status", "STARTED"); upd.put("turnStartedAt", ServerValue.TIMESTAMP); upd.put("turnDeadline", deadline); upd.put("turnSeq", 1L);
                    upd.put("timeoutSeq", 0L); upd.put("botRollSeq", 0L);
                    // Example: with 3 players, chancesLeft/0 to chancesLeft/2 are written as 3 and
                    // every out flag as false.
                    for (int i = 0; i < players.size(); i++) { upd.put("chancesLeft/" + i, 3); upd.put("eliminated/" + i, false); upd.put("leftGame/" + i, false); }
                    gameRef.updateChildren(upd);
                }
            });
        }, 400L);
    }
}
