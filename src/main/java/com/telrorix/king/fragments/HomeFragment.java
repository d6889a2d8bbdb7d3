/*
 * Runs the app's home screen. It shows the signed-in user's name, coins, avatar and level progress
 * from a live database listener, and rotates a ticker fed by a public feed query, falling back to
 * a built-in list when the feed is empty. A draggable reward button opens a daily-bonus dialog; a
 * one-second timer keeps its countdown and the open dialog current until the claim callback
 * updates the streak state they share. onViewCreated starts the listeners, runnables, looping
 * animations and flag subscription, and onDestroyView stops all of them. Contest cards and the
 * coins chip launch other activities.
 */
package com.telrorix.king.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telrorix.king.R;
import com.telrorix.king.activitiys.AddCoinsActivity;
import com.telrorix.king.activitiys.ContestsActivity;
import com.telrorix.king.utils.AppRuntimeFlags;
import com.telrorix.king.utils.AvatarUtils;
import com.telrorix.king.utils.Constants;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.WatchAndEarnSection;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Fragment that also listens for runtime flag changes; it subscribes in onViewCreated and
 * unsubscribes in onDestroyView, so callbacks only arrive while the view exists.
 */
public class HomeFragment extends Fragment implements AppRuntimeFlags.FlagListener {

    private TextView tvName, tvLevel, tvCoins;
    private ImageView ivAvatar;
    private ProgressBar pbLevel;

    private TextView tvTickerPrimary, tvTickerSecondary, tvFabTimer;
    private ImageView ivRewardIcon;
    private View rewardFab, rewardHalo, dotLiveTicker;

    private View cardHomeTicker;
    private View coinsChip;
    private FrameLayout slotWatchEarnHost;
    private FrameLayout rewardFabHolder;
    private FrameLayout rewardFabContainer;
    private ViewGroup contestsHostParent;
    private WatchAndEarnSection watchAndEarn;

    // Drag state for the reward FAB
    private float fabDownRawX, fabDownRawY;
    private float fabStartTransX, fabStartTransY;
    private boolean fabDragging = false;
    /**
     * Starting fallback for the drag threshold in pixels; onViewCreated replaces it with the
     * device's scaled touch slop before any touch can arrive.
     */
    private int fabTouchSlop = 12;

    private ValueEventListener userListener;
    /**
     * Kept so onDestroyView removes the listener from the same query it was added to; stays null
     * when no user is signed in.
     */
    private Query userRef;
    private Query tickerQuery;
    private ValueEventListener tickerListener;
    private Dialog dailyBonusDialog;

    /**
     * Main-thread handler that owns the timer and ticker loops; onDestroyView clears every
     * callback on it at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Written by the feed listener and read by the ticker runnable, both on the main thread, so no
     * locking is needed; tickerIndex points into this list and is reset whenever the list is
     * replaced.
     */
    private final List<TickerItem> tickerItems = new ArrayList<>();
    private int tickerIndex = 0;

    private static final long TICKER_INTERVAL_MS = 3600L;

    /**
     * Mirrors the database's daily-bonus node; nextEligibleAt of 0 (missing value) is treated as
     * "claim open now" by isDailyBonusEligible.
     */
    private long dailyStreakCount = 0L;
    private long dailyNextEligibleAt = 0L;
    /**
     * Guards against stacking signup dialogs when the user listener fires again before the first
     * dialog is dismissed.
     */
    private boolean signupPopupShowing = false;

    /**
     * Refreshes the reward button countdown and, when the daily dialog is open, its whole contents
     * once a second; it reposts itself and stops only when onDestroyView clears the handler or the
     * fragment is detached.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override public void run() {
            if (!isAdded()) return;
            renderDailyBonusState();
            if (dailyBonusDialog != null && dailyBonusDialog.isShowing()) {
                updateDailyBonusDialog(dailyBonusDialog);
            }
            ui.postDelayed(this, 1000L);
        }
    };

    private final Runnable tickerRunnable = new Runnable() {
        @Override public void run() {
            if (!isAdded()) return;
            // If the list was emptied, it is refilled with the built-in items so the rotation
            // never stalls on an empty list.
            if (tickerItems.isEmpty()) {
                tickerItems.clear();
                tickerItems.addAll(buildFallbackTickerItems());
            }
            if (!tickerItems.isEmpty()) {
                // Advances with wrap-around: with 8 items and index 7, the next index is (7 + 1) %
                // 8 = 0.
                tickerIndex = (tickerIndex + 1) % tickerItems.size();
                bindTicker(tickerItems.get(tickerIndex), true);
            }
            ui.postDelayed(this, TICKER_INTERVAL_MS);
        }
    };

    /**
     * Animates the level ProgressBar smoothly between two percentages and
     * shifts its color along a gradient ramp (purple at 0% -> amber at
     * 100%). Uses ObjectAnimator for bar progress + a ValueAnimator that
     * tints the layer-list progress drawable on ARGB evaluation.
     */
    private void animateLevelProgress(final ProgressBar bar, int from, int to) {
        // Progress and colour animate together over the same 900 ms so the tint tracks the bar.
        if (bar == null) return;
        ObjectAnimator progAnim = ObjectAnimator.ofInt(bar, "progress", from, to);
        progAnim.setDuration(900);
        progAnim.setInterpolator(new DecelerateInterpolator(1.6f));
        progAnim.start();

        // Color ramp tied to the target percentage
        final int[] ramp = new int[] { 0xFF8B2FFF, 0xFF3D7BFF, 0xFF00C853, 0xFFFFB300 };
        // Inputs are clamped to 0..100 before mapping to 0..1, so a value like 120 picks the last
        // ramp colour.
        final int from01 = pickRampColor(ramp, Math.max(0, Math.min(100, from)) / 100f);
        final int to01 = pickRampColor(ramp, Math.max(0, Math.min(100, to)) / 100f);
        // ArgbEvaluator blends each channel, so the tint passes smoothly between the two ramp
        // colours rather than jumping.
        final ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), from01, to01);
        colorAnim.setDuration(900);
        colorAnim.setInterpolator(new DecelerateInterpolator(1.4f));
        colorAnim.addUpdateListener(a -> {
            int c = (int) a.getAnimatedValue();
            Drawable d = bar.getProgressDrawable();
            // For a layer-list drawable only the progress layer is tinted, leaving the track
            // background untouched; any other drawable is tinted whole.
            if (d instanceof LayerDrawable) {
                Drawable p = ((LayerDrawable) d).findDrawableByLayerId(android.R.id.progress);
                if (p != null) {
                    // mutate gives this drawable its own state so the tint does not leak to other
                    // bars sharing the same resource.
                    p.mutate().setColorFilter(new PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN));
                }
            } else if (d != null) {
                d.mutate().setColorFilter(new PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN));
            }
            bar.invalidate();
        });
        colorAnim.start();

        // A brief "flash" scale bump so progress feels alive whenever it
        // increases (wins just added). Skipped when progress does not increase.
        if (to > from) {
            bar.animate().scaleY(1.18f).setDuration(180).withEndAction(() ->
                    bar.animate().scaleY(1f).setDuration(220).start()).start();
        }
    }

    /** Maps 0.0..1.0 progress to a color from a small gradient ramp (purple -> blue -> green -> amber). */
    private int pickRampColor(int[] ramp, float t) {
        // Empty or missing ramp falls back to the first purple colour rather than failing.
        if (ramp == null || ramp.length == 0) return 0xFF8B2FFF;
        if (ramp.length == 1 || t <= 0f) return ramp[0];
        if (t >= 1f) return ramp[ramp.length - 1];
        // Example with 4 colours and t = 0.5: scaled = 1.5, idx = 1, frac = 0.5, giving the
        // halfway blend of ramp[1] and ramp[2]; t of 1 is handled above so idx + 1 never runs past
        // the end.
        float scaled = t * (ramp.length - 1);
        int idx = (int) Math.floor(scaled);
        float frac = scaled - idx;
        return (Integer) new ArgbEvaluator().evaluate(frac, ramp[idx], ramp[idx + 1]);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        // Every lookup may return null for a layout lacking that id, so later code checks each
        // view before using it.
        tvName = v.findViewById(R.id.tvHiName);
        tvLevel = v.findViewById(R.id.tvLevel);
        tvCoins = v.findViewById(R.id.tvCoins);
        ivAvatar = v.findViewById(R.id.ivProfileAvatar);
        pbLevel = v.findViewById(R.id.pbLevel);
        tvTickerPrimary = v.findViewById(R.id.tvTickerPrimary);
        tvTickerSecondary = v.findViewById(R.id.tvTickerSecondary);
        tvFabTimer = v.findViewById(R.id.tvRewardFabTimer);
        ivRewardIcon = v.findViewById(R.id.ivRewardFabIcon);

        rewardFab = v.findViewById(R.id.rewardFab);
        rewardHalo = v.findViewById(R.id.rewardHalo);
        rewardFabHolder = v.findViewById(R.id.rewardFabHolder);
        rewardFabContainer = v.findViewById(R.id.rewardFabContainer);
        dotLiveTicker = v.findViewById(R.id.dotLiveTicker);
        // Converts the platform's drag threshold to this screen's pixel density, replacing the
        // fallback value.
        fabTouchSlop = ViewConfiguration.get(requireContext()).getScaledTouchSlop();

        coinsChip = v.findViewById(R.id.chipHomeCoins);
        if (coinsChip != null) coinsChip.setOnClickListener(x -> openAddCoins());

        cardHomeTicker = v.findViewById(R.id.cardHomeTicker);
        slotWatchEarnHost = v.findViewById(R.id.slotWatchEarnHost);

        View c50v = v.findViewById(R.id.cardTarget50);
        View c100v = v.findViewById(R.id.cardTarget100);
        View r50v = v.findViewById(R.id.cardRollBank50);
        View r100v = v.findViewById(R.id.cardRollBank100);
        // Each card opens the contest list pre-filtered to 1v1 with a target score of 50 or 100
        // and a classic or holdroll play mode.
        if (c50v != null) c50v.setOnClickListener(x -> openContestsMode("1v1", 50, "classic"));
        if (c100v != null) c100v.setOnClickListener(x -> openContestsMode("1v1", 100, "classic"));
        if (r50v != null) r50v.setOnClickListener(x -> openContestsMode("1v1", 50, "holdroll"));
        if (r100v != null) r100v.setOnClickListener(x -> openContestsMode("1v1", 100, "holdroll"));

        // The contests host is the grandparent of the 50-target card, i.e. the container holding
        // the card row.
        if (c50v != null && c50v.getParent() instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) c50v.getParent();
            if (row.getParent() instanceof ViewGroup) {
                contestsHostParent = (ViewGroup) row.getParent();
            }
        }

        // The watch-and-earn section prefers its dedicated slot and otherwise mounts into the
        // contests host; with neither view present it stays null and flag updates skip it.
        if (slotWatchEarnHost != null) {
            watchAndEarn = new WatchAndEarnSection(requireActivity(), slotWatchEarnHost);
        } else if (contestsHostParent != null) {
            watchAndEarn = new WatchAndEarnSection(requireActivity(), contestsHostParent);
        }

        setupDraggableFab();

        // Seeds the ticker with built-in items so text appears before the feed query answers.
        tickerItems.clear();
        tickerItems.addAll(buildFallbackTickerItems());
        if (!tickerItems.isEmpty()) bindTicker(tickerItems.get(0), false);

        // Listeners start before the loops; the timer runs at once, while the ticker waits one
        // full interval so the seeded first item stays visible.
        attachUserListener();
        attachTickerListener();
        startRewardAnimations();
        ui.post(timerRunnable);
        ui.postDelayed(tickerRunnable, TICKER_INTERVAL_MS);

        // The subscription is dropped in onDestroyView so the flag manager does not keep calling
        // into a dead view.
        AppRuntimeFlags.get().subscribe(this);
    }

    @Override
    public void onFlagsChanged(boolean walletEnabled, boolean advancedAppEnabled, String advancedAppUrl) {
        // Each flag update shows the coins chip and ticker card, hides the watch-and-earn slot and
        // renders the section in its enabled state.
        if (coinsChip != null) coinsChip.setVisibility(View.VISIBLE);
        if (cardHomeTicker != null) cardHomeTicker.setVisibility(View.VISIBLE);
        if (slotWatchEarnHost != null) slotWatchEarnHost.setVisibility(View.GONE);
        if (watchAndEarn != null) watchAndEarn.renderForFlag(true);
    }

    /**
     * Makes the reward FAB draggable within its container. Tapping
     * (without significant movement) still opens the daily bonus dialog;
     * touch slop is used to distinguish drag vs. click.
     */
    private void setupDraggableFab() {
        // Without all three views there is nothing to drag or clamp against, so the button gets no
        // touch handling.
        if (rewardFab == null || rewardFabHolder == null || rewardFabContainer == null) return;
        rewardFab.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    // Records the finger's screen position and the holder's current offset;
                    // returning true claims the gesture so MOVE and UP events follow.
                    case MotionEvent.ACTION_DOWN: {
                        fabDownRawX = e.getRawX();
                        fabDownRawY = e.getRawY();
                        fabStartTransX = rewardFabHolder.getTranslationX();
                        fabStartTransY = rewardFabHolder.getTranslationY();
                        fabDragging = false;
                        rewardFab.animate().scaleX(0.94f).scaleY(0.94f).setDuration(120).start();
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float dx = e.getRawX() - fabDownRawX;
                        float dy = e.getRawY() - fabDownRawY;
                        // Drag mode starts once either axis moves past the slop and stays on until
                        // release, so small jitter still counts as a tap.
                        if (!fabDragging && (Math.abs(dx) > fabTouchSlop || Math.abs(dy) > fabTouchSlop)) {
                            fabDragging = true;
                        }
                        if (fabDragging) {
                            float newTx = fabStartTransX + dx;
                            float newTy = fabStartTransY + dy;
                            // Clamps the translation so the holder stays inside the container:
                            // with container width 400, holder left 300 and width 80, translationX
                            // is kept between -300 and 20.
                            int pw = rewardFabContainer.getWidth();
                            int ph = rewardFabContainer.getHeight();
                            int hw = rewardFabHolder.getWidth();
                            int hh = rewardFabHolder.getHeight();
                            int offL = rewardFabHolder.getLeft();
                            int offT = rewardFabHolder.getTop();
                            float minTx = -offL;
                            float maxTx = pw - (offL + hw);
                            float minTy = -offT;
                            float maxTy = ph - (offT + hh);
                            if (newTx < minTx) newTx = minTx;
                            if (newTx > maxTx) newTx = maxTx;
                            if (newTy < minTy) newTy = minTy;
                            if (newTy > maxTy) newTy = maxTy;
                            rewardFabHolder.setTranslationX(newTx);
                            rewardFabHolder.setTranslationY(newTy);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        rewardFab.animate().scaleX(1f).scaleY(1f).setDuration(140).setInterpolator(new OvershootInterpolator()).start();
                        // A release without dragging is treated as a tap and opens the dialog; a
                        // drag ends with a small settle bounce instead.
                        if (!fabDragging) {
                            SoundManager.get(requireContext()).play("click");
                            openDailyBonusDialog();
                        } else {
                            rewardFabHolder.animate().scaleX(1.04f).scaleY(1.04f).setDuration(120)
                                    .withEndAction(() -> rewardFabHolder.animate().scaleX(1f).scaleY(1f).setDuration(120).start())
                                    .start();
                        }
                        // Reset so the next gesture starts as a potential tap and the per-second
                        // render may adjust alpha again.
                        fabDragging = false;
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void openAddCoins() {
        // When the wallet flag is off the chip only shows a toast and no activity starts.
        if (!AppRuntimeFlags.get().isWalletEnabled()) {
            Toast.makeText(requireContext(), "Add Coins currently unavailable — use Watch & Earn", Toast.LENGTH_SHORT).show();
            return;
        }
        SoundManager.get(requireContext()).play("click");
        startActivity(new Intent(requireContext(), AddCoinsActivity.class));
    }

    private void openContests(String matchType) {
        SoundManager.get(requireContext()).play("click");
        Intent i = new Intent(requireContext(), ContestsActivity.class);
        i.putExtra("match_type", matchType);
        startActivity(i);
    }

    private void openContestsMode(String matchType, int targetScore, String playMode) {
        SoundManager.get(requireContext()).play("click");
        Intent i = new Intent(requireContext(), ContestsActivity.class);
        i.putExtra("match_type", matchType);
        i.putExtra("target_score", targetScore);
        // The mode string passes through the shared sanitizer before reaching the contests screen.
        i.putExtra("play_mode", Constants.sanitizePlayMode(playMode));
        startActivity(i);
    }

    private void attachUserListener() {
        // Without a signed-in user no listener is attached. onDestroyView removes it from the
        // reference saved here.
        if (FirebaseHelper.uid() == null) return;
        // Fires once with the current user node and again on every change beneath it.
        userListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snap) {
                if (!isAdded()) return;
                String name = snap.child("name").getValue(String.class);
                Long coins = snap.child("coins").getValue(Long.class);
                Long won = snap.child("matchesWon").getValue(Long.class);
                String photo = snap.child("photoUrl").getValue(String.class);

                // Missing fields leave the previous text in place rather than clearing it.
                if (name != null) tvName.setText("Hi, " + name + " 👋");
                if (coins != null) tvCoins.setText(String.valueOf(coins));

                // Five wins per level: 12 wins gives level 12 / 5 + 1 = 3, 12 % 5 = 2 wins in
                // level and 2 * 100 / 5 = 40%; a missing count reads as 0, i.e. level 1 at 0%.
                long wins = won == null ? 0L : won;
                int winsPerLevel = 5;
                long level = (wins / winsPerLevel) + 1L;
                long winsInThisLevel = wins % winsPerLevel;
                int progressPct = (int) ((winsInThisLevel * 100L) / winsPerLevel);
                if (tvLevel != null) {
                    tvLevel.setText("Level " + level + "  •  " + winsInThisLevel + "/" + winsPerLevel + " wins");
                }
                // Animate the level bar from its current value to the new
                // percentage, with a colour ramp so progress reads at a glance.
                if (pbLevel != null) {
                    // Starts from the bar's current value, so each update animates only the change
                    // instead of restarting from zero.
                    animateLevelProgress(pbLevel, pbLevel.getProgress(), progressPct);
                }

                DataSnapshot dailySnap = snap.child("dailyBonus");
                Long streak = dailySnap.child("streakCount").getValue(Long.class);
                Long nextAt = dailySnap.child("nextEligibleAt").getValue(Long.class);
                // Missing values become 0, which the eligibility check reads as an open claim.
                dailyStreakCount = streak == null ? 0L : streak;
                dailyNextEligibleAt = nextAt == null ? 0L : nextAt;
                renderDailyBonusState();

                // Signup bonus popup — shown while the pending flag is set.
                Boolean signupPending = snap.child("signupBonusPopupPending").getValue(Boolean.class);
                // Shown only while the flag is true and no signup dialog is already open; the
                // dialog clears the flag on confirmation.
                if (Boolean.TRUE.equals(signupPending) && !signupPopupShowing) {
                    showSignupBonusDialog();
                }

                loadAvatar(photo);
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        };
        // currentUser() is read after the listener is built, and the reference is stored for
        // removal in onDestroyView.
        userRef = FirebaseHelper.currentUser();
        userRef.addValueEventListener(userListener);
    }

    private void attachTickerListener() {
        // Only the 12 newest entries by key order are fetched, so the ticker cycles at most 12
        // live items.
        tickerQuery = FirebaseHelper.root().child("publicFeed").child("homeTicker").limitToLast(12);
        tickerListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snap) {
                if (!isAdded()) return;
                List<TickerItem> fresh = new ArrayList<>();
                for (DataSnapshot child : snap.getChildren()) {
                    String primary = child.child("primary").getValue(String.class);
                    String secondary = child.child("secondary").getValue(String.class);
                    // A child stored as a plain string, rather than an object with a primary
                    // field, is used as the primary text.
                    if ((primary == null || primary.trim().isEmpty()) && child.getValue() instanceof String) {
                        primary = (String) child.getValue();
                    }
                    if (primary != null && !primary.trim().isEmpty()) {
                        // Entries with blank primary text are dropped; a missing secondary line
                        // gets a default label.
                        fresh.add(new TickerItem(primary, secondary == null ? "Live table update" : secondary));
                    }
                }
                // An empty feed falls back to the built-in items so the ticker never goes blank.
                if (fresh.isEmpty()) fresh.addAll(buildFallbackTickerItems());
                tickerItems.clear();
                tickerItems.addAll(fresh);
                // Index restarts because the old position may exceed the new list size; the first
                // item is shown without animation.
                tickerIndex = 0;
                if (!tickerItems.isEmpty()) bindTicker(tickerItems.get(0), false);
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        };
        tickerQuery.addValueEventListener(tickerListener);
    }

    private void renderDailyBonusState() {
        if (!isAdded()) return;
        boolean eligible = isDailyBonusEligible();
        if (tvFabTimer != null) {
            // A past time gives a negative remainder, which formatCountdown clamps to zero.
            tvFabTimer.setText(eligible ? "Reward Ready" : formatCountdown(dailyNextEligibleAt - System.currentTimeMillis()));
        }
        // Alpha is left alone during a drag so the per-second render does not fight the touch
        // feedback.
        if (rewardFab != null && !fabDragging) rewardFab.setAlpha(eligible ? 1f : 0.85f);
        if (ivRewardIcon != null) {
            int icColor = ContextCompat.getColor(requireContext(),
                    eligible ? R.color.reward_fab_icon_ready : R.color.reward_fab_icon);
            ivRewardIcon.setColorFilter(icColor);
        }
    }

    private int getDisplayedClaimedCount() {
        // A zero or negative streak shows no collected days.
        if (dailyStreakCount <= 0L) return 0;
        // A finished 7-day cycle shows as empty once the next claim is open.
        if (dailyStreakCount >= 7L && isDailyBonusEligible()) return 0;
        // Otherwise the streak is capped at 7, e.g. streak 3 shows three collected days and streak
        // 7 before the next claim opens shows all seven.
        return (int) Math.max(0L, Math.min(7L, dailyStreakCount));
    }

    private int getNextClaimDay() {
        // Never past day 7: a streak of 3 makes day 4 next, a streak of 7 still locked gives
        // min(7, 8) = 7.
        return Math.min(7, getDisplayedClaimedCount() + 1);
    }

    private boolean isDailyBonusEligible() {
        // Open when no next time is stored or the current clock has reached it.
        return dailyNextEligibleAt <= 0L || System.currentTimeMillis() >= dailyNextEligibleAt;
    }

    private void openDailyBonusDialog() {
        if (!isAdded()) return;
        // Only one daily dialog at a time; a second tap while it shows does nothing.
        if (dailyBonusDialog != null && dailyBonusDialog.isShowing()) return;

        Dialog d = new Dialog(requireContext(), R.style.DiceRollProDialog);
        // Must be called before setContentView.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_daily_bonus);
        d.setCancelable(true);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Views may be missing from the layout, so each use below is null-checked.
        View root = d.findViewById(R.id.cardDialogDailyBonus);
        View btnClose = d.findViewById(R.id.btnCloseDailyBonus);
        MaterialButton btnClaim = d.findViewById(R.id.btnClaimDailyBonus);

        if (btnClose != null) btnClose.setOnClickListener(x -> {
            SoundManager.get(requireContext()).play("cancel");
            d.dismiss();
        });
        if (btnClaim != null) btnClaim.setOnClickListener(x -> {
            // Eligibility is checked again at tap time because the dialog may have been opened
            // before the countdown ended.
            if (!isDailyBonusEligible()) {
                Toast.makeText(requireContext(), "Next reward timer is still running", Toast.LENGTH_SHORT).show();
                return;
            }
            SoundManager.get(requireContext()).play("click");
            claimDailyBonus(btnClaim, d);
        });

        // Clearing the field on dismiss stops the timer from refreshing a closed dialog and lets
        // the button open a new one.
        d.setOnDismissListener(x -> dailyBonusDialog = null);
        dailyBonusDialog = d;
        // Contents are filled before show so the first frame already has correct state.
        updateDailyBonusDialog(d);
        d.show();

        // The card starts faded, shrunk and shifted down, then springs into place after the dialog
        // is visible.
        if (root != null) {
            root.setAlpha(0f);
            root.setScaleX(0.82f);
            root.setScaleY(0.82f);
            root.setTranslationY(dp(40));
            root.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                    .setDuration(320).setInterpolator(new OvershootInterpolator(0.9f)).start();
        }
    }

    private void updateDailyBonusDialog(Dialog dialog) {
        if (dialog == null) return;
        TextView tvTitle = dialog.findViewById(R.id.tvDailyDialogTitle);
        TextView tvSub = dialog.findViewById(R.id.tvDailyDialogSubtitle);
        TextView tvTimer = dialog.findViewById(R.id.tvDailyDialogTimer);
        LinearLayout layoutDays = dialog.findViewById(R.id.layoutBonusDays);
        MaterialButton btnClaim = dialog.findViewById(R.id.btnClaimDailyBonus);

        int claimedCount = getDisplayedClaimedCount();
        int nextDay = getNextClaimDay();
        boolean eligible = isDailyBonusEligible();
        // A streak of 7 or more with the claim open means the previous week is done; the title
        // then announces a new cycle.
        boolean justFinishedWeek = dailyStreakCount >= 7 && eligible;

        if (tvTitle != null) {
            tvTitle.setText(justFinishedWeek ? "Fresh 7-Day Cycle Ready" : "Daily Bonus Progress");
        }
        if (tvSub != null) {
            if (eligible) {
                tvSub.setText("Collect 1 coin now. After day 7 the cycle starts again from day 1.");
            } else {
                tvSub.setText("Claim once every 24 hours. Wallet history is updated automatically.");
            }
        }
        if (tvTimer != null) {
            tvTimer.setText(eligible ? "Ready to collect" : "Next reward in " + formatCountdown(dailyNextEligibleAt - System.currentTimeMillis()));
        }
        if (btnClaim != null) {
            // The claim button is disabled and dimmed while the timer runs, and its text says why.
            btnClaim.setEnabled(eligible);
            btnClaim.setAlpha(eligible ? 1f : 0.65f);
            btnClaim.setText(eligible ? "Collect 1 Coin" : "Reward Locked");
        }

        if (layoutDays != null) {
            populateDayChips(layoutDays, claimedCount, nextDay, eligible);
        }
    }

    private void populateDayChips(LinearLayout container, int claimedCount, int nextDay, boolean eligible) {
        // Chips are rebuilt from scratch on every call, and the timer calls this every second
        // while the dialog is open, so no stale chip state carries over.
        container.removeAllViews();
        for (int day = 1; day <= 7; day++) {
            LinearLayout chip = new LinearLayout(requireContext());
            chip.setOrientation(LinearLayout.VERTICAL);
            chip.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(84), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only days after the first get a left gap, so the row starts flush.
            lp.setMargins(day == 1 ? 0 : dp(8), 0, 0, 0);
            chip.setLayoutParams(lp);
            chip.setPadding(dp(12), dp(12), dp(12), dp(12));

            TextView dayLabel = new TextView(requireContext());
            dayLabel.setText("DAY " + day);
            dayLabel.setTextSize(11f);
            dayLabel.setTypeface(null, android.graphics.Typeface.BOLD);
            dayLabel.setGravity(Gravity.CENTER);

            TextView amount = new TextView(requireContext());
            amount.setText("+1 Coin");
            amount.setTextSize(14f);
            amount.setTypeface(null, android.graphics.Typeface.BOLD);
            amount.setGravity(Gravity.CENTER);
            amount.setPadding(0, dp(6), 0, dp(4));

            TextView state = new TextView(requireContext());
            state.setTextSize(10.5f);
            state.setGravity(Gravity.CENTER);

            // Three states by day: up to claimedCount is collected, the next day is ready only
            // when eligible, everything else is locked; e.g. claimedCount 3 and eligible gives
            // days 1-3 collected, day 4 ready, days 5-7 locked.
            if (day <= claimedCount) {
                chip.setBackgroundResource(R.drawable.bg_daily_day_claimed);
                dayLabel.setTextColor(0xFF1A1200);
                amount.setTextColor(0xFF1A1200);
                state.setTextColor(0xFF4F3A00);
                state.setText((day == 7 && claimedCount == 7) ? "Cycle done" : "Collected");
            } else if (day == nextDay && eligible) {
                chip.setBackgroundResource(R.drawable.bg_daily_day_active);
                dayLabel.setTextColor(0xFFFFFFFF);
                amount.setTextColor(0xFFFFFFFF);
                state.setTextColor(0xFFE7D7FF);
                state.setText("Ready now");
            } else {
                chip.setBackgroundResource(R.drawable.bg_daily_day_locked);
                dayLabel.setTextColor(getColorAttr(R.color.bonus_locked_text));
                amount.setTextColor(getColorAttr(R.color.bonus_locked_amount));
                state.setTextColor(getColorAttr(R.color.bonus_locked_text));
                state.setText("Locked");
            }

            chip.addView(dayLabel);
            chip.addView(amount);
            chip.addView(state);
            container.addView(chip);
        }
    }

    private int getColorAttr(int colorRes) {
        // A missing colour resource falls back to a neutral grey instead of throwing.
        try { return ContextCompat.getColor(requireContext(), colorRes); } catch (Exception e) { return 0xFF888888; }
    }

    private void claimDailyBonus(MaterialButton btnClaim, Dialog dialog) {
        // The button is disabled before the request so repeated taps cannot send several claims.
        if (btnClaim != null) {
            btnClaim.setEnabled(false);
            btnClaim.setText("Collecting…");
        }
        // Results arrive asynchronously; the isAdded check drops them if the fragment has since
        // been detached.
        FirebaseHelper.claimDailyBonus((ok, claimedDay, newBalance, nextEligibleAt) -> {
            if (!isAdded()) return;
            // On rejection the dialog is refreshed from the current local state and the button
            // stays locked.
            if (!ok) {
                if (btnClaim != null) {
                    btnClaim.setEnabled(false);
                    btnClaim.setText("Reward Locked");
                }
                Toast.makeText(requireContext(), "Reward is not ready yet", Toast.LENGTH_SHORT).show();
                updateDailyBonusDialog(dialog);
                return;
            }
            // Values from the claim result replace the local mirror right away, without waiting
            // for the user listener to fire.
            dailyStreakCount = claimedDay;
            dailyNextEligibleAt = nextEligibleAt;
            renderDailyBonusState();
            updateDailyBonusDialog(dialog);
            if (btnClaim != null) {
                btnClaim.setText("Collected • Day " + claimedDay);
                btnClaim.setEnabled(false);
            }
            // Celebration burst + FAB micro-animation on a successful claim.
            playClaimConfetti(dialog);
            animateRewardClaim();
            SoundManager.get(requireContext()).play("match");
            Toast.makeText(requireContext(), "+1 coin added to wallet history", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Burst of tiny colored dots and squares flying out from the dialog center, used to
     * celebrate a successful daily-bonus claim. Pure View animations, no extra
     * assets needed.
     */
    private void playClaimConfetti(Dialog dialog) {
        View root = dialog.findViewById(R.id.cardDialogDailyBonus);
        if (!(root instanceof ViewGroup)) return;
        // The card's first child must exist, or no celebration plays.
        ViewGroup host = (ViewGroup) ((ViewGroup) root).getChildAt(0);
        if (host == null) return;
        // Subtle inner-card pulse so the claim feels physical on the dialog.
        root.animate().scaleX(1.04f).scaleY(1.04f).setDuration(160)
                .withEndAction(() -> root.animate().scaleX(1f).scaleY(1f).setDuration(220)
                        .setInterpolator(new OvershootInterpolator()).start())
                .start();

        FrameLayout overlay = new FrameLayout(requireContext());
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);
        // Attach to the parent of the dialog card so particles can float outside the card.
        ViewGroup parent = (ViewGroup) ((ViewGroup) root).getParent();
        if (parent == null) return;
        parent.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Random rnd = new Random();
        int[] palette = new int[]{ 0xFFFFD166, 0xFFEF476F, 0xFF06D6A0, 0xFF118AB2, 0xFFF78C6B, 0xFFFFE066, 0xFF9B5DE5 };
        int count = 26;
        // Each particle gets a random size of 6 to 12 dp, shape, palette colour, direction,
        // distance of 80 to 219 dp, spin of up to 360 degrees either way and a start delay under
        // 140 ms.
        for (int i = 0; i < count; i++) {
            View p = new View(requireContext());
            int size = dp(6 + rnd.nextInt(7));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER;
            p.setLayoutParams(lp);
            android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
            d.setShape(rnd.nextBoolean() ? android.graphics.drawable.GradientDrawable.OVAL : android.graphics.drawable.GradientDrawable.RECTANGLE);
            d.setColor(palette[rnd.nextInt(palette.length)]);
            d.setCornerRadius(dp(2));
            p.setBackground(d);
            overlay.addView(p);

            float angle = (float) (rnd.nextFloat() * Math.PI * 2);
            float dist = dp(80 + rnd.nextInt(140));
            float dx = (float) (Math.cos(angle) * dist);
            // An extra 30 to 89 dp is subtracted from the vertical offset so the burst leans
            // upward.
            float dy = (float) (Math.sin(angle) * dist) - dp(30 + rnd.nextInt(60));
            float rot = (rnd.nextFloat() - 0.5f) * 720f;
            int duration = 700 + rnd.nextInt(500);
            int delay = rnd.nextInt(140);
            p.setAlpha(0f);
            p.setScaleX(0.4f); p.setScaleY(0.4f);
            // Each particle fades and grows in over 120 ms, then fades out, while moving outward
            // with deceleration.
            p.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(delay).setDuration(120)
                    .withEndAction(() -> p.animate().alpha(0f).setStartDelay(duration / 2 - 120).setDuration(duration / 2)
                            .setInterpolator(new AccelerateInterpolator()).start()).start();
            p.animate().translationX(dx).translationY(dy).rotationBy(rot)
                    .setStartDelay(delay).setDuration(duration)
                    .setInterpolator(new DecelerateInterpolator(1.4f)).start();

        }
        // The overlay and all its particles are removed after 1500 ms, once the longest flight of
        // 1200 ms plus delay has finished.
        overlay.postDelayed(() -> { if (overlay.getParent() instanceof ViewGroup) ((ViewGroup) overlay.getParent()).removeView(overlay); }, 1500);
    }

    /**
     * Shows the one-time signup-bonus celebration. The pending flag is
     * cleared when the user taps the button, so it is not shown again.
     */
    private void showSignupBonusDialog() {
        // Either a detached fragment or an already-open popup blocks a second show.
        if (!isAdded() || signupPopupShowing) return;
        signupPopupShowing = true;

        Dialog d = new Dialog(requireContext(), R.style.DiceRollProDialog);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_signup_bonus);
        // Not cancelable, so only the confirm button closes it and the database flag is always
        // cleared first.
        d.setCancelable(false);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        View root = d.findViewById(R.id.cardSignupBonus);
        View btnOkay = d.findViewById(R.id.btnClaimSignupBonus);
        if (btnOkay != null) btnOkay.setOnClickListener(v -> {
            SoundManager.get(requireContext()).play("click");
            // Clear the flag so we don't re-show for this user.
            FirebaseHelper.currentUser().child("signupBonusPopupPending").setValue(false);
            playClaimConfettiForSignup(d);
            // Dismissal waits 600 ms so the confetti starts before the dialog goes away.
            v.postDelayed(() -> d.dismiss(), 600);
        });
        // Clearing the guard on dismiss lets a later pending flag show the popup again.
        d.setOnDismissListener(x -> signupPopupShowing = false);
        d.show();

        // Soft zoom-in on the coin icon.
        ImageView icon = d.findViewById(R.id.ivSignupBonusCoin);
        if (icon != null) {
            icon.setScaleX(0.6f); icon.setScaleY(0.6f);
            icon.setRotation(-30f);
            icon.animate().scaleX(1f).scaleY(1f).rotation(0f)
                    .setDuration(420).setInterpolator(new OvershootInterpolator(1.4f)).start();
        }
        if (root != null) {
            root.setAlpha(0f); root.setScaleX(0.84f); root.setScaleY(0.84f);
            root.setTranslationY(dp(28));
            root.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                    .setDuration(320).setInterpolator(new OvershootInterpolator(0.9f)).start();
        }
    }

    private void playClaimConfettiForSignup(Dialog dialog) {
        View root = dialog.findViewById(R.id.cardSignupBonus);
        if (!(root instanceof ViewGroup)) return;
        ViewGroup parentView = (ViewGroup) root;
        ViewGroup parent = (ViewGroup) parentView.getParent();
        if (parent == null) return;
        FrameLayout overlay = new FrameLayout(requireContext());
        parent.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);
        Random rnd = new Random();
        int[] palette = new int[]{ 0xFFFFD166, 0xFFEF476F, 0xFF06D6A0, 0xFFFFE066, 0xFF9B5DE5 };
        // Smaller, shorter burst than the daily-bonus one: 22 particles of 5 to 10 dp over 700 to
        // 1099 ms.
        for (int i = 0; i < 22; i++) {
            View p = new View(requireContext());
            int size = dp(5 + rnd.nextInt(6));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER;
            p.setLayoutParams(lp);
            android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
            d.setShape(rnd.nextBoolean() ? android.graphics.drawable.GradientDrawable.OVAL : android.graphics.drawable.GradientDrawable.RECTANGLE);
            d.setColor(palette[rnd.nextInt(palette.length)]);
            p.setBackground(d);
            overlay.addView(p);
            float a = (float) (rnd.nextFloat() * Math.PI * 2);
            float dist = dp(70 + rnd.nextInt(120));
            float dx = (float) (Math.cos(a) * dist);
            float dy = (float) (Math.sin(a) * dist) - dp(20 + rnd.nextInt(50));
            int dur = 700 + rnd.nextInt(400);
            p.setAlpha(0f);
            p.animate().alpha(1f).setDuration(100)
                    .withEndAction(() -> p.animate().alpha(0f).setStartDelay(dur/2 - 100).setDuration(dur/2).start()).start();
            p.animate().translationX(dx).translationY(dy).rotationBy((rnd.nextFloat()-0.5f)*720f).setDuration(dur).setInterpolator(new DecelerateInterpolator(1.3f)).start();

        }
        // Same 1500 ms cleanup as the daily burst, removing the overlay if still attached.
        overlay.postDelayed(() -> { if (overlay.getParent() instanceof ViewGroup) ((ViewGroup) overlay.getParent()).removeView(overlay); }, 1500);
    }

    /** Small scale-up + bounce on the FAB itself when a reward is claimed. */
    private void animateRewardClaim() {
        // One full spin with a brief enlarge, then the scale settles back to normal.
        if (rewardFab != null) {
            rewardFab.animate().rotationBy(360f).scaleX(1.12f).scaleY(1.12f)
                    .setDuration(340).setInterpolator(new OvershootInterpolator())
                    .withEndAction(() -> rewardFab.animate().scaleX(1f).scaleY(1f).setDuration(180).start())
                    .start();
        }
        if (tvFabTimer != null) {
            // This label lasts only until the next per-second render replaces it with the
            // countdown.
            tvFabTimer.setText("Claimed ✨");
            tvFabTimer.setAlpha(0.5f);
            tvFabTimer.animate().alpha(1f).setDuration(240).start();
        }
    }

    private void bindTicker(TickerItem item, boolean animate) {
        // Both text views are required; without either the ticker binding does nothing.
        if (tvTickerPrimary == null || tvTickerSecondary == null) return;
        if (!animate) {
            tvTickerPrimary.setText(item.primary);
            tvTickerSecondary.setText(item.secondary);
            return;
        }
        // The primary line fades and slides up; its end action swaps both texts and slides both
        // lines in from below.
        tvTickerPrimary.animate().alpha(0f).translationY(-dp(10)).setDuration(140).withEndAction(() -> {
            tvTickerPrimary.setText(item.primary);
            tvTickerSecondary.setText(item.secondary);
            tvTickerPrimary.setTranslationY(dp(10));
            tvTickerSecondary.setTranslationY(dp(10));
            tvTickerPrimary.animate().alpha(1f).translationY(0f).setDuration(220).start();
            tvTickerSecondary.animate().alpha(1f).translationY(0f).setDuration(220).start();
        }).start();
        // The secondary line fades out in parallel, so both lines disappear before the swap.
        tvTickerSecondary.animate().alpha(0f).translationY(-dp(8)).setDuration(140).start();
    }

    private List<TickerItem> buildFallbackTickerItems() {
        // Eight fixed entries, rebuilt fresh on each call, used whenever the feed gives nothing
        // usable.
        List<TickerItem> list = new ArrayList<>();
        list.add(new TickerItem("Ayaan • ID 47✸✸✸✸45 • India", "Won 20 coins in 1V1 • entry 10 → reward 20"));
        list.add(new TickerItem("Zayan • ID 91✸✸✸✸18 • Bangladesh", "Withdraw completed • ₹150 moved to wallet"));
        list.add(new TickerItem("Arush • ID 52✸✸✸✸64 • Nepal", "Won 40 coins in 1V2 • live table update"));
        list.add(new TickerItem("Kabir • ID 88✸✸✸✸31 • Pakistan", "Won 60 coins in 1V3 • streak on fire"));
        list.add(new TickerItem("Vihaan • ID 63✸✸✸✸90 • Sri Lanka", "Withdraw completed • ₹220 paid out"));
        list.add(new TickerItem("Reyansh • ID 74✸✸✸✸27 • India", "Won 100 coins in 1V4 • clutch finish"));
        list.add(new TickerItem("Advik • ID 38✸✸✸✸59 • UAE", "Won 20 coins in 1V1 • table cleared"));
        list.add(new TickerItem("Aarav • ID 11✸✸✸✸76 • Qatar", "Withdraw completed • ₹340 in progress"));
        return list;
    }

    private void loadAvatar(String photoUrl) {
        // The current greeting text is passed as the name hint, so the avatar uses whatever name
        // is shown at this moment.
        if (!isAdded() || ivAvatar == null) return;
        AvatarUtils.loadAvatar(ivAvatar, photoUrl,
                tvName == null ? null : tvName.getText().toString(),
                FirebaseHelper.uid(), false);
    }

    private void pulseView(View target, float scaleTo, long duration) {
        if (!isAdded()) return;
        // Grows and brightens, then shrinks and dims, and calls itself again; the loop ends only
        // when the fragment is detached.
        target.animate().scaleX(scaleTo).scaleY(scaleTo).alpha(0.82f).setDuration(duration)
                .withEndAction(() -> {
                    if (!isAdded()) return;
                    target.animate().scaleX(1f).scaleY(1f).alpha(0.38f).setDuration(duration)
                            .withEndAction(() -> pulseView(target, scaleTo, duration)).start();
                }).start();
    }

    private void pulseDot(View target, float scaleTo, long duration) {
        // Same loop as pulseView but stays brighter, moving between full and 85% alpha.
        if (!isAdded()) return;
        target.animate().scaleX(scaleTo).scaleY(scaleTo).alpha(1f).setDuration(duration)
                .withEndAction(() -> {
                    if (!isAdded()) return;
                    target.animate().scaleX(1f).scaleY(1f).alpha(0.85f).setDuration(duration)
                            .withEndAction(() -> pulseDot(target, scaleTo, duration)).start();
                }).start();
    }

    private void bobView(View target, float distancePx, long duration) {
        // Moves up by distancePx and back, repeating until the fragment is detached.
        if (!isAdded()) return;
        target.animate().translationY(-distancePx).setDuration(duration)
                .withEndAction(() -> {
                    if (!isAdded()) return;
                    target.animate().translationY(0f).setDuration(duration)
                            .withEndAction(() -> bobView(target, distancePx, duration)).start();
                }).start();
    }

    private void startRewardAnimations() {
        if (rewardHalo != null) {
            // The halo starts dim so its pulse toward 0.82 alpha is visible from the first cycle.
            rewardHalo.setAlpha(0.45f);
            pulseView(rewardHalo, 1.18f, 980L);
        }
        if (rewardFab != null) {
            // The bob uses translationY on the button itself, while dragging moves the holder, so
            // the two motions do not conflict.
            bobView(rewardFab, dp(5), 920L);
        }
        if (dotLiveTicker != null) {
            pulseDot(dotLiveTicker, 1.35f, 700L);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels by truncation: at density 2.5, 40 dp gives 100 px.
        return (int) (value * requireContext().getResources().getDisplayMetrics().density);
    }

    private String formatCountdown(long millis) {
        // Negative input becomes zero; 3,725,000 ms gives 3725 s, shown as 01h 02m 05s.
        long safe = Math.max(0L, millis);
        long totalSeconds = safe / 1000L;
        long h = totalSeconds / 3600L;
        long m = (totalSeconds % 3600L) / 60L;
        long s = totalSeconds % 60L;
        return String.format(Locale.getDefault(), "%02dh %02dm %02ds", h, m, s);
    }

    @Override public void onDestroyView() {
        // Clearing all callbacks stops the timer and ticker loops before their views are released.
        ui.removeCallbacksAndMessages(null);
        // Dismissing an open dialog here keeps it from outliving the fragment's view.
        if (dailyBonusDialog != null && dailyBonusDialog.isShowing()) dailyBonusDialog.dismiss();
        // Removal uses the same user reference the listener was attached to, saved at attach
        // time.
        if (userListener != null && userRef != null) {
            userRef.removeEventListener(userListener);
            userListener = null;
            userRef = null;
        }
        // The ticker fields are nulled even when nothing was attached, so a later onViewCreated
        // starts from a clean state.
        if (tickerQuery != null && tickerListener != null) tickerQuery.removeEventListener(tickerListener);
        tickerListener = null;
        tickerQuery = null;
        AppRuntimeFlags.get().unsubscribe(this);
        super.onDestroyView();
    }

    /**
     * Immutable pair of ticker lines, shared by the feed listener, the fallback list and
     * bindTicker.
     */
    private static class TickerItem {
        final String primary;
        final String secondary;
        TickerItem(String p, String s) { primary = p; secondary = s; }
    }
}
