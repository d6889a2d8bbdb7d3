package com.telrorix.king.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The Watch and Earn section is a no-op: it forces the host container to
 * {@code GONE} and never renders any content.
 */
public final class WatchAndEarnSection {

    private final ViewGroup host;

    public WatchAndEarnSection(Activity activity, ViewGroup hostContainer) {
        // The Activity is not kept.
        this.host = hostContainer;
        // Clear and hide the container right away.
        if (host != null) {
            // Wrapped so the container is hidden even if clearing it throws.
            try { host.removeAllViews(); } catch (Throwable ignore) { }
            host.setVisibility(View.GONE);
        }
    }

    /**
     * Always hides the section, whatever flag value is passed.
     */
    public void renderForFlag(boolean walletEnabled) {
        // The flag is ignored.
        if (host != null) {
            try { host.removeAllViews(); } catch (Throwable ignore) { }
            host.setVisibility(View.GONE);
        }
    }
}
