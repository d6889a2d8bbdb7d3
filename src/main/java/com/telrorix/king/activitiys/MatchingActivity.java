/*
 * Runs one player's matchmaking wait for a contest. Paid entry first deducts the fee from the coin
 * balance in a database transaction, then adds a timestamped entry to the match-type queue and
 * counts the entries with the same contest id as they change. When that count reaches the player
 * target, or a 10 s timer fires, resolveAndStart reads the queue once, sorts same-contest entries
 * by join time and takes the first targetPlayers. The earliest of those removes their entries,
 * fills empty seats with bots and writes a shared game node; the others poll recent active games
 * for one that lists them. Free play skips coins and queue and builds an all-bot game after 1.5 s.
 */
package com.telrorix.king.activitiys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telrorix.king.R;
import com.telrorix.king.models.Player;
import com.telrorix.king.models.Transaction;
import com.telrorix.king.utils.BotFactory;
import com.telrorix.king.utils.Constants;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundHelper;
import com.telrorix.king.utils.SoundManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Waits up to 10 s in the matchmaking queue. The earliest-joined player of the contest
 * creates the game node in activeGames; the other players look for that game.
 */
public class MatchingActivity extends AppCompatActivity {

    private TextView tvDots, tvCounter, tvFinding;
    /**
     * Main-thread handler that drives the dots animation, the resolve timeout and the game
     * polling; cancelAndExit and onDestroy clear all of its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String matchType, contestId;
    private int entryFee, prize, targetScore, targetPlayers;
    private String playMode;
    private boolean freePlay;
    private DatabaseReference queueRef;
    private ValueEventListener queueListener;
    /**
     * Set by resolveAndStart on its first run, so the queue listener and the timeout cannot both
     * resolve the match.
     */
    private boolean handled = false;
    /**
     * True only after the fee deduction commits; cancelAndExit refunds the fee only while this is
     * set.
     */
    private boolean entryDeducted = false;
    /**
     * Push key of this player's queue entry, used to delete it on every exit path.
     */
    private String myQueueKey;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matching);
        com.telrorix.king.utils.UiUtils.applyDarkSystemBars(this);

        matchType = getIntent().getStringExtra("match_type");
        contestId = getIntent().getStringExtra("contest_id");
        entryFee = getIntent().getIntExtra("entry_fee", 0);
        prize = getIntent().getIntExtra("prize", 0);
        freePlay = getIntent().getBooleanExtra("free_play", false);
        targetScore = Constants.sanitizeTarget(getIntent().getIntExtra("target_score", 100));
        playMode = Constants.sanitizePlayMode(getIntent().getStringExtra("play_mode"));
        // targetPlayers comes from the match type and caps how many queue entries form one match.
        targetPlayers = Constants.playersForType(matchType);

        tvDots = findViewById(R.id.typingDotsText);
        tvCounter = findViewById(R.id.queueCounterText);
        tvFinding = findViewById(R.id.findingText);
        if (tvCounter != null) tvCounter.setVisibility(View.VISIBLE);
        if (tvFinding != null) tvFinding.setText(freePlay ? "Setting up free play" : "Finding your perfect match");
        findViewById(R.id.btnCancel).setOnClickListener(v -> { SoundManager.get(this).play("cancel"); cancelAndExit(); });

        animateDots();
        animateFinder();
        SoundManager.get(this).play("match");

        // Free play never reads coins or joins the queue: resolveAndStart sees freePlay and builds
        // an all-bot game.
        if (freePlay) {
            handler.postDelayed(this::resolveAndStart, 1500);
            return;
        }

        String bucket = freePlay ? "freeCoins" : "coins";
        // With a fee, the balance is read first so a short balance fails with a message before any
        // write is attempted.
        if (entryFee > 0) {
            FirebaseHelper.currentUser().child(bucket).get().addOnCompleteListener(t -> {
                if (isFinishing()) return;
                if (!t.isSuccessful() || t.getResult() == null) {
                    SoundHelper.errorToast(this, "Network error — try again");
                    finish(); return;
                }
                Long b = t.getResult().getValue(Long.class);
                long c = b == null ? 0L : b;
                if (c < entryFee) {
                    SoundHelper.errorToast(this, freePlay ? "Not enough free coins — watch an ad to earn more" : "Insufficient coins to join");
                    finish(); return;
                }
                String s = bucket;
                // The transaction checks the balance again because it may change between the read
                // and the write. With balance 50 and fee 20 it writes 30; with balance 10 it
                // aborts and nothing changes.
                FirebaseHelper.currentUser().child(s).runTransaction(new com.google.firebase.database.Transaction.Handler() {
                    @Override public com.google.firebase.database.Transaction.Result doTransaction(MutableData d) {
                        Long v = d.getValue(Long.class);
                        if (v == null) return com.google.firebase.database.Transaction.success(d);
                        if (v < entryFee) return com.google.firebase.database.Transaction.abort();
                        d.setValue(v - entryFee);
                        return com.google.firebase.database.Transaction.success(d);
                    }
                    @Override public void onComplete(DatabaseError e, boolean committed, DataSnapshot snap) {
                        // Counts as paid only when the transaction committed and the resulting
                        // snapshot holds a value.
                        boolean paid = committed && snap != null && snap.getValue() != null;
                        // If the screen closed while the deduction was in flight, the fee is
                        // returned, since this player never joins the queue.
                        if (isFinishing()) {
                            if (paid) FirebaseHelper.changeCoins(entryFee, (ok, nb) -> { });
                            return;
                        }
                        if (!paid) {
                            SoundHelper.errorToast(MatchingActivity.this, "Insufficient coins to join");
                            finish(); return;
                        }
                        // Set before joining so that a later cancel refunds the fee.
                        entryDeducted = true;
                        FirebaseHelper.addTransaction(new Transaction(freePlay ? "FREE_ENTRY" : "ENTRY",
                                entryFee, "SUCCESS", matchType.toUpperCase()));
                        joinQueueAndListen();
                        // The 10 s timeout starts only after payment, so it covers time spent in
                        // the queue.
                        handler.postDelayed(MatchingActivity.this::resolveAndStart, 10000L);
                    }
                });
            });
        } else {
            joinQueueAndListen();
            handler.postDelayed(this::resolveAndStart, 10000L);
        }
    }

    private void animateDots() {
        // step counts up forever and step % 3 picks ".", ".." or "..."; the runnable reposts
        // itself every 500 ms until the activity is finishing.
        handler.post(new Runnable() { int step = 0;
            @Override public void run() { if (isFinishing()) return;
                String[] d = {".", "..", "..."}; tvDots.setText(d[step % 3]); step++;
                handler.postDelayed(this, 500);
            } });
    }

    private void animateFinder() {
        if (tvFinding == null) return;
        tvFinding.setAlpha(0f);
        tvFinding.setTranslationY(24f);
        tvFinding.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(420L)
                .start();
    }

    private void joinQueueAndListen() {
        // Without a signed-in user no queue entry can carry a uid, so the screen closes.
        if (FirebaseHelper.uid() == null) { SoundHelper.errorToast(this, "Login required"); finish(); return; }

        queueRef = FirebaseHelper.matchmaking(matchType);

        Map<String, Object> entry = new HashMap<>();
        entry.put("uid", FirebaseHelper.uid());
        entry.put("joinedAt", ServerValue.TIMESTAMP);
        entry.put("contestId", contestId);
        entry.put("entryFee", entryFee);
        entry.put("prize", prize);
        entry.put("targetScore", targetScore);
        entry.put("playMode", playMode);
        // The push key makes each entry unique; the server-side joinedAt decides who creates the
        // game.
        DatabaseReference push = queueRef.push();
        myQueueKey = push.getKey();
        push.setValue(entry);
        // If the connection drops, the server deletes the entry so it does not inflate other
        // players' counts.
        push.onDisconnect().removeValue();

        queueListener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snap) {
                if (handled) return;
                int count = 0;
                // The queue node is shared by every contest of this match type, so only entries
                // with this contestId are counted; a null contestId counts nothing.
                for (DataSnapshot c : snap.getChildren()) {
                    String cid = c.child("contestId").getValue(String.class);
                    if (contestId != null && contestId.equals(cid)) count++;
                }
                if (tvCounter != null) tvCounter.setText("Players in queue: " + count + " / " + targetPlayers);

                // Enough players are waiting, so resolve at once instead of waiting out the
                // timeout.
                if (count >= targetPlayers) {
                    handler.removeCallbacks(MatchingActivity.this::resolveAndStart);
                    resolveAndStart();
                }
            }
            @Override public void onCancelled(DatabaseError error) { }
        };
        queueRef.addValueEventListener(queueListener);
    }

    private void resolveAndStart() {
        if (handled || isFinishing()) return;
        handled = true;

        // queueRef is still null in free play or when joining never ran, so an all-bot game is the
        // only option.
        if (freePlay || queueRef == null) {
            startAllBotGame();
            return;
        }

        queueRef.get().addOnCompleteListener(t -> {
            if (isFinishing()) return;
            if (!t.isSuccessful() || t.getResult() == null) {
                // When the queue cannot be read, poll for a game another player may be creating.
                handler.postDelayed(MatchingActivity.this::waitForMyGameOrFallback, 600);
                return;
            }
            List<QueueEntry> entries = new ArrayList<>();
            QueueEntry myEntry = null;
            String myUid = FirebaseHelper.uid();
            for (DataSnapshot ds : t.getResult().getChildren()) {
                String c = ds.child("contestId").getValue(String.class);
                String uid = ds.child("uid").getValue(String.class);
                Long ts = ds.child("joinedAt").getValue(Long.class);
                // Entries with no uid, no contestId or a different contest are skipped; a missing
                // joinedAt becomes 0 and sorts first.
                if (uid == null || c == null || !c.equals(contestId)) continue;
                QueueEntry e = new QueueEntry();
                e.uid = uid;
                e.key = ds.getKey();
                e.joinedAt = ts == null ? 0L : ts;
                entries.add(e);
                if (myUid != null && myUid.equals(uid)) myEntry = e;
            }
            // Ascending join time gives every client the same order from the same snapshot. With
            // joinedAt 100, 105, 110, 120 and targetPlayers 3, the first three are matched and the
            // 120 entry keeps waiting.
            entries.sort((a, b) -> Long.compare(a.joinedAt, b.joinedAt));
            // This player's entry is absent when a creator already removed it, so the game should
            // exist or appear soon.
            if (myEntry == null) {
                waitForMyGameOrFallback();
                return;
            }
            List<QueueEntry> matched = new ArrayList<>();
            for (QueueEntry e : entries) {
                matched.add(e);
                if (matched.size() >= targetPlayers) break;
            }
            boolean iAmInMatched = false;
            for (QueueEntry e : matched) if (e.uid != null && e.uid.equals(myUid)) { iAmInMatched = true; break; }
            if (!iAmInMatched) {
                waitForMyGameOrFallback();
                return;
            }
            // The earliest matched entry's owner is the only client that writes the game; every
            // other matched client polls for it.
            String creatorUid = matched.get(0).uid;
            if (creatorUid.equals(myUid)) {
                // The creator removes all matched entries so later arrivals cannot match them
                // again.
                for (QueueEntry e : matched) {
                    if (e.key != null) queueRef.child(e.key).removeValue();
                }
                List<Player> players = new ArrayList<>();
                for (QueueEntry e : matched) {
                    // Names start as "Player" and are replaced once fetchUserProfilesThenCreate
                    // reads each profile.
                    Player p = new Player(e.uid, "Player", "", false);
                    players.add(p);
                }
                // Seats left empty are filled with bots, for example 2 humans with targetPlayers 4
                // give 2 bots.
                int missing = targetPlayers - players.size();
                if (missing > 0) players.addAll(BotFactory.makeBots(missing));
                fetchUserProfilesThenCreate(players);
            } else {
                waitForMyGameOrFallback();
            }
        });
    }

    /**
     * Loads name / photo for each human, then writes the shared game node.
     */
    private void fetchUserProfilesThenCreate(List<Player> players) {
        // pending lives in a one-element array so the callbacks can decrement it. It counts the
        // humans, and the game node is written once the last profile lookup returns. A failed
        // lookup still decrements, keeping the placeholder name. With no humans the node is
        // written at once.
        int[] pending = {0};
        for (Player p : players) if (!p.isBot) pending[0]++;
        if (pending[0] == 0) {
            createGameNode(players);
            return;
        }
        for (Player p : players) {
            if (p.isBot) continue;
            FirebaseHelper.user(p.uid).get().addOnCompleteListener(t -> {
                if (t.isSuccessful() && t.getResult() != null && t.getResult().exists()) {
                    String n = t.getResult().child("name").getValue(String.class);
                    String ph = t.getResult().child("photoUrl").getValue(String.class);
                    if (n != null && !n.isEmpty()) p.name = n;
                    if (ph != null) p.photoUrl = ph;
                }
                pending[0]--;
                if (pending[0] <= 0) createGameNode(players);
            });
        }
    }

    /** Polls recent active games for one of this contest that includes this user; falls back to an all-bot game after repeated misses. */
    private void waitForMyGameOrFallback() {
        // Only games created within the last 60 s count; the cutoff is fixed when polling starts
        // and is compared with the server-side createdAt.
        long sinceTs = System.currentTimeMillis() - 60_000L;
        handler.postDelayed(new Runnable() {
            // attempts lives inside the runnable, which reposts itself, so the count survives
            // across polls.
            int attempts = 0;
            @Override public void run() {
                if (isFinishing()) return;
                attempts++;
                // Only the 40 most recent game keys are scanned on each poll.
                FirebaseHelper.activeGames().limitToLast(40).get().addOnCompleteListener(t -> {
                    if (isFinishing()) return;
                    String foundGameId = null;
                    long bestTs = 0L;
                    if (t.isSuccessful() && t.getResult() != null) {
                        for (DataSnapshot ds : t.getResult().getChildren()) {
                            String c = ds.child("contestId").getValue(String.class);
                            if (c == null || !c.equals(contestId)) continue;
                            Long created = ds.child("createdAt").getValue(Long.class);
                            if (created == null || created < sinceTs) continue;
                            // Skip finished games.
                            String status = ds.child("status").getValue(String.class);
                            if (status != null && "FINISHED".equals(status)) continue;
                            boolean meIn = false;
                            for (DataSnapshot p : ds.child("players").getChildren()) {
                                String uid = p.child("uid").getValue(String.class);
                                if (uid != null && uid.equals(FirebaseHelper.uid())) { meIn = true; break; }
                            }
                            if (!meIn) continue;
                            // When several games list this player, the newest createdAt wins.
                            if (created > bestTs) {
                                bestTs = created;
                                foundGameId = ds.getKey();
                            }
                        }
                    }
                    if (foundGameId != null) {
                        // The queue entry is removed before leaving so no creator can match this
                        // player again.
                        if (myQueueKey != null && queueRef != null) queueRef.child(myQueueKey).removeValue();
                        goToMatchFound(foundGameId);
                        return;
                    }
                    // Retry up to 24 times, then fall back to a bot game.
                    if (attempts < 24) handler.postDelayed(this, 500);
                    else {
                        // After the last miss the entry is removed and the player plays bots
                        // alone. Giving up takes about 0.3 s plus 24 polls of 0.5 s each, around
                        // 12 s plus fetch time.
                        if (myQueueKey != null && queueRef != null) queueRef.child(myQueueKey).removeValue();
                        startAllBotGame();
                    }
                });
            }
        }, 300);
    }

    private void startAllBotGame() {
        List<Player> players = new ArrayList<>();
        // "ME" stands in for the uid when no user is signed in.
        Player me = new Player(FirebaseHelper.uid() == null ? "ME" : FirebaseHelper.uid(), "You", "", false);
        players.add(me);
        // Math.max keeps the bot count at zero or more when targetPlayers is below 1.
        players.addAll(BotFactory.makeBots(Math.max(0, targetPlayers - 1)));
        if (FirebaseHelper.uid() != null) {
            // The profile only improves the name and photo; the game is created whether or not the
            // read succeeds.
            FirebaseHelper.currentUser().get().addOnCompleteListener(t -> {
                if (t.isSuccessful() && t.getResult() != null) {
                    String n = t.getResult().child("name").getValue(String.class);
                    String ph = t.getResult().child("photoUrl").getValue(String.class);
                    me.photoUrl = ph == null ? "" : ph;
                    if (n != null && !n.isEmpty()) me.name = n;
                }
                createGameNode(players);
            });
        } else {
            createGameNode(players);
        }
    }

    private void createGameNode(List<Player> players) {
        // The push key becomes the game id that other players poll for.
        DatabaseReference gameRef = FirebaseHelper.activeGames().push();
        String gameId = gameRef.getKey();
        int humans = 0;
        for (Player p : players) if (!p.isBot) humans++;

        Map<String, Object> g = new HashMap<>();
        g.put("matchType", matchType);
        g.put("contestId", contestId);
        g.put("entryFee", entryFee);
        g.put("prize", prize);
        // The target is written under both "target" and "targetScore" with the same value.
        g.put("target", targetScore);
        g.put("targetScore", targetScore);
        g.put("playMode", playMode);
        Map<String, Object> initialTurnScore = new HashMap<>();
        initialTurnScore.put("idx", -1);
        initialTurnScore.put("score", 0);
        g.put("turnScore", initialTurnScore);
        g.put("freePlay", freePlay);
        // The server timestamp here is what waitForMyGameOrFallback compares against its 60 s
        // window.
        g.put("createdAt", ServerValue.TIMESTAMP);
        g.put("gameCode", buildPublicGameCode(gameId));
        g.put("status", "STARTED");
        g.put("hasHumans", humans >= 1);
        // Players are written as a list, so seat indices 0..n-1 also key chancesLeft, eliminated
        // and leftGame.
        List<Map<String, Object>> ps = new ArrayList<>();
        for (Player p : players) {
            Map<String, Object> m = new HashMap<>();
            m.put("uid", p.uid); m.put("name", p.name == null ? "Player" : p.name);
            m.put("photoUrl", p.photoUrl == null ? "" : p.photoUrl);
            m.put("isBot", p.isBot);
            m.put("score", 0);
            ps.add(m);
        }
        g.put("players", ps);
        Map<String, Object> chances = new HashMap<>();
        Map<String, Object> elim = new HashMap<>();
        Map<String, Object> left = new HashMap<>();
        // Every seat starts with 3 chances, not eliminated and not left.
        for (int i = 0; i < players.size(); i++) { chances.put(String.valueOf(i), 3); elim.put(String.valueOf(i), false); left.put(String.valueOf(i), false); }
        g.put("chancesLeft", chances); g.put("eliminated", elim); g.put("leftGame", left);
        gameRef.setValue(g).addOnCompleteListener(t -> {
            // If the write fails, the player is told and cancelAndExit refunds any deducted fee.
            if (t.isSuccessful()) { goToMatchFound(gameId); return; }
            SoundHelper.errorToast(this, "Network error — try again");
            cancelAndExit();
        });
    }

    private void goToMatchFound(String gameId) {
        // Guards against a second navigation when the screen is already closing.
        if (isFinishing()) return;
        Intent i = new Intent(this, MatchFoundActivity.class);
        i.putExtra("match_type", matchType);
        i.putExtra("contest_id", contestId);
        i.putExtra("game_id", gameId);
        i.putExtra("entry_fee", entryFee);
        i.putExtra("prize", prize);
        i.putExtra("free_play", freePlay);
        i.putExtra("target_score", targetScore);
        i.putExtra("play_mode", playMode);
        startActivity(i); overridePendingTransition(R.anim.fade_in, R.anim.fade_out); finish();
    }

    private String buildPublicGameCode(String seed) {
        // The result is a six-digit code mixing the game key hash, the contest hash and the clock.
        // The XOR may be negative, so Math.abs of the remainder gives 0..899999 and adding 100000
        // gives 100000..999999; for example XOR 1234567 gives 334567 and then 434567.
        int a = seed == null ? 0 : Math.abs(seed.hashCode());
        int b = contestId == null ? 0 : Math.abs(contestId.hashCode());
        int c = (int) (System.currentTimeMillis() % 900000L);
        int n = Math.abs((a ^ b ^ c) % 900000) + 100000;
        return String.format(Locale.US, "%06d", n);
    }

    private void cancelAndExit() {
        // Removes this player's queue entry, stops all pending handler work, then refunds if the
        // fee was taken.
        if (myQueueKey != null && queueRef != null) queueRef.child(myQueueKey).removeValue();
        handler.removeCallbacksAndMessages(null);
        if (entryDeducted && entryFee > 0) {
            // The refund runs asynchronously; a REFUND record is added only if changeCoins reports
            // success.
            FirebaseHelper.changeCoins(entryFee, (ok, b) -> {
                if (ok) FirebaseHelper.addTransaction(new Transaction("REFUND", entryFee, "SUCCESS", "Cancelled match"));
            });
            // Cleared at once so a second cancel, such as back press after the button, cannot
            // refund twice.
            entryDeducted = false;
        }
        finish();
    }

    @Override protected void onDestroy() {
        // Detaches the queue listener and deletes this player's entry so a closed screen leaves
        // nothing in the queue.
        if (queueListener != null && queueRef != null) queueRef.removeEventListener(queueListener);
        if (myQueueKey != null && queueRef != null) queueRef.child(myQueueKey).removeValue();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public void onBackPressed() { cancelAndExit(); super.onBackPressed(); }

    /**
     * One same-contest queue child, kept only for sorting by join time and choosing the creator.
     */
    private static class QueueEntry {
        String uid;
        String key;
        long joinedAt;
    }
}
