/*
 * Shows three styled dialogs: quit-match with its coin penalty, contest-creation confirmation, and
 * a configurable two-button choice. Each public method first gets a dialog from baseDialog, which
 * inflates the layout without a title bar, sets a transparent, full-width window and keeps
 * back-press cancel on. The method then fills the text views, wires the buttons and shows the
 * dialog. Confirm buttons dismiss before running the caller's Runnable, so the dialog is already
 * closed when the callback runs. Closing a dialog without pressing a button runs no callback.
 */
package com.telrorix.king.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrorix.king.R;

/**
 * Centralised in-app dialogs used across activities.
 *
 * <p>Use {@link #showQuit}, {@link #showCreateContest} and
 * {@link #showChoice} from any {@link Context}.
 */
public final class AppDialogs {

    private AppDialogs() {}

    // ─────────────────────────────────────────────────────────────
    //  QUIT MATCH
    // ─────────────────────────────────────────────────────────────
    public static void showQuit(Context ctx, int penaltyCoins, Runnable onConfirm) {
        // Only the penalty text is null-checked; both buttons are used directly, so the layout
        // must contain them.
        Dialog d = baseDialog(ctx, R.layout.dialog_quit_match);
        TextView tvPenalty = d.findViewById(R.id.tvQuitPenalty);
        TextView btnCancel = d.findViewById(R.id.btnQuitCancel);
        TextView btnConfirm = d.findViewById(R.id.btnQuitConfirm);

        if (tvPenalty != null) {
            // A penalty of zero or less shows "None"; a penalty of 20 shows "- 20 coins".
            tvPenalty.setText(penaltyCoins > 0
                    ? ("- " + penaltyCoins + " coins") : "None");
        }

        // Both buttons play the same "cancel" sound. A sound failure is swallowed so that the
        // dialog still closes.
        btnCancel.setOnClickListener(v -> {
            try { SoundManager.get(ctx).play("cancel"); } catch (Throwable ignored) {}
            d.dismiss();
        });
        btnConfirm.setOnClickListener(v -> {
            try { SoundManager.get(ctx).play("cancel"); } catch (Throwable ignored) {}
            d.dismiss();
            // onConfirm is called without a null check, so callers must pass one; it runs only
            // after the dialog is dismissed.
            onConfirm.run();
        });
        d.show();
    }

    // ─────────────────────────────────────────────────────────────
    //  CREATE CONTEST CONFIRMATION
    // ─────────────────────────────────────────────────────────────
    public static void showCreateContest(Context ctx, boolean freePlay,
                                         String formatLabel, int entryFee,
                                         int prize, int invites,
                                         Runnable onConfirm) {
        Dialog d = baseDialog(ctx, R.layout.dialog_create_contest_confirm);
        TextView tvSub     = d.findViewById(R.id.tvCreateSubtitle);
        TextView tvMode    = d.findViewById(R.id.tvCreateMode);
        TextView tvFormat  = d.findViewById(R.id.tvCreateFormat);
        TextView tvEntry   = d.findViewById(R.id.tvCreateEntry);
        TextView tvPrize   = d.findViewById(R.id.tvCreatePrize);
        TextView tvInvites = d.findViewById(R.id.tvCreateInvites);
        View     rowEntry  = d.findViewById(R.id.rowCreateEntry);
        View     rowPrize  = d.findViewById(R.id.rowCreatePrize);
        TextView btnCancel = d.findViewById(R.id.btnCreateCancel);
        TextView btnOk     = d.findViewById(R.id.btnCreateConfirm);

        // The subtitle is one of four texts, chosen by freePlay and by whether any invites were
        // given.
        if (tvSub != null) {
            if (freePlay) {
                tvSub.setText(invites > 0
                        ? "FREE play — direct invites plus public join code enabled."
                        : "FREE public contest — share the code from waiting room.");
            } else {
                tvSub.setText(invites > 0
                        ? "Entry fee will be charged and public join code will also work."
                        : "Entry fee will be charged. Anyone with the code can join.");
            }
        }
        if (tvMode != null) tvMode.setText(freePlay ? "FREE" : "PAID");
        if (tvFormat != null) tvFormat.setText(formatLabel);
        // Zero invites reads "Public code only"; 3 invites reads "3 friend(s)".
        if (tvInvites != null) tvInvites.setText(invites == 0 ? "Public code only" : (invites + " friend(s)"));

        // Free contests hide the entry and prize rows, so entryFee and prize are not shown. Paid
        // contests show a fee of 50 as "50 Coins".
        if (freePlay) {
            if (rowEntry != null) rowEntry.setVisibility(View.GONE);
            if (rowPrize != null) rowPrize.setVisibility(View.GONE);
        } else {
            if (tvEntry != null) tvEntry.setText(entryFee + " Coins");
            if (tvPrize != null) tvPrize.setText(prize + " Coins");
        }

        // Cancel only dismisses; onConfirm is not run.
        btnCancel.setOnClickListener(v -> d.dismiss());
        btnOk.setOnClickListener(v -> {
            d.dismiss();
            onConfirm.run();
        });
        d.show();
    }

    // ─────────────────────────────────────────────────────────────
    //  GENERIC CHOICE (yes / no)
    // ─────────────────────────────────────────────────────────────
    public static void showChoice(Context ctx, ChoiceConfig cfg) {
        Dialog d = baseDialog(ctx, R.layout.dialog_simple_choice);
        TextView tvTitle   = d.findViewById(R.id.tvChoiceTitle);
        TextView tvMsg     = d.findViewById(R.id.tvChoiceMessage);
        TextView btnNeg    = d.findViewById(R.id.btnChoiceNeg);
        TextView btnPos    = d.findViewById(R.id.btnChoicePos);
        ImageView ivIcon   = d.findViewById(R.id.ivChoiceIcon);

        // Title, message and both buttons are set without null checks, so the layout must contain
        // them; only the icon is optional.
        tvTitle.setText(cfg.title);
        tvMsg.setText(cfg.message);
        btnPos.setText(cfg.positiveLabel);
        btnNeg.setText(cfg.negativeLabel);
        if (ivIcon != null) {
            ivIcon.setImageResource(cfg.iconRes);
            // The tint is applied as a color filter over the icon image.
            ivIcon.setColorFilter(cfg.iconTint);
        }
        // danger changes only the positive button background; the negative button text is white in
        // both branches.
        if (cfg.danger) {
            btnPos.setBackgroundResource(R.drawable.bg_btn_quit_red);
            btnNeg.setTextColor(Color.WHITE);
        } else {
            btnPos.setBackgroundResource(R.drawable.bg_btn_roll_dice);
            btnNeg.setTextColor(Color.WHITE);
        }

        // Each button dismisses first, then runs its callback; a null callback is skipped.
        btnNeg.setOnClickListener(v -> {
            d.dismiss();
            if (cfg.onNegative != null) cfg.onNegative.run();
        });
        btnPos.setOnClickListener(v -> {
            d.dismiss();
            if (cfg.onPositive != null) cfg.onPositive.run();
        });
        d.show();
    }

    /**
     * Mutable settings for showChoice. The defaults give a "Confirm" title, OK and Cancel labels,
     * the dice icon and the non-danger style, so callers change only the fields they need.
     */
    public static class ChoiceConfig {
        public String title = "Confirm";
        public String message = "";
        public String positiveLabel = "OK";
        public String negativeLabel = "Cancel";
        public int iconRes = R.drawable.ic_dice;
        public int iconTint = 0xFFFFD166;
        public boolean danger = false;
        public Runnable onPositive = null;
        public Runnable onNegative = null;
    }

    // ─────────────────────────────────────────────────────────────
    //  helpers
    // ─────────────────────────────────────────────────────────────
    private static Dialog baseDialog(Context ctx, int layoutRes) {
        // Shared setup for every dialog here; callers still fill in the views and call show.
        Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflating with a null parent ignores the root's own layout size, so the window width is
        // set below instead.
        View v = LayoutInflater.from(ctx).inflate(layoutRes, null, false);
        d.setContentView(v);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window lets the layout's own background show without the default
            // dialog frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog fills the screen width, and its height wraps the content.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.setCancelable(true);
        return d;
    }
}
