/*
 * Shows, updates and removes a full-size loading overlay inflated from a layout and found again
 * later through its fixed view id. show picks a parent that can take an extra child, reuses an
 * overlay already there or inflates and adds one, fades it in and starts a spinning ring and a
 * bouncing dice animation. updateSubtitle changes the text of an overlay already showing. hide
 * cancels those animations, fades the overlay out and then removes it from whichever parent holds
 * it.
 */
package com.telrorix.king.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.telrorix.king.R;

public final class LoadingView {

    private LoadingView() { }

    public static void show(View rootContainer) {
        show(rootContainer, null, null);
    }

    public static void show(View rootContainer, String subtitle) {
        show(rootContainer, null, subtitle);
    }

    public static void show(View rootContainer, String title, String subtitle) {
        if (rootContainer == null) return;

        final ViewGroup parent = resolveParent(rootContainer);
        if (parent == null) return;

        // A second show on the same parent reuses the overlay instead of stacking another; a null
        // or empty title or subtitle leaves the text it already shows.
        View existing = parent.findViewById(R.id.appLoadingRoot);
        if (existing != null) {
            existing.setVisibility(View.VISIBLE);
            existing.bringToFront();
            applyText(existing, title, subtitle);
            startAnimators(existing);
            // Alpha is reset to 0 before fading in, so a reused overlay, even one partway through
            // fading out, fades up from transparent.
            existing.setAlpha(0f);
            existing.animate().alpha(1f).setDuration(180).start();
            return;
        }

        Context ctx = parent.getContext();
        // Inflated without attaching so its layout params can be replaced with MATCH_PARENT on
        // both axes before addView, covering the whole parent.
        View overlay = LayoutInflater.from(ctx).inflate(R.layout.view_loading, parent, false);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(lp);

        applyText(overlay, title, subtitle);

        parent.addView(overlay);
        // Raised above the parent's other children so the overlay is drawn over them.
        overlay.bringToFront();
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(220).start();

        startAnimators(overlay);
    }

    public static void updateSubtitle(View rootContainer, String subtitle) {
        if (rootContainer == null) return;
        final ViewGroup parent = resolveParent(rootContainer);
        if (parent == null) return;
        View overlay = parent.findViewById(R.id.appLoadingRoot);
        if (overlay == null) return;
        TextView sub = overlay.findViewById(R.id.appLoadingSubtitle);
        // Unlike show, a non-null empty subtitle is applied here and clears the text; only null is
        // ignored.
        if (sub != null && subtitle != null) {
            sub.setText(subtitle);
        }
    }

    public static void hide(View rootContainer) {
        if (rootContainer == null) return;
        final ViewGroup parent = resolveParent(rootContainer);
        View overlay = (parent != null) ? parent.findViewById(R.id.appLoadingRoot) : null;
        // If the parent now resolves differently from when show ran, the overlay is searched for
        // in the activity's whole decor view, which contains the content view.
        if (overlay == null) {
            Activity act = activityFromView(rootContainer);
            if (act != null) {
                ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
                overlay = decor.findViewById(R.id.appLoadingRoot);
            }
        }
        if (overlay == null) return;

        final View finalOverlay = overlay;
        stopAnimators(finalOverlay);
        // Animators are cancelled at once, but the view is removed only after the 180 ms fade
        // ends, using whatever parent it has at that moment.
        finalOverlay.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            ViewGroup p = (ViewGroup) finalOverlay.getParent();
            if (p != null) p.removeView(finalOverlay);
        }).start();
    }

    /**
     * Returns the view itself if it can take another child, otherwise the nearest ancestor that
     * can, then the activity's content view, then its decor view, or null when no activity is
     * reachable from the view's context.
     */
    private static ViewGroup resolveParent(View rootContainer) {
        if (rootContainer instanceof ViewGroup && canHostMultipleChildren((ViewGroup) rootContainer)) {
            return (ViewGroup) rootContainer;
        }
        ViewParent p = (rootContainer instanceof ViewGroup)
                ? rootContainer.getParent()
                : rootContainer.getParent();
        while (p instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) p;
            if (canHostMultipleChildren(vg)) return vg;
            p = vg.getParent();
        }
        Activity act = activityFromView(rootContainer);
        if (act != null) {
            View content = act.findViewById(android.R.id.content);
            if (content instanceof ViewGroup) return (ViewGroup) content;
            View decor = act.getWindow().getDecorView();
            if (decor instanceof ViewGroup) return (ViewGroup) decor;
        }
        return null;
    }

    /**
     * Scroll containers are skipped because they accept only one direct child, so adding the
     * overlay beside their content would fail.
     */
    private static boolean canHostMultipleChildren(ViewGroup vg) {
        if (vg instanceof ScrollView) return false;
        if (vg instanceof HorizontalScrollView) return false;
        if (vg instanceof NestedScrollView) return false;
        return true;
    }

    private static Activity activityFromView(View v) {
        if (v == null) return null;
        Context ctx = v.getContext();
        // Unwraps nested context wrappers until an Activity turns up; a base context that is not a
        // wrapper ends the search with null.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) return (Activity) ctx;
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    private static void applyText(View overlay, String title, String subtitle) {
        if (overlay == null) return;
        TextView t = overlay.findViewById(R.id.appLoadingTitle);
        TextView s = overlay.findViewById(R.id.appLoadingSubtitle);
        if (t != null && !TextUtils.isEmpty(title)) t.setText(title);
        if (s != null && !TextUtils.isEmpty(subtitle)) s.setText(subtitle);
    }

    /**
     * Keyed tags must use an application resource id, so the overlay's id doubles as the key under
     * which each animated child stores its running animator.
     */
    private static final int OVERLAY_TAG_KEY = R.id.appLoadingRoot;

    private static void startAnimators(View overlay) {
        if (overlay == null) return;
        final ImageView ring = overlay.findViewById(R.id.appLoadingRing);
        final TextView dice  = overlay.findViewById(R.id.appLoadingDice);

        // Animators from an earlier show are cancelled first, so repeated calls do not leave
        // several running on the same views.
        stopAnimators(overlay);

        if (ring != null) {
            // One full turn every 1100 ms at constant speed, repeating until cancelled.
            ObjectAnimator rot = ObjectAnimator.ofFloat(ring, "rotation", 0f, 360f);
            rot.setDuration(1100);
            rot.setRepeatCount(ValueAnimator.INFINITE);
            rot.setInterpolator(new LinearInterpolator());
            rot.start();
            ring.setTag(OVERLAY_TAG_KEY, rot);
        }

        if (dice != null) {
            // Rises 10 px and returns every 1000 ms, easing at both ends.
            ObjectAnimator bounce = ObjectAnimator.ofFloat(dice, "translationY", 0f, -10f, 0f);
            bounce.setDuration(1000);
            bounce.setRepeatCount(ValueAnimator.INFINITE);
            bounce.setInterpolator(new AccelerateDecelerateInterpolator());
            bounce.start();
            dice.setTag(OVERLAY_TAG_KEY, bounce);
        }
    }

    private static void stopAnimators(View overlay) {
        if (overlay == null) return;
        final ImageView ring = overlay.findViewById(R.id.appLoadingRing);
        final TextView dice  = overlay.findViewById(R.id.appLoadingDice);
        if (ring != null) {
            Object o = ring.getTag(OVERLAY_TAG_KEY);
            if (o instanceof ObjectAnimator) ((ObjectAnimator) o).cancel();
            // Clearing the tag means a later stop finds nothing left to cancel.
            ring.setTag(OVERLAY_TAG_KEY, null);
        }
        if (dice != null) {
            Object o = dice.getTag(OVERLAY_TAG_KEY);
            if (o instanceof ObjectAnimator) ((ObjectAnimator) o).cancel();
            dice.setTag(OVERLAY_TAG_KEY, null);
        }
    }
}
