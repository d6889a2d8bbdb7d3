/*
 * Decides whether to show a dialog about the player's previous match, using the flags that
 * LiveGameManager has saved. An active-match flag triggers a single read of that game under
 * FirebaseHelper.activeGames(). Depending on the game's status and this player's slot, the flag is
 * either turned into an ended result or the Rejoin/Cancel dialog appears. Both dialogs inflate the
 * same layout and only switch which buttons and rows are visible. The caller's onDismissed runs
 * when the flow ends, whether through a button, a missing game id or a failed lookup.
 */
package com.telrorix.king.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrorix.king.R;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.models.MatchHistory;
import com.telrorix.king.models.Transaction;
import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * Reconnect / match-status dialog.
 *
 * Behaviour:
 *   • If the saved active-match flag is set, fetch the live game from
 *     Firebase to confirm it still exists.
 *     - If it is still in progress and the player can play → "Rejoin / Cancel" dialog.
 *     - If it has FINISHED, is gone, or the player can no longer play →
 *       "Match Ended" dialog with the outcome and an OK button.
 *     - On Cancel from the rejoin dialog the match is quit in Firebase and
 *       recorded as a loss with endReason="QUIT".
 *   • If a previous match was flagged as ended, the "Match Ended" dialog is shown.
 */
public class ReconnectDialog {

    public interface Callback { void onDismissed(); }

    /** Returns true if a dialog was shown. */
    public static boolean showIfNeeded(Context ctx, Callback cb) {
        if (LiveGameManager.hasActiveMatch(ctx)) {
            verifyAndShowActive(ctx, cb);
            return true;
        }
        if (LiveGameManager.hasEndedMatch(ctx)) {
            showEnded(ctx, cb);
            return true;
        }
        return false;
    }

    private static String prettyType(String t) {
        // null and any value other than the three listed codes are shown as "1 VS 1".
        if (t == null) return "1 VS 1";
        switch (t) {
            case "1v2": return "1 VS 2";
            case "1v3": return "1 VS 3";
            case "1v4": return "1 VS 4";
            default:    return "1 VS 1";
        }
    }

    /* ── verify live state then show the right dialog ─────────────────────── */

    private static void verifyAndShowActive(Context ctx, Callback cb) {
        String gameId  = LiveGameManager.getGameId(ctx);
        int    playerIdx = LiveGameManager.getPlayerIdx(ctx);

        // Without a game id there is nothing to look up, so all saved flags are cleared and the
        // flow ends without a dialog.
        if (gameId == null || gameId.isEmpty()) {
            LiveGameManager.clear(ctx);
            if (cb != null) cb.onDismissed();
            return;
        }

        // A single get() read rather than a listener. Its completion listener runs on the main
        // thread, so the dialogs can be shown directly.
        FirebaseHelper.activeGames().child(gameId).get().addOnCompleteListener(t -> {
            if (!t.isSuccessful()) {
                // Lookup failed (e.g. offline) → keep the flag so it is checked again later.
                if (cb != null) cb.onDismissed();
                return;
            }
            if (t.getResult() == null || !t.getResult().exists()) {
                // Game missing from Firebase → flag as ENDED.
                LiveGameManager.markEnded(ctx, "ENDED");
                showEnded(ctx, cb);
                return;
            }
            DataSnapshot snap = t.getResult();
            String status = snap.child("status").getValue(String.class);
            // Per-player fields are keyed by this player's index as a string. For example,
            // playerIdx 2 reads chancesLeft/2. A missing value counts as still able to play.
            Long chances = snap.child("chancesLeft").child(String.valueOf(playerIdx)).getValue(Long.class);
            Boolean elim = snap.child("eliminated").child(String.valueOf(playerIdx)).getValue(Boolean.class);
            Boolean left = snap.child("leftGame").child(String.valueOf(playerIdx)).getValue(Boolean.class);

            // FINISHED is checked before the player's own flags, so a finished game is reported as
            // WIN or LOSS by winnerUid even if this player was also eliminated.
            boolean finished = "FINISHED".equals(status);
            boolean cantPlay = (elim != null && elim) || (left != null && left) ||
                               (chances != null && chances <= 0);

            if (finished) {
                // The match finished while the user was away; show the outcome.
                String wUid = snap.child("winnerUid").getValue(String.class);
                // Counts as a win only when winnerUid equals the signed-in uid. A missing
                // winnerUid is recorded as LOSS.
                boolean win = wUid != null && wUid.equals(FirebaseHelper.uid());
                LiveGameManager.markEnded(ctx, win ? "WIN" : "LOSS");
                showEnded(ctx, cb);
                return;
            }
            if (cantPlay) {
                // Match still exists but this player is eliminated, has left or has no chances left
                // — show as a loss.
                LiveGameManager.markEnded(ctx, "LOSS");
                showEnded(ctx, cb);
                return;
            }
            // Only a game that is not finished, where this player still has chances and has
            // neither left nor been eliminated, reaches the rejoin dialog.
            showActive(ctx, cb);
        });
    }

    /* ── active-match dialog (Rejoin / Cancel) ────────────────────────────── */

    private static void showActive(Context ctx, Callback cb) {
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View   root = View.inflate(ctx, R.layout.dialog_reconnect, null);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            dialog.getWindow().setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The dialog cannot be cancelled, so it only closes through a button, whose listeners
        // clear the flags and call onDismissed.
        dialog.setCancelable(false);

        TextView tvTitle  = root.findViewById(R.id.tvReconnectTitle);
        TextView tvMsg    = root.findViewById(R.id.tvReconnectMessage);
        TextView tvType   = root.findViewById(R.id.tvReconnectType);
        TextView tvPrize  = root.findViewById(R.id.tvReconnectPrize);
        LinearLayout llFee = root.findViewById(R.id.llReconnectFee);
        TextView btnRejoin = root.findViewById(R.id.btnReconnectRejoin);
        TextView btnCancel = root.findViewById(R.id.btnReconnectCancel);
        TextView btnOk     = root.findViewById(R.id.btnReconnectOk);

        tvTitle.setText("Match In Progress");
        tvMsg.setText("Your previous match is still active. Would you like to rejoin it now?");
        tvType.setText(prettyType(LiveGameManager.getMatchType(ctx)));

        boolean fp = LiveGameManager.isFreePlay(ctx);
        // Shows "Free Play" when the match is flagged free or its prize is 0. For example, a prize
        // of 90 shows "90 Coins".
        if (fp || LiveGameManager.getPrize(ctx) == 0) {
            tvPrize.setText("Free Play");
        } else {
            tvPrize.setText(LiveGameManager.getPrize(ctx) + " Coins");
        }
        if (llFee != null) llFee.setVisibility(View.VISIBLE);

        btnRejoin.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
        btnOk.setVisibility(View.GONE);

        btnRejoin.setOnClickListener(v -> {
            SoundManager.get(ctx).play("click");
            // All values are read before LiveGameManager.clear runs and are then passed to
            // GameActivity as intent extras.
            String type = LiveGameManager.getMatchType(ctx);
            String gid  = LiveGameManager.getGameId(ctx);
            int    fee  = LiveGameManager.getEntryFee(ctx);
            int    prize= LiveGameManager.getPrize(ctx);
            boolean freePlay = LiveGameManager.isFreePlay(ctx);
            LiveGameManager.clear(ctx);
            Intent i = new Intent(ctx, GameActivity.class);
            i.putExtra("game_id",    gid);
            i.putExtra("match_type", type);
            i.putExtra("entry_fee",  fee);
            i.putExtra("prize",      prize);
            i.putExtra("free_play",  freePlay);
            ctx.startActivity(i);
            dialog.dismiss();
            if (cb != null) cb.onDismissed();
        });

        btnCancel.setOnClickListener(v -> {
            SoundManager.get(ctx).play("cancel");
            // Quit the match in Firebase, count as loss, write proper history.
            quitMissingMatch(ctx,
                    LiveGameManager.getGameId(ctx),
                    LiveGameManager.getPlayerIdx(ctx),
                    LiveGameManager.getMatchType(ctx),
                    LiveGameManager.getEntryFee(ctx));
            LiveGameManager.clear(ctx);
            dialog.dismiss();
            if (cb != null) cb.onDismissed();
        });

        dialog.show();
    }

    /* ── quit-on-cancel logic ─────────────────────────────────────────────── */

    private static void quitMissingMatch(Context ctx, String gid, int myIdx, String type, int fee) {
        // With no game id, nothing is written and no loss is recorded.
        if (gid == null || gid.isEmpty()) return;

        // Mark quit on Firebase
        FirebaseHelper.activeGames().child(gid).child("leftGame").child(String.valueOf(myIdx)).setValue(true);
        FirebaseHelper.activeGames().child(gid).child("eliminated").child(String.valueOf(myIdx)).setValue(true);
        FirebaseHelper.activeGames().child(gid).child("chancesLeft").child(String.valueOf(myIdx)).setValue(0);

        // Record the loss + history
        FirebaseHelper.incrementStat("totalMatches", 1L);
        FirebaseHelper.addTransaction(new Transaction("LOSS", fee, "SUCCESS",
                "Quit " + (type == null ? "" : type.toUpperCase())));
        List<String> opp = new ArrayList<>();
        MatchHistory mh = new MatchHistory("LOSS", 0, 0L, fee, type, opp);
        mh.endReason = "QUIT";
        FirebaseHelper.addMatchHistory(mh);
    }

    private static void onQuitMissingMatchResult(boolean recorded, long updated) {}

    /* ── ended-match dialog ───────────────────────────────────────────────── */

    private static void showEnded(Context ctx, Callback cb) {
        // Uses the same reconnect layout with only OK visible and the fee row hidden. The prize
        // view is not set here.
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View   root = View.inflate(ctx, R.layout.dialog_reconnect, null);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            dialog.getWindow().setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCancelable(false);

        TextView tvTitle  = root.findViewById(R.id.tvReconnectTitle);
        TextView tvMsg    = root.findViewById(R.id.tvReconnectMessage);
        TextView tvType   = root.findViewById(R.id.tvReconnectType);
        LinearLayout llFee = root.findViewById(R.id.llReconnectFee);
        TextView btnRejoin = root.findViewById(R.id.btnReconnectRejoin);
        TextView btnCancel = root.findViewById(R.id.btnReconnectCancel);
        TextView btnOk     = root.findViewById(R.id.btnReconnectOk);

        tvTitle.setText("Last Match Ended");

        String endReason = LiveGameManager.getEndReason(ctx);
        String msg;
        // Matching ignores case. WIN gets the victory text, QUIT the abandoned text, and any other
        // value, such as LOSS or ENDED, the generic text.
        if ("WIN".equalsIgnoreCase(endReason)) {
            msg = "Your previous match ended while you were away — you won! 🏆";
        } else if ("QUIT".equalsIgnoreCase(endReason)) {
            msg = "Your previous match was abandoned and counted as a loss.";
        } else {
            msg = "Your previous match has ended. You can start a new one anytime.";
        }
        tvMsg.setText(msg);

        tvType.setText(prettyType(LiveGameManager.getMatchType(ctx)));
        if (llFee != null) llFee.setVisibility(View.GONE);

        btnRejoin.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        btnOk.setVisibility(View.VISIBLE);

        btnOk.setOnClickListener(v -> {
            SoundManager.get(ctx).play("click");
            // Saved match flags are cleared here, on OK, and the caller's onDismissed runs
            // afterwards.
            LiveGameManager.clear(ctx);
            dialog.dismiss();
            if (cb != null) cb.onDismissed();
        });

        dialog.show();
    }
}
