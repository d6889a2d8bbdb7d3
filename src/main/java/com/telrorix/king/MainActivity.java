/*
 * Runs the lobby screen: a bottom navigation bar swaps one of four fragments into a single content
 * frame, a pulsing centre button leads through chained bottom sheets to a free match, and a live
 * badge counts pending social requests. Tab taps and "openTab" intent hints all go through
 * switchTo, which uses currentNavIdx to skip re-adding the visible tab and then recolours the bar
 * through highlight. The centre button opens a play-mode sheet, and "with random" chains to a
 * match-size sheet and then a Classic versus Hold&Roll picker before launchFreeMatch builds the
 * MatchingActivity intent. Two database listeners feed counts into renderBadge, and the destroyed
 * flag plus onDestroy cleanup stop handler posts, animations and listener callbacks after
 * teardown.
 */
package com.telrorix.king;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telrorix.king.activitiys.MatchingActivity;
import com.telrorix.king.fragments.HomeFragment;
import com.telrorix.king.fragments.LeaderboardFragment;
import com.telrorix.king.fragments.ProfileFragment;
import com.telrorix.king.fragments.SocialFragment;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.ReconnectDialog;
import com.telrorix.king.utils.SoundManager;
import com.telrorix.king.utils.UiUtils;
import com.telrorix.king.utils.social.SocialHelper;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class MainActivity extends AppCompatActivity {

    private View navHome, navRank, navSocial, navProfile;
    private ImageView homeIcon, rankIcon, socialIcon, profileIcon;
    private TextView  homeText, rankText, socialText, profileText;
    private TextView  socialBadge;       // unread social requests badge on the Social tab
    private View      goRandomHalo;

    private Runnable  pulseRunnable;

    /** Live listener for incoming friend + game requests; pushes the total onto socialBadge. */
    private ValueEventListener socialBadgeFR, socialBadgeGR;
    /** Uid the badge listeners were attached under; used to detach them at destroy. */
    private String socialBadgeUid;
    /**
     * Each listener overwrites only its own count and renderBadge adds them, so an update to one
     * list never loses the other; for example 3 friend requests plus 2 game requests shows "5".
     */
    private int unseenFR = 0, unseenGR = 0;

    /**
     * ARGB tab colours, where the leading 0xFF keeps them fully opaque; highlight gives ACTIVE to
     * the selected tab's icon and label and INACTIVE to the rest.
     */
    private static final int ACTIVE   = 0xFFFFD166;
    private static final int INACTIVE = 0xFF8E93A6;

    /**
     * Bound to the main looper so the pulse loop and the delayed update check run on the UI
     * thread, and onDestroy drops everything still queued on it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set first thing in onDestroy; handler runnables, animation end actions and database
     * callbacks check it so they stop touching views once the activity is torn down.
     */
    private boolean destroyed = false;

    /** Index of the currently visible tab — used to dedupe redundant transactions. */
    private int currentNavIdx = -1;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);

        UiUtils.applyDarkSystemBars(this);

        bindNav();
        setupNavListeners();
        pulseCenterAction();

        // Start the app-wide BGM as soon as the user lands in the lobby.
        SoundManager.get(this).startBgm();

        // Only on a fresh launch; after recreation the fragment manager restores the previously
        // shown fragment, and adding a new one here would replace it.
        if (saved == null) {
            // Honour the "openTab" hint passed in the launching intent.
            String openTab = (getIntent() == null) ? null : getIntent().getStringExtra("openTab");
            // Calling equalsIgnoreCase on the literal tolerates a null extra, so a missing intent,
            // a missing extra or any other value lands on the Home tab.
            if ("social".equalsIgnoreCase(openTab)) {
                switchTo(new SocialFragment(),    2);
            } else {
                switchTo(new HomeFragment(),      0);
            }
        }

        // Attached once per creation; onDestroy removes both listeners using the uid captured
        // here.
        attachSocialBadge();     // wire the live badge on the Social tab for pending requests

        // Check for an in-app update after a short delay.
        uiHandler.postDelayed(() -> com.telrorix.king.utils.AppUpdateManager.checkForUpdate(this), 700L);
    }

    /** Switches to the Social tab when a new intent asks for it while MainActivity is alive. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means later getIntent calls see the new extras rather than
        // the ones from the first launch.
        setIntent(intent);
        if (intent == null) return;
        String openTab = intent.getStringExtra("openTab");
        // Only the social hint is acted on here, so any other value keeps the current tab; if
        // Social is already showing, switchTo just refreshes the highlight.
        if ("social".equalsIgnoreCase(openTab)) {
            switchTo(new SocialFragment(), 2);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BGM is driven globally by App's start/stop gate (see App.java).
        ReconnectDialog.showIfNeeded(this, null);
    }

    /**
     * Must run before setupNavListeners and any switchTo, because highlight dereferences the home,
     * rank and profile views without null checks; only the social icon and text are null-checked
     * there.
     */
    private void bindNav() {
        navHome        = findViewById(R.id.navHome);
        navRank        = findViewById(R.id.navRank);
        navSocial      = findViewById(R.id.navSocial);
        navProfile     = findViewById(R.id.navProfile);

        homeIcon       = findViewById(R.id.navHomeIcon);
        rankIcon       = findViewById(R.id.navRankIcon);
        socialIcon     = findViewById(R.id.navSocialIcon);
        profileIcon    = findViewById(R.id.navProfileIcon);

        homeText       = findViewById(R.id.navHomeText);
        rankText       = findViewById(R.id.navRankText);
        socialText     = findViewById(R.id.navSocialText);
        profileText    = findViewById(R.id.navProfileText);

        socialBadge    = findViewById(R.id.navSocialBadge);

        goRandomHalo   = findViewById(R.id.goRandomHalo);
    }

    private void setupNavListeners() {
        // Each tap plays the click, bounces the tapped view, then switches. A fresh fragment is
        // built on every tap but is simply dropped by switchTo when that tab is already current.
        navHome.setOnClickListener(v -> { click(); animateNavTap(v); switchTo(new HomeFragment(),     0); });
        navRank.setOnClickListener(v -> { click(); animateNavTap(v); switchTo(new LeaderboardFragment(), 1); });
        navSocial.setOnClickListener(v -> { click(); animateNavTap(v); switchTo(new SocialFragment(),    2); });
        navProfile.setOnClickListener(v -> { click(); animateNavTap(v); switchTo(new ProfileFragment(),  3); });

        // ── Centre Go Live button and its container share one listener ──
        View centreBtn = findViewById(R.id.btnRandomLive);
        View goContainer = findViewById(R.id.goRandomContainer);

        // One listener instance is shared by the button and its container, so a tap on either
        // plays the distinct tone and opens the same sheet.
        View.OnClickListener openPlayMode = v -> {
            // Distinct "play-mode selector" tone, different from the generic "click".
            SoundManager.get(this).play("random6");
            animateNavTap(v);
            showPlayModeBottomSheet();
        };

        if (centreBtn != null)     centreBtn.setOnClickListener(openPlayMode);
        if (goContainer != null)   goContainer.setOnClickListener(openPlayMode);
    }

    /**
     * Fast-Play "Go Live" entry point.
     * 1. "With Random" → Free-Play bottom-sheet.
     * 2. "With Friend"  → CreateCustomContestActivity.
     */
    private void showPlayModeBottomSheet() {
        // Showing a dialog on a finishing or destroyed activity would fail, so the sheet is
        // skipped in that state; the later sheets use the same guard.
        if (isFinishing() || destroyed) return;
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View sheet = getLayoutInflater().inflate(R.layout.bottom_sheet_play_mode, null);
        dialog.setContentView(sheet);

        View cardWithRandom = sheet.findViewById(R.id.cardWithRandom);
        View cardWithFriend = sheet.findViewById(R.id.cardWithFriend);

        // Disable fallback click SFX on these cards
        if (cardWithRandom != null) cardWithRandom.setSoundEffectsEnabled(false);
        if (cardWithFriend != null) cardWithFriend.setSoundEffectsEnabled(false);

        if (cardWithRandom != null) {
            cardWithRandom.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                // Dismissing before opening the next sheet keeps only one bottom sheet on screen
                // at a time.
                dialog.dismiss();
                // Hand off to the Free-Play matchmaker sheet.
                showFreePlayBottomSheet();
            });
        }

        if (cardWithFriend != null) {
            cardWithFriend.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                dialog.dismiss();
                // Drop directly into the Custom Contest builder.
                startActivity(new Intent(this, com.telrorix.king.activitiys.social.CreateCustomContestActivity.class));
            });
        }

        View close = sheet.findViewById(R.id.btnClosePlayMode);
        if (close != null) {
            close.setSoundEffectsEnabled(false);
            close.setOnClickListener(v -> {
                SoundManager.get(this).play("cancel");
                dialog.dismiss();
            });
        }
        dialog.show();
    }

    /**
     * Bottom sheet to let a player choose the match's sub-type quickly.
     */
    private void showFreePlayBottomSheet() {
        if (isFinishing() || destroyed) return;

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View sheet = getLayoutInflater().inflate(R.layout.bottom_sheet_free_play, null);
        dialog.setContentView(sheet);

        View opt1v1 = sheet.findViewById(R.id.optionFree1v1);
        View opt1v2 = sheet.findViewById(R.id.optionFree1v2);
        View opt1v3 = sheet.findViewById(R.id.optionFree1v3);
        View opt1v4 = sheet.findViewById(R.id.optionFree1v4);

        // Disable fallback click SFX on these cards
        if (opt1v1 != null) opt1v1.setSoundEffectsEnabled(false);
        if (opt1v2 != null) opt1v2.setSoundEffectsEnabled(false);
        if (opt1v3 != null) opt1v3.setSoundEffectsEnabled(false);
        if (opt1v4 != null) opt1v4.setSoundEffectsEnabled(false);

        // The size string picked here travels through startFreeMatch and the picker unchanged and
        // ends up as both the match_type extra and the contest id suffix.
        if (opt1v1 != null) opt1v1.setOnClickListener(v -> startFreeMatch("1v1", dialog));
        if (opt1v2 != null) opt1v2.setOnClickListener(v -> startFreeMatch("1v2", dialog));
        if (opt1v3 != null) opt1v3.setOnClickListener(v -> startFreeMatch("1v3", dialog));
        if (opt1v4 != null) opt1v4.setOnClickListener(v -> startFreeMatch("1v4", dialog));

        View close = sheet.findViewById(R.id.btnCloseSheet);
        if (close != null) {
            close.setSoundEffectsEnabled(false);
            close.setOnClickListener(v -> {
                SoundManager.get(this).play("cancel");
                dialog.dismiss();
            });
        }

        dialog.show();
    }

    private void startFreeMatch(String type, Dialog dialog) {
        // Instead of launching the matchmaker immediately, pop a second sheet
        // asking Classic vs Hold&Roll.
        SoundManager.get(this).play("click");
        // The size sheet closes first, then the Classic/Hold&Roll picker opens with the chosen
        // type captured for launchFreeMatch.
        dialog.dismiss();
        showFreePlayModePicker(type);
    }

    /** Second-step picker: choose Classic vs Hold&Roll before launching MatchingActivity. */
    private void showFreePlayModePicker(String type) {
        if (isFinishing() || destroyed) return;

        final com.google.android.material.bottomsheet.BottomSheetDialog d =
                new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        View sheet = getLayoutInflater().inflate(R.layout.bottom_sheet_play_mode_picker, null);
        d.setContentView(sheet);
        // getWindow can return null, hence the check; the transparent window background lets the
        // sheet layout's own shape show instead of the default fill.
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View optClassic = sheet.findViewById(R.id.optModeClassicTile);
        View optHoldRoll = sheet.findViewById(R.id.optModeHoldRollTile);
        View btnClose = sheet.findViewById(R.id.btnClosePlayModePicker);

        if (optClassic != null) {
            optClassic.setSoundEffectsEnabled(false);
            optClassic.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                d.dismiss();
                // The raw mode strings "classic" and "holdroll" are passed through here and
                // normalised by Constants.sanitizePlayMode inside launchFreeMatch.
                launchFreeMatch(type, "classic");
            });
        }
        if (optHoldRoll != null) {
            optHoldRoll.setSoundEffectsEnabled(false);
            optHoldRoll.setOnClickListener(v -> {
                SoundManager.get(this).play("click");
                d.dismiss();
                launchFreeMatch(type, "holdroll");
            });
        }
        if (btnClose != null) {
            btnClose.setSoundEffectsEnabled(false);
            btnClose.setOnClickListener(v -> {
                SoundManager.get(this).play("cancel");
                d.dismiss();
            });
        }
        d.show();
    }

    /**
     * Fires the FREE_XvY contestId into MatchingActivity with the chosen play_mode.
     */
    private void launchFreeMatch(String type, String playMode) {
        // For type "1v3" and mode "holdroll" this sends match_type "1v3", contest_id "FREE_1v3",
        // entry_fee 0, prize 0, free_play true, and play_mode as returned by sanitizePlayMode.
        Intent i = new Intent(this, MatchingActivity.class);
        i.putExtra("match_type", type);
        i.putExtra("contest_id", "FREE_" + type);
        // The fee and prize are put as int extras, so the receiver must read them as ints to get
        // these values.
        i.putExtra("entry_fee", 0);
        i.putExtra("prize", 0);
        i.putExtra("free_play", true);
        i.putExtra("play_mode", com.telrorix.king.utils.Constants.sanitizePlayMode(playMode));
        startActivity(i);
    }

    /** Slow breathing scale + alpha on the halo behind the centre button. */
    private void pulseCenterAction() {
        if (goRandomHalo == null) return;
        // expanded flips on every run, so the halo alternates between scale 1.08 with alpha 0.80
        // and scale 1.0 with alpha 0.45; because the repost delay equals the 950 ms animation
        // duration, each half-cycle starts as the previous one ends, giving a full breath of about
        // 1.9 s.
        pulseRunnable = new Runnable() {
            boolean expanded = false;
            @Override public void run() {
                // Returning without reposting ends the self-scheduling loop once the activity is
                // destroyed.
                if (destroyed || goRandomHalo == null) return;
                expanded = !expanded;
                goRandomHalo.animate().scaleX(expanded ? 1.08f : 1.0f)
                        .scaleY(expanded ? 1.08f : 1.0f)
                        .alpha(expanded ? 0.80f : 0.45f)
                        .setDuration(950).start();
                uiHandler.postDelayed(this, 950);
            }
        };
        // The first run is immediate, and because expanded starts false the halo expands first.
        uiHandler.post(pulseRunnable);
    }

    /** Bottom-nav tap bounce. */
    private void animateNavTap(View v) {
        if (v == null) return;
        // Cancelling first makes rapid taps restart the bounce from the view's current scale
        // instead of queuing competing animations.
        v.animate().cancel();
        // Shrinks to 94% in 80 ms, then the end action springs back to full size over 140 ms,
        // unless the activity was destroyed in between.
        v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(80)
                .withEndAction(() -> { if (!destroyed) v.animate().scaleX(1f).scaleY(1f).setDuration(140).start(); })
                .start();
    }

    private void click() { SoundManager.get(this).play("click"); }

    private void switchTo(Fragment f, int idx) {
        // currentNavIdx starts at -1, so the first call always commits a transaction; later calls
        // for the visible index only recolour the bar.
        if (currentNavIdx == idx) {
            // Same tab re-tapped — just refresh nav colours, don't re-attach.
            highlight(idx);
            return;
        }
        currentNavIdx = idx;
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // Subtle cross-fade between tabs
        tx.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        tx.replace(R.id.contentFrame, f);
        // commitAllowingStateLoss lets a switch go through even after the state has been saved,
        // for example from onNewIntent, at the cost that this transaction may not survive a later
        // recreation.
        tx.commitAllowingStateLoss();
        highlight(idx);
    }

    /**
     * Indices map as 0 Home, 1 Rank, 2 Social, 3 Profile; exactly one tab gets ACTIVE, and an
     * index outside 0..3 leaves every tab INACTIVE.
     */
    private void highlight(int idx) {
        homeIcon.setColorFilter(idx == 0 ? ACTIVE : INACTIVE);
        rankIcon.setColorFilter(idx == 1 ? ACTIVE : INACTIVE);
        if (socialIcon != null) socialIcon.setColorFilter(idx == 2 ? ACTIVE : INACTIVE);
        profileIcon.setColorFilter(idx == 3 ? ACTIVE : INACTIVE);

        homeText.setTextColor(idx == 0 ? ACTIVE : INACTIVE);
        rankText.setTextColor(idx == 1 ? ACTIVE : INACTIVE);
        if (socialText != null) socialText.setTextColor(idx == 2 ? ACTIVE : INACTIVE);
        profileText.setTextColor(idx == 3 ? ACTIVE : INACTIVE);

        scaleSelected(navHome,    idx == 0);
        scaleSelected(navRank,    idx == 1);
        scaleSelected(navSocial,  idx == 2);
        scaleSelected(navProfile, idx == 3);
    }

    /** Subtle selected-tab scale change — animated for visibility. */
    private void scaleSelected(View v, boolean selected) {
        if (v == null) return;
        // Cancelling before the new scale makes this call's target win over any animation still
        // running on the same view.
        v.animate().cancel();
        float s = selected ? 1.05f : 1.0f;
        v.animate().scaleX(s).scaleY(s).setDuration(180).start();
    }

    /**
     * LIVE-DATA BADGE on the Social nav tab.
     * Listens to friend-requests + game-requests for this user in real time and shows the
     * combined count over the Social icon. Hidden when count = 0.
     */
    private void attachSocialBadge() {
        // Without a signed-in user or a badge view nothing is attached, and socialBadgeUid stays
        // null, so onDestroy skips the removal.
        if (FirebaseHelper.uid() == null || socialBadge == null) return;
        // Captured once so onDestroy detaches from the same references even if the signed-in user
        // changes while the activity is alive.
        socialBadgeUid = FirebaseHelper.uid();
        socialBadgeFR = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) {
                if (destroyed) return;
                // getChildrenCount returns a long; the cast to int just narrows it for the badge
                // sum.
                unseenFR = (int) s.getChildrenCount();
                renderBadge();
            }
            // Cancellation is ignored, so the badge keeps showing the last count it received.
            @Override public void onCancelled(DatabaseError error) {}
        };
        socialBadgeGR = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) {
                if (destroyed) return;
                unseenGR = (int) s.getChildrenCount();
                renderBadge();
            }
            @Override public void onCancelled(DatabaseError error) {}
        };
        // Firebase value listeners fire once with the current data and then again on every change,
        // so the badge fills immediately and stays live.
        SocialHelper.friendRequestsOf(socialBadgeUid).addValueEventListener(socialBadgeFR);
        SocialHelper.gameRequestsOf(socialBadgeUid).addValueEventListener(socialBadgeGR);
    }

    private void renderBadge() {
        if (socialBadge == null || destroyed) return;
        // A total of 0 or less hides the badge; for example 60 + 45 = 105 is shown as "99+".
        int total = unseenFR + unseenGR;
        if (total <= 0) {
            socialBadge.setVisibility(View.GONE);
        } else {
            String txt = total > 99 ? "99+" : String.valueOf(total);
            socialBadge.setText(txt);
            socialBadge.setVisibility(View.VISIBLE);
            // Pop in (subtle scale bounce)
            socialBadge.animate().cancel();
            // Resetting to 60% on every render makes each count change pop up to 115% over 160 ms
            // and then settle back to 100% over another 160 ms.
            socialBadge.setScaleX(0.6f);
            socialBadge.setScaleY(0.6f);
            socialBadge.animate().scaleX(1.15f).scaleY(1.15f).setDuration(160)
                    .withEndAction(() -> {
                        // The end action can run after teardown, so it checks destroyed before
                        // animating the badge again.
                        if (destroyed || socialBadge == null) return;
                        socialBadge.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                    }).start();
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Removes the pulse runnable explicitly, then clears every other queued callback,
        // including the update check if it has not run yet.
        if (uiHandler != null && pulseRunnable != null) uiHandler.removeCallbacks(pulseRunnable);
        uiHandler.removeCallbacksAndMessages(null);
        if (goRandomHalo != null) goRandomHalo.animate().cancel();
        if (socialBadge != null) socialBadge.animate().cancel();
        // Listeners are removed from the references for the uid they were added under.
        if (socialBadgeUid != null) {
            // The listeners are removed from references built with the same uid they were added
            // under, so the database stops calling into this activity.
            if (socialBadgeFR != null) SocialHelper.friendRequestsOf(socialBadgeUid).removeEventListener(socialBadgeFR);
            if (socialBadgeGR != null) SocialHelper.gameRequestsOf(socialBadgeUid).removeEventListener(socialBadgeGR);
        }
        super.onDestroy();
    }
}
