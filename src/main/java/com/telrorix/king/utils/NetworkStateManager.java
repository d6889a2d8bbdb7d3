package com.telrorix.king.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrorix.king.R;

import java.util.HashSet;
import java.util.Set;

/**
 * NetworkStateManager — app mein kahin bhi offline/slow network detect karke
 * global modern popup dikhata hai, aur internet wapas aate hi khud-ba-khud
 * dialog/banner dismiss kar deta hai.
 *
 * Behavior:
 *  - OFFLINE → center par BLOCKING modern dialog (sab actions block).
 *  - SLOW    → top par subtle banner (non-blocking).
 *  - ONLINE  → koi popup nahi; jo bhi dikha hai auto-dismiss.
 *
 * Singleton — init() se banao.
 * Activity callbacks (ActivityLifecycleCallbacks) se current activity track hota hai,
 * taaki banner/dialog hamesha visible activity par hi render ho.
 */
public final class NetworkStateManager {

    public enum State { ONLINE, SLOW, OFFLINE }

    /** Optional listener — koi custom reaction chahiye to. */
    public interface NetworkStateListener {
        void onNetworkStateChanged(State newState);
    }

    // Slow network threshold (downstream bandwidth Kbps se). Niche = SLOW.
    private static final int  SLOW_KBPS_THRESHOLD   = 250;
    // Burst/flap suppression: rapid events ke baad sirf final state apply hoti hai.
    private static final long DEBOUNCE_MS           = 400;

    private static NetworkStateManager INSTANCE;

    private final Application app;
    private final ConnectivityManager cm;
    /**
     * All state application and UI work is posted to this main-thread handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private State currentState = State.ONLINE;
    private Runnable pendingApply;

    // Live UI (sirf current activity par)
    private Activity      foregroundActivity;
    private View          currentBanner;       // slow network banner
    private ViewGroup     currentBannerHost;   // jis root ke child ke roop me banner add hai
    private AlertDialog   blockingDialog;      // offline par center modern popup

    private final Set<NetworkStateListener> listeners = new HashSet<>();

    // ════════════════════════════════════════════════════════════════════════
    //  INIT / ACCESSOR
    // ════════════════════════════════════════════════════════════════════════

    private NetworkStateManager(Application app) {
        this.app = app;
        this.cm  = (ConnectivityManager)
                app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Track foreground activity for UI render.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {
                foregroundActivity = a;
                // Activity nayi aayi — current state thodi der baad apply karo.
                ui.postDelayed(() -> applyState(currentState, true), 120);
            }
            @Override public void onActivityPaused(Activity a) {
                if (foregroundActivity == a) foregroundActivity = null;
                // The dialog belongs to the paused activity's window, so it is dismissed here.
                // This also clears blockingDialog, which lets showBlockingDialog build a new one
                // for the next resumed activity.
                dismissBlockingDialog(); // activity gayi to dialog bhi dismiss
            }
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {
                // Agar banner is activity me tha to reset taaki naya render ke
                if (currentBanner != null && currentBannerHost != null
                        && a.findViewById(android.R.id.content) == currentBannerHost) {
                    View dot = currentBanner.findViewById(R.id.netPulseDot);
                    if (dot != null) dot.animate().cancel();
                    currentBanner = null; currentBannerHost = null;
                }
            }
        });

        // Callbacks are registered before the initial evaluation, so a change arriving during
        // startup is not missed.
        registerNetworkCallbacks();
        // Initial check (process start par)
        evaluateAndApply();
    }

    /** Idempotent. */
    public static synchronized NetworkStateManager init(Application app) {
        // Only the first Application passed in is used; later calls return the same instance and
        // ignore their argument.
        if (INSTANCE == null) INSTANCE = new NetworkStateManager(app);
        return INSTANCE;
    }

    /**
     * Returns null until init() has run.
     */
    public static synchronized NetworkStateManager get() { return INSTANCE; }

    // ════════════════════════════════════════════════════════════════════════
    //  STATIC HELPERS  (kahin bhi synchronous check)
    // ════════════════════════════════════════════════════════════════════════

    public static boolean isOnline() {
        // Returns false before init().
        return INSTANCE != null && INSTANCE.currentState == State.ONLINE;
    }
    public static boolean isSlow() {
        return INSTANCE != null && INSTANCE.currentState == State.SLOW;
    }
    public static boolean isOffline() {
        return INSTANCE != null && INSTANCE.currentState == State.OFFLINE;
    }
    public static State currentState() {
        // Reports ONLINE before init().
        return INSTANCE == null ? State.ONLINE : INSTANCE.currentState;
    }

    /**
     * Quick guard — agar network ONLINE nahi hai (offline ya slow) to toast + return false.
     * Critical action se pehle call karein.
     * Returns true → action proceed kar sakti hai; false → block kiya (toast aayega).
     */
    public static boolean requireOnlineOrToast(Activity act) {
        // A null activity is let through (true) because there is nowhere to show a toast.
        if (act == null) return true;
        if (isOnline()) return true;
        // SLOW also blocks the action, not only OFFLINE.
        try {
            if (isOffline())
                SoundHelper.errorToast(act, "No internet — turn on Wi-Fi or mobile data");
            else
                SoundHelper.infoToast(act, "Slow network — please wait a moment");
        } catch (Exception ignore) {}
        return false;
    }

    public void addListener(NetworkStateListener l) {
        if (l != null) listeners.add(l);
    }
    public void removeListener(NetworkStateListener l) { listeners.remove(l); }

    // ════════════════════════════════════════════════════════════════════════
    //  CONNECTIVITY CALLBACKS
    // ════════════════════════════════════════════════════════════════════════

    private void registerNetworkCallbacks() {
        // Without a ConnectivityManager no callbacks are registered, and computeState always
        // reports OFFLINE.
        if (cm == null) return;
        try {
            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n)             { evaluateAndApply(); }
                // Losing the network goes straight to OFFLINE without reading capabilities. A
                // following onAvailable or capability event re-evaluates and, if the result is not
                // OFFLINE, replaces it after the 400 ms debounce.
                @Override public void onLost(Network n)                  { applyOfflineImmediate(); }
                @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) { evaluateAndApply(); }
                @Override public void onLinkPropertiesChanged(Network n, LinkProperties lp)   { evaluateAndApply(); }
                @Override public void onUnavailable()                    { applyOfflineImmediate(); }
            };
            // Default network — works on API 24+
            cm.registerDefaultNetworkCallback(cb);
        } catch (Exception ignore) {}
    }

    /** Current active network ko evaluate karke state apply (debounced). */
    private synchronized void evaluateAndApply() {
        // State is read on whichever thread calls this. Only the apply is posted to the main
        // looper.
        State next = computeState();
        scheduleApply(next);
    }

    private State computeState() {
        if (cm == null) return State.OFFLINE;
        Network active = cm.getActiveNetwork();
        if (active == null) return State.OFFLINE;
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        if (caps == null) return State.OFFLINE;

        boolean hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (!hasInternet) return State.OFFLINE;

        boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // A network that reports internet but is not validated (for example, behind a captive
        // portal) counts as OFFLINE.
        if (!validated)     return State.OFFLINE;

        // Slow detection via reported downstream bandwidth (Kbps)
        int downKbps = 0;
        // A bandwidth of 0 or an unreadable value means unknown and is treated as ONLINE.
        try { downKbps = caps.getLinkDownstreamBandwidthKbps(); } catch (Throwable ignore) {}
        // The threshold is exclusive: 200 Kbps gives SLOW, and 250 Kbps gives ONLINE.
        if (downKbps > 0 && downKbps < SLOW_KBPS_THRESHOLD) return State.SLOW;

        return State.ONLINE;
    }

    private synchronized void scheduleApply(State next) {
        if (pendingApply != null) ui.removeCallbacks(pendingApply);
        // Only the most recently scheduled apply runs, because each call cancels the previous one.
        // For example, ONLINE at 0 ms and SLOW at 100 ms give a single SLOW apply at 500 ms.
        pendingApply = () -> applyState(next, false);
        // OFFLINE event debounce ke bina jaaye (turant block) — SLOW/ONLINE debounce ke saath.
        if (next == State.OFFLINE) ui.post(pendingApply);
        else                       ui.postDelayed(pendingApply, DEBOUNCE_MS);
    }

    /** Loss ka turant (no-debounce) handling — block UI immediately. */
    private synchronized void applyOfflineImmediate() {
        if (pendingApply != null) ui.removeCallbacks(pendingApply);
        // Loss bypasses computeState entirely and forces the apply.
        pendingApply = () -> applyState(State.OFFLINE, true);
        ui.post(pendingApply);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  STATE APPLICATION + UI RENDER
    // ════════════════════════════════════════════════════════════════════════

    private void applyState(State next, boolean force) {
        // This must be computed before currentState is overwritten. Listeners hear only real
        // transitions, while the UI below is refreshed on every apply.
        boolean changed = (next != currentState);
        currentState = next;

        if (changed) {
            // Iterating a copy lets a listener add or remove itself during the callback.
            for (NetworkStateListener l : new HashSet<>(listeners)) {
                // A throwing listener neither stops the other listeners nor the UI update.
                try { l.onNetworkStateChanged(next); } catch (Exception ignore) {}
            }
        }

        // OFFLINE → center blocking dialog. OFFLINE se baahar → dismiss + banner decide.
        if (next == State.OFFLINE) {
            // Banner nahi dikhana offline par (dialog hi dikhega)
            dismissCurrentBanner();
            showBlockingDialog();
        } else {
            dismissBlockingDialog();
            renderBanner(next, changed || force);
        }
    }

    // ─── BLOCKING CENTER DIALOG (OFFLINE) ──────────────────────────────────

    private void showBlockingDialog() {
        Activity act = foregroundActivity;
        if (act == null || act.isFinishing() || act.isDestroyed()) return;
        // Guards against stacking a second dialog when OFFLINE is applied repeatedly.
        if (blockingDialog != null && blockingDialog.isShowing()) return; // already shown

        try {
            View v = LayoutInflater.from(act).inflate(R.layout.dialog_no_network_block, null, false);
            AlertDialog.Builder b = new AlertDialog.Builder(act, R.style.Theme_DiceRollPro_Dialog_NoNet);
            b.setView(v);
            b.setCancelable(false);                  // back / outside touch se dismiss nahi
            AlertDialog d = b.create();
            d.setCanceledOnTouchOutside(false);
            // Returning true for BACK consumes the key, so together with setCancelable(false) the
            // dialog can leave only through dismissBlockingDialog.
            d.setOnKeyListener((dlg, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

            Window w = d.getWindow();
            if (w != null) {
                // 0xCC alpha is 204/255, about 80% opaque black behind the card.
                w.setBackgroundDrawable(new ColorDrawable(0xCC000000));
                w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                w.setDimAmount(0.70f);
                w.setGravity(Gravity.CENTER);
                // Status + nav bar ko dim karne ki koshish (best-effort)
                w.setStatusBarColor(Color.parseColor("#CC000000"));
                w.setNavigationBarColor(Color.parseColor("#CC000000"));
            }

            // Card reveal entrance animation
            View card = v.findViewById(R.id.cardNoNet);
            View pulseDot = v.findViewById(R.id.dotPulseNoNet);
            Button btnWifi  = v.findViewById(R.id.btnOpenWifi);
            Button btnMobile= v.findViewById(R.id.btnOpenMobile);
            Button btnRetry = v.findViewById(R.id.btnRetryNet);

            // Buttons → settings (fallback — agar intent crash kare to general settings)
            if (btnWifi  != null) btnWifi.setOnClickListener(views -> {
                try {
                    // If this settings screen cannot be opened, the catch falls back to the
                    // general settings screen.
                    Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    act.startActivity(i);
                } catch (Exception e1) {
                    try { act.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception e2) {}
                }
            });
            if (btnMobile!= null) btnMobile.setOnClickListener(views -> {
                try {
                    Intent i = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    act.startActivity(i);
                } catch (Exception e1) {
                    try { act.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception e2) {}
                }
            });
            if (btnRetry != null) btnRetry.setOnClickListener(views -> {
                // Visual micro-feedback + manual re-evaluate (callback ke bina bhi state sync)
                btnRetry.animate().rotationBy(360).setDuration(560).start();
                // Disabled for 800 ms so rapid taps do not queue repeated evaluations.
                btnRetry.setEnabled(false);
                btnRetry.postDelayed(() -> btnRetry.setEnabled(true), 800);
                // If still offline, showBlockingDialog returns early because this dialog is
                // already showing.
                evaluateAndApply();
            });

            d.show();
            // Assigned only after show() succeeds. If show() throws, the catch skips this line.
            blockingDialog = d;

            // Entrance: card pop-in
            if (card != null) {
                card.setAlpha(0f);
                card.setScaleX(0.86f); card.setScaleY(0.86f);
                card.setTranslationY(36f);
                card.animate()
                        .alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                        .setDuration(420)
                        .setInterpolator(new android.view.animation.OvershootInterpolator(1.15f))
                        .start();
            }
            // Pulse for live "no connection" indicator dot
            if (pulseDot != null) startPulse(pulseDot);

        } catch (Exception ignore) { /* activity state issues — silently skip */ }
    }

    private void dismissBlockingDialog() {
        AlertDialog d = blockingDialog;
        // The field is cleared before the exit animation, so a new dialog is not blocked by one
        // that is still fading out.
        blockingDialog = null;
        if (d == null) return;
        try {
            View dot = d.findViewById(R.id.dotPulseNoNet);
            if (dot != null) dot.animate().cancel();
            if (d.isShowing()) {
                // Exit animation → fade+scale+slide down
                View v = d.findViewById(R.id.cardNoNet);
                if (v != null) {
                    v.animate().alpha(0f).scaleX(0.92f).scaleY(0.92f).translationY(20f)
                            .setDuration(220).setInterpolator(new DecelerateInterpolator())
                            .withEndAction(() -> { try { d.dismiss(); } catch(Exception ig){} })
                            .start();
                } else {
                    d.dismiss();
                }
            }
        } catch (Exception ignore) {}
    }

    // ─── TOP BANNER (SLOW) ─────────────────────────────────────────────────

    private void renderBanner(State state, boolean forceRefresh) {
        Activity act = foregroundActivity;
        if (act == null || act.isFinishing()) return;

        ViewGroup root = act.findViewById(android.R.id.content);
        if (root == null) return;

        // ONLINE — banner hatao
        if (state == State.ONLINE) { dismissCurrentBanner(); return; }

        // SLOW
        if (state != State.SLOW) return;

        // On the same content root, the existing banner is reused. A different root (another
        // activity) gets a fresh banner after the old one is removed.
        if (currentBanner != null && currentBannerHost == root) {
            // Already shown — content update (state same hi hai par safety)
            updateBannerContent(currentBanner, state);
            if (forceRefresh) pulseBanner(currentBanner);
            return;
        }

        // Pehle purana hatao
        dismissCurrentBanner();

        try {
            // Root view ke sabse upar overlay-style banner
            View banner = LayoutInflater.from(act).inflate(R.layout.view_network_banner,
                    root, false);
            // Layout params for full-width top overlay
            android.widget.FrameLayout.LayoutParams lp =
                    new android.widget.FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP;
            // Converts dp to px. At density 3.0, this gives 42 px side margins and a 90 px top
            // margin.
            int dp14 = (int) (14 * act.getResources().getDisplayMetrics().density);
            int dp30 = (int) (30 * act.getResources().getDisplayMetrics().density);
            lp.setMargins(dp14, dp30, dp14, 0);

            updateBannerContent(banner, state);
            root.addView(banner, lp);
            // Entrance: slide down + fade
            banner.setAlpha(0f);
            // Translation values here and in the dismiss animation are raw pixels, not dp.
            banner.setTranslationY(-72f);
            banner.setScaleX(0.92f); banner.setScaleY(0.92f);
            banner.animate()
                    .alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                    .setDuration(360)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(1.4f))
                    .start();
            currentBanner     = banner;
            currentBannerHost = root;
        } catch (Exception ignore) {}
    }

    private void updateBannerContent(View banner, State state) {
        TextView tvTitle = banner.findViewById(R.id.tvNetTitle);
        TextView tvMsg   = banner.findViewById(R.id.tvNetMsg);
        ImageView ivIcon = banner.findViewById(R.id.ivNetIcon);
        View pulseDot    = banner.findViewById(R.id.netPulseDot);

        if (tvTitle != null) tvTitle.setText("Slow Network");
        if (tvMsg   != null) tvMsg.setText("Connection slow hai — actions thode der lag sakte hain");

        if (ivIcon != null) {
            ivIcon.setImageResource(R.drawable.ic_wifi_slow);
            ivIcon.setColorFilter(0xFFFFB347);
        }
        // Background variant
        banner.setBackgroundResource(R.drawable.bg_network_banner_slow);
        if (pulseDot != null) {
            pulseDot.setBackgroundResource(R.drawable.bg_dot_amber);
            // The pulse is restarted on every content update; startPulse cancels any running loop
            // first.
            startPulse(pulseDot);
        }
    }

    /**
     * Each cycle takes 1800 ms, and the loop continues through end actions. animate().cancel()
     * stops it because an end action does not run on a cancelled animation.
     */
    private void startPulse(View dot) {
        if (dot == null) return;
        dot.animate().cancel();
        dot.setAlpha(1f);
        dot.setScaleX(1f); dot.setScaleY(1f);
        dot.animate()
                .alpha(0.45f).scaleX(1.6f).scaleY(1.6f)
                .setDuration(900)
                .withEndAction(() -> dot.animate()
                        .alpha(1f).scaleX(1f).scaleY(1f)
                        .setDuration(900)
                        .withEndAction(() -> startPulse(dot))
                        .start())
                .start();
    }

    private void pulseBanner(View banner) {
        banner.animate().cancel();
        // Scale is reset first so repeated pulses do not compound.
        banner.setScaleX(1f); banner.setScaleY(1f);
        banner.animate()
                .scaleX(1.03f).scaleY(1.03f).setDuration(160)
                .withEndAction(() -> banner.animate().scaleX(1f).scaleY(1f).setDuration(160).start())
                .start();
    }

    private void dismissCurrentBanner() {
        View banner = currentBanner;
        ViewGroup host = currentBannerHost;
        // The fields are cleared before the fade, so a new banner can be added while the old one
        // is still animating out. Removal happens in the end action.
        currentBanner     = null;
        currentBannerHost = null;
        if (banner == null || host == null) return;
        View dot = banner.findViewById(R.id.netPulseDot);
        if (dot != null) dot.animate().cancel();
        banner.animate()
                .alpha(0f).translationY(-60f).scaleX(0.94f).scaleY(0.94f)
                .setDuration(240)
                .setInterpolator(new android.view.animation.DecelerateInterpolator())
                .withEndAction(() -> { try { host.removeView(banner); } catch (Exception ig) {} })
                .start();
    }
}
