package com.telrorix.king.activitiys;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.telrorix.king.models.MatchHistory;
import com.telrorix.king.models.Player;
import com.telrorix.king.models.Transaction;
import com.telrorix.king.utils.AppDialogs;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameForegroundService;
import com.telrorix.king.utils.LiveGameManager;
import com.telrorix.king.utils.LiveSyncEngine;
import com.telrorix.king.utils.SoundManager;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GameActivity extends AppCompatActivity implements LiveSyncEngine.Listener {

    private LiveSyncEngine engine;

    // ── Views ──
    private View btnRoll;
    private View cardRankingSheet;
    private View vRankingScrim;
    private TextView tvCoinsHeader;
    private DatabaseReference gameSocialRef;
    private DatabaseReference chatRef;
    private DatabaseReference giftRef;
    private Query chatQuery;
    private Query giftQuery;
    private ChildEventListener chatChildListener;
    private ChildEventListener giftChildListener;
    private final Set<String> seenChatKeys = new HashSet<>();
    private final Set<String> seenGiftKeys = new HashSet<>();
    private boolean chatBootstrapped = false;
    private boolean giftBootstrapped = false;
    private int unreadChatCount = 0;
    private int currentSocialSheet = SHEET_NONE;
    private DatabaseReference liveCoinsRef;
    private ValueEventListener liveCoinsListener;

    // ── State ──
    private final List<Player> players = new ArrayList<>();
    private int myPlayerIdx = -1;
    private boolean gameOver = false;
    private boolean historySaved = false;
    private boolean spectatorMode;
    private String gameId;
    private String matchType;
    private int entryFee;
    private int prize;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private void endGame(int winnerIdx) {
        if (gameOver) return;
        gameOver = true;
        cancelTurnTimer();
        hideAllTurnArrows();
        btnRoll.setEnabled(false);

        if (winnerIdx < 0 || winnerIdx >= players.size()) {
            // engine signal with a bad index — derive the winner from current scores
            winnerIdx = deriveWinnerFromScores();
        }
        if (winnerIdx < 0 || winnerIdx >= players.size()) {
            winnerIdx = 0;
        }

        final Player winner = players.get(winnerIdx);
        final boolean iWon = winnerIdx == myPlayerIdx
                && !(engine != null && (engine.hasLeft(myPlayerIdx) || engine.isEliminated(myPlayerIdx)));

        LiveGameManager.markEnded(this, iWon ? "WIN" : "LOSS");

        // Capture the ranking before stopping the foreground service.
        int[] rankingEarly = computeRankingWithWinner(winnerIdx);

        saveMatchOutcome(iWon, winner, iWon ? "WIN" : "LOSS", rankingEarly);
        GameForegroundService.stop(getApplicationContext());

        final boolean finalIWon = iWon;
        final Player finalWinner = winner;
        final int finalMyScore = myPlayerIdx >= 0 && myPlayerIdx < players.size()
                ? players.get(myPlayerIdx).score : 0;
        // Build leaderboard data for the result screen using the pre-captured ranking
        final String[] lbData = buildLeaderboardExtras(rankingEarly);
        final int myRank = findMyRank(rankingEarly);

        handler.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;
            LiveGameManager.clear(this);
            Intent i;
            if (finalIWon) {
                i = new Intent(this, ResultActivity.class);
                i.putExtra("won", true);
            } else {
                i = new Intent(this, LossActivity.class);
                i.putExtra("endReason", "LOSS");
            }
            i.putExtra("score", finalMyScore);
            i.putExtra("winnerName", finalWinner.name);
            i.putExtra("winnerPhoto", finalWinner.photoUrl == null ? "" : finalWinner.photoUrl);
            i.putExtra("prize", prize);
            i.putExtra("entry_fee", entryFee);
            i.putExtra("match_type", matchType);
            i.putExtra("target_score", targetScore);
            // Leaderboard extras
            i.putExtra("lb_names", lbData[0].split("\\|", -1));
            i.putExtra("lb_scores", lbData[1].split("\\|", -1));
            i.putExtra("lb_photos", lbData[2].split("\\|", -1));
            i.putExtra("lb_status", lbData[3].split("\\|", -1));
            i.putExtra("lb_isMe", lbData[4].split("\\|", -1));
            i.putExtra("myRank", myRank);
            startActivity(i);
            finish();
        }, 1200);
    }

    /**
     * Fallback winner resolution when no valid player index is given. Picks, in
     * order: the highest-scoring NON-eliminated/NON-left player who reached the
     * target score, then the highest-scoring NON-eliminated/NON-left player,
     * then the highest score overall. Returns -1 when the roster is empty.
     */
    private int deriveWinnerFromScores() {
        if (players.isEmpty()) return -1;
        int anyIdx = -1, anyScore = -1;
        int targetIdx = -1, targetScoreLocal = -1;
        int aliveIdx = -1, aliveScore = -1;
        for (int i = 0; i < players.size(); i++) {
            int sc = players.get(i).score;
            boolean gone = engine != null
                    && (engine.hasLeft(i) || engine.isEliminated(i));
            if (sc > anyScore) { anyScore = sc; anyIdx = i; }
            if (!gone && sc > aliveScore) { aliveScore = sc; aliveIdx = i; }
            if (!gone && sc >= targetScore && sc > targetScoreLocal) { targetScoreLocal = sc; targetIdx = i; }
        }
        if (targetIdx >= 0) return targetIdx;   // alive winner who actually hit the target
        if (aliveIdx >= 0) return aliveIdx;     // else the best alive player
        return anyIdx;                          // last resort: highest score full stop
    }

    /**
     * Ensures {@code winnerIdx} appears first in the ranking, keeping the order
     * of the other entries.
     */
    private int[] computeRankingWithWinner(int winnerIdx) {
        int[] ranking = computeRanking();
        if (ranking.length > 0 && ranking[0] != winnerIdx) {
            // Move the winner to the top
            List<Integer> fixed = new ArrayList<>();
            fixed.add(winnerIdx);
            for (int r : ranking) if (r != winnerIdx) fixed.add(r);
            for (int i = 0; i < fixed.size(); i++) ranking[i] = fixed.get(i);
        }
        return ranking;
    }

    // ── Firebase ──
    // Single-source match outcome: write ONE MatchHistory for all cases
    private void saveMatchOutcome(boolean won, Player winner, String endReason, int[] ranking) {
        if (historySaved) return;   // guard: prevent double-save
        historySaved = true;

        FirebaseHelper.incrementStat("totalMatches", 1L);

        if (won) {
            FirebaseHelper.onMatchWon((ok2, newLevel, levelUp) -> {});

            // 2 % GST is deducted from the win prize only; the deduction is shown
            // in the transaction note.
            int grossPrize = prize;
            int taxAmount  = (int) Math.round(grossPrize * 0.02);
            int netPrize   = Math.max(0, grossPrize - taxAmount);

            if (netPrize > 0) FirebaseHelper.changeCoins(netPrize, (ok, newBal) -> {});
            FirebaseHelper.addTransaction(new Transaction(
                    "WIN", netPrize, "SUCCESS",
                    matchType.toUpperCase() + " — prize ₹" + grossPrize
                            + " − GST 2% ₹" + taxAmount));
        } else {
            FirebaseHelper.addTransaction(new Transaction(
                    "LOSS", entryFee, "SUCCESS", matchType.toUpperCase()));
        }

        List<String> oppNames = new ArrayList<>();
        for (int i = 0; i < players.size(); i++) {
            if (i != myPlayerIdx) oppNames.add(players.get(i).name);
        }

        MatchHistory mh = new MatchHistory(
                won ? "WIN" : "LOSS",
                myPlayerIdx >= 0 && myPlayerIdx < players.size() ? players.get(myPlayerIdx).score : 0,
                won ? prize : 0L, entryFee, matchType, oppNames);
        mh.endReason   = endReason;
        mh.myRank      = findMyRank(ranking);
        mh.totalPlayers = players.size();
        FirebaseHelper.addMatchHistory(mh);

        // Recompute WinRate after increments settle
        handler.postDelayed(() -> {
            FirebaseHelper.currentUser().get().addOnCompleteListener(t -> {
                if (t.isSuccessful() && t.getResult() != null) {
                    Long tm = t.getResult().child("totalMatches").getValue(Long.class);
                    Long mw = t.getResult().child("matchesWon").getValue(Long.class);
                    if (tm != null && mw != null) FirebaseHelper.recomputeWinRate(tm, mw);
                }
            });
        }, 500);
    }

    private void confirmExit() {
        AppDialogs.showQuit(this, 0, () -> {
            if (!gameOver) {
                doQuit();
                routeToLossActivity("QUIT");
            } else finish();
        });
    }

    private void doQuit() {
        if (engine != null) engine.quitGame();
        // also ensure player node is cleaned up
        if (engine != null) engine.markAbsent();
    }

    private int targetScore = 100;

    // ── Ranking Sheet ─────────────────────────────────────────────────────────

    private void showRankingSheet(boolean show) {
        if (show && currentSocialSheet != SHEET_NONE) {
            showSocialSheet(SHEET_NONE);
        }
        if (cardRankingSheet == null || vRankingScrim == null) {
            // Layout hasn't inflated these views.
            return;
        }
        if (show) {
            // Raise elevation so the sheet paints OVER every other in-game card
            // (player cards, dice, etc.).
            vRankingScrim.setElevation(dpToPx(40));
            cardRankingSheet.setElevation(dpToPx(50));
            // Show scrim + sheet, then bring them to the very front so they
            // render above every other in-game card in the hierarchy.
            vRankingScrim.setVisibility(View.VISIBLE);
            cardRankingSheet.setVisibility(View.VISIBLE);
            cardRankingSheet.setTranslationY(60f);
            cardRankingSheet.setAlpha(0f);
            vRankingScrim.bringToFront();
            cardRankingSheet.bringToFront();
            if (cardRankingSheet.getParent() instanceof android.view.View) {
                ((android.view.View) cardRankingSheet.getParent()).invalidate();
            }
            cardRankingSheet.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(280)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            vRankingScrim.setAlpha(0f);
            vRankingScrim.animate().alpha(1f).setDuration(220).start();
        } else {
            cardRankingSheet.animate()
                    .alpha(0f)
                    .translationY(60f)
                    .setDuration(220)
                    .withEndAction(() -> cardRankingSheet.setVisibility(View.GONE))
                    .start();
            vRankingScrim.animate()
                    .alpha(0f)
                    .setDuration(180)
                    .withEndAction(() -> vRankingScrim.setVisibility(View.GONE))
                    .start();
        }
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    // ── Game Social ───────────────────────────────────────────────────────────

    private static final int SHEET_NONE = 0;
    private static final int SHEET_CHAT = 1;

    private final TextView[] slotChatBubble = new TextView[6];

    private void initGameSocial() {
        if (spectatorMode || gameId == null || gameId.isEmpty()) return;
        gameSocialRef = FirebaseHelper.activeGames().child(gameId);
        chatRef = gameSocialRef.child("chat");
        giftRef = gameSocialRef.child("giftEvents");
        gameSocialRef.get().addOnCompleteListener(t -> {
            if (t.isSuccessful() && t.getResult() != null && !isFinishing() && !isDestroyed()) {
                hydrateGameMetaFromSnapshot(t.getResult());
            }
        });
        observeCoinsLive();
        attachChatFeed();
        attachGiftFeed();
    }

    private void observeCoinsLive() {
        if (FirebaseHelper.uid() == null) return;
        liveCoinsRef = FirebaseHelper.currentUser().child("coins");
        if (liveCoinsListener != null) liveCoinsRef.removeEventListener(liveCoinsListener);
        liveCoinsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (tvCoinsHeader == null) return;
                Long coins = snapshot.getValue(Long.class);
                tvCoinsHeader.setText(String.valueOf(coins == null ? 0L : coins));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        liveCoinsRef.addValueEventListener(liveCoinsListener);
    }

    private void attachChatFeed() {
        if (chatRef == null) return;
        chatBootstrapped = false;
        chatQuery = chatRef.limitToLast(80);
        chatChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // Messages loaded before the initial fetch completes are not announced.
                consumeChatSnapshot(snapshot, chatBootstrapped);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        chatQuery.addChildEventListener(chatChildListener);
        chatQuery.get().addOnCompleteListener(t -> chatBootstrapped = true);
    }

    private void attachGiftFeed() {
        if (giftRef == null) return;
        giftBootstrapped = false;
        giftQuery = giftRef.limitToLast(40);
        giftChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // Gifts loaded before the initial fetch completes are not announced.
                consumeGiftSnapshot(snapshot, giftBootstrapped);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        giftQuery.addChildEventListener(giftChildListener);
        giftQuery.get().addOnCompleteListener(t -> giftBootstrapped = true);
    }

    private void cleanupGameSocial() {
        if (chatQuery != null && chatChildListener != null) chatQuery.removeEventListener(chatChildListener);
        if (giftQuery != null && giftChildListener != null) giftQuery.removeEventListener(giftChildListener);
        if (liveCoinsRef != null && liveCoinsListener != null) liveCoinsRef.removeEventListener(liveCoinsListener);
        handler.removeCallbacks(hideLiveBannerRunnable);
    }

    private void consumeChatSnapshot(DataSnapshot snapshot, boolean notify) {
        GameChatMessage msg = snapshot.getValue(GameChatMessage.class);
        if (msg == null) return;
        msg.id = snapshot.getKey();
        if (TextUtils.isEmpty(msg.id) || seenChatKeys.contains(msg.id)) return;
        if (TextUtils.isEmpty(msg.text) && !"gift".equals(msg.type)) return;
        seenChatKeys.add(msg.id);
        appendChatMessage(msg);

        boolean fromMe = FirebaseHelper.uid() != null && FirebaseHelper.uid().equals(msg.senderUid);
        boolean isGift = "gift".equals(msg.type);

        if (notify && !isGift) {
            int senderPlayerIdx = msg.senderIdx;
            if (senderPlayerIdx < 0 || senderPlayerIdx >= players.size()) {
                senderPlayerIdx = findPlayerIdxByUid(msg.senderUid);
            }
            if (senderPlayerIdx >= 0) showChatBubbleOverPlayer(senderPlayerIdx, msg.text);
        }
        if (notify && !fromMe && !isGift) {
            if (currentSocialSheet != SHEET_CHAT) {
                unreadChatCount++;
                updateChatActionLabel();
            }
            showLiveEventBanner(safeName(msg.senderName) + ": " + msg.text, false);
        }
        if (currentSocialSheet == SHEET_CHAT) {
            unreadChatCount = 0;
            updateChatActionLabel();
            scrollChatToBottom();
        }
    }

    private void showChatBubbleOverPlayer(int playerIdx, String text) {
        if (TextUtils.isEmpty(text)) return;
        int total = players.size();
        int slotId = slotForPlayer(total, playerIdx);
        if (slotId < 0 || slotId >= 6) return;
        TextView bubble = slotChatBubble[slotId];
        if (bubble == null) return;
        bubble.animate().cancel();
        bubble.setText(text.length() > 60 ? text.substring(0, 60) + "\u2026" : text);
        bubble.setVisibility(View.VISIBLE);
        bubble.setAlpha(0f);
        bubble.setScaleX(0.55f);
        bubble.setScaleY(0.55f);
        bubble.setTranslationY(dp(8));
        // Pop in, hold, then fade out upwards.
        bubble.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .translationY(0f)
                .setInterpolator(new OvershootInterpolator(1.6f))
                .setDuration(260)
                .withEndAction(() -> handler.postDelayed(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    bubble.animate()
                            .alpha(0f)
                            .translationY(-dp(10))
                            .setDuration(220)
                            .withEndAction(() -> bubble.setVisibility(View.INVISIBLE))
                            .start();
                }, 1700))
                .start();
    }

    private void consumeGiftSnapshot(DataSnapshot snapshot, boolean notify) {
        GiftEvent event = snapshot.getValue(GiftEvent.class);
        if (event == null) return;
        event.id = snapshot.getKey();
        if (TextUtils.isEmpty(event.id)) return;
        applyIncomingGiftCreditIfNeeded(event);
        if (seenGiftKeys.contains(event.id)) return;
        seenGiftKeys.add(event.id);
        if (!notify) return;
        animateGiftTransfer(event);
        showLiveEventBanner(safeName(event.senderName) + " sent " + event.giftEmoji + " "
                + safeName(event.giftLabel) + " to " + safeName(event.receiverName)
                + " \u2022 " + event.coinValue + " coins", true);
    }

    /**
     * Credits a gift addressed to the current user exactly once, recording a
     * receipt under giftReceipts/{game}/{eventId} inside the same transaction.
     */
    private void applyIncomingGiftCreditIfNeeded(GiftEvent event) {
        String myUid = FirebaseHelper.uid();
        if (event == null || TextUtils.isEmpty(myUid) || TextUtils.isEmpty(event.id)) return;
        if (event.coinValue <= 0) return;
        if (TextUtils.isEmpty(event.receiverUid) || !myUid.equals(event.receiverUid)) return;
        if (myUid.equals(event.senderUid)) return;

        boolean[] creditedNow = {false};
        boolean[] alreadyApplied = {false};
        String receiptScope = TextUtils.isEmpty(gameId) ? "global" : gameId;
        DatabaseReference reference = FirebaseHelper.currentUser();
        reference.runTransaction(new com.google.firebase.database.Transaction.Handler() {
            @Override
            public com.google.firebase.database.Transaction.Result doTransaction(MutableData currentData) {
                MutableData receiptsNode = currentData.child("giftReceipts").child(receiptScope).child(event.id);
                if (receiptsNode.getValue() != null) {
                    alreadyApplied[0] = true;
                    return com.google.firebase.database.Transaction.success(currentData);
                }
                MutableData coinsNode = currentData.child("coins");
                Long coins = coinsNode.getValue(Long.class);
                if (coins == null) coins = 0L;
                coinsNode.setValue(coins + event.coinValue);
                receiptsNode.child("fromUid").setValue(event.senderUid == null ? "" : event.senderUid);
                receiptsNode.child("fromName").setValue(safeName(event.senderName));
                receiptsNode.child("giftLabel").setValue(safeName(event.giftLabel));
                receiptsNode.child("coins").setValue(event.coinValue);
                receiptsNode.child("ts").setValue(System.currentTimeMillis());
                creditedNow[0] = true;
                return com.google.firebase.database.Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (!committed || error != null || alreadyApplied[0] || !creditedNow[0]) return;
                Long updatedCoins = currentData == null ? null : currentData.child("coins").getValue(Long.class);
                long newBalance = updatedCoins == null ? 0L : updatedCoins;
                if (tvCoinsHeader != null) tvCoinsHeader.setText(String.valueOf(newBalance));
                FirebaseHelper.addTransactionForUid(myUid,
                        new Transaction("GIFT_RECEIVED", event.coinValue, "SUCCESS",
                                "Received " + safeName(event.giftLabel) + " from " + safeName(event.senderName)));
                SoundManager.get(GameActivity.this).play("coin");
                showLiveEventBanner("You received " + event.giftEmoji + " " + safeName(event.giftLabel)
                        + " from " + safeName(event.senderName) + " \u2022 +" + event.coinValue + " coins", true);
            }
        });
    }

    public static class GameChatMessage {
        public String id;
        public String type;
        public String senderUid;
        public String senderName;
        public String senderPhoto;
        public String text;
        public String targetUid;
        public String targetName;
        public String giftLabel;
        public int coinValue;
        public int senderIdx = -1;
        public int receiverIdx = -1;
        public long createdAt;
    }

    public static class GiftEvent {
        public String id;
        public String senderUid;
        public String senderName;
        public String senderPhoto;
        public String receiverUid;
        public String receiverName;
        public String receiverPhoto;
        public String giftLabel;
        public String giftEmoji;
        public int coinValue;
        public int senderIdx = -1;
        public int receiverIdx = -1;
        public long createdAt;
    }
}
