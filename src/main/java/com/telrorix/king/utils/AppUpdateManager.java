/*
 * Fetches the Android update record from AppConfigManager.androidUpdate() once per checkForUpdate
 * call and compares its latestVersionCode with the installed version code. When the published code
 * is higher and a download URL is present, it shows a custom dialog. Snapshot fields are read
 * through small typed getters that fall back to defaults when a child is absent. The update button
 * hands .apk URLs to ApkDownloadHelper and opens any other URL through an ACTION_VIEW intent. The
 * force flag decides whether the dialog can be dismissed and whether the secondary button exits
 * the app.
 */
package com.telrorix.king.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrorix.king.R;
import com.google.firebase.database.DataSnapshot;

/**
 * Reads the update config once per call and shows an update dialog
 * when a newer version code than the installed one is published.
 */
public final class AppUpdateManager {

    /**
     * Not instantiable; every member is static.
     */
    private AppUpdateManager() {}

    public static void checkForUpdate(Activity activity) {
        // Skips the database read entirely when the activity is already going away.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        AppConfigManager.androidUpdate().get().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) return;
            // The read completes asynchronously, so the activity is checked again here: it may
            // have finished while waiting, and a Dialog needs a live activity window.
            if (activity.isFinishing() || activity.isDestroyed()) return;

            DataSnapshot s = task.getResult();
            // The -1 default makes a missing version code fail the newer-version check below.
            long latest = getLong(s, "latestVersionCode", -1L);
            String latestName = getString(s, "latestVersionName", "");
            String url = getString(s, "downloadUrl", "");
            String title = getString(s, "title", "Dice King Update");
            String message = getString(s, "message", "Naya update available hai. Better performance aur latest features ke liye abhi update karo.");
            String changelog = getString(s, "changelog", "");
            boolean force = getBool(s, "force", false);

            long current = getInstalledVersionCode(activity);
            // Example: latest 12, current 11, non-empty url shows the dialog; latest 11, current
            // 11 returns. The double negation reduces to TextUtils.isEmpty(url), so an empty URL
            // also stops here.
            if (latest <= 0 || latest <= current || !TextUtils.isEmpty(url) == false) return;

            showDialog(activity, title, message, changelog, latestName, url, force, current, latest);
        });
    }

    private static void showDialog(Activity a, String title, String message, String changelog, String latestName,
                                   String url, boolean force, long current, long latest) {
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_app_update);
        // With force set, back presses and outside touches cannot dismiss the dialog, so only the
        // buttons close it.
        d.setCancelable(!force);
        d.setCanceledOnTouchOutside(!force);

        // Each view may be missing from the layout, so every use below is null-checked.
        TextView tvTitle = d.findViewById(R.id.tvUpdateTitle);
        TextView tvVersion = d.findViewById(R.id.tvUpdateVersion);
        TextView tvMessage = d.findViewById(R.id.tvUpdateMessage);
        TextView tvChange = d.findViewById(R.id.tvUpdateChangelog);
        TextView btnUpdate = d.findViewById(R.id.btnUpdateNow);
        TextView btnLater = d.findViewById(R.id.btnUpdateLater);
        ImageView ivClose = d.findViewById(R.id.ivUpdateClose);
        View progressRow = d.findViewById(R.id.rowUpdateProgress);
        ProgressBar pb = d.findViewById(R.id.pbUpdateProgress);

        if (tvTitle != null) tvTitle.setText(title);
        // Example: installed 11 with name "1.2" shows "v11 → v1.2"; with no name it falls back to
        // the code, "v11 → v12".
        if (tvVersion != null) tvVersion.setText("v" + current + " → v" + (TextUtils.isEmpty(latestName) ? String.valueOf(latest) : latestName));
        if (tvMessage != null) tvMessage.setText(message);
        if (tvChange != null) {
            if (TextUtils.isEmpty(changelog)) tvChange.setVisibility(View.GONE);
            else { tvChange.setVisibility(View.VISIBLE); tvChange.setText(changelog); }
        }
        if (progressRow != null) progressRow.setVisibility(View.GONE);

        if (ivClose != null) {
            ivClose.setVisibility(force ? View.GONE : View.VISIBLE);
            ivClose.setOnClickListener(v -> d.dismiss());
        }
        if (btnLater != null) {
            // In forced mode the secondary button exits through finishAffinity instead of just
            // closing the dialog.
            btnLater.setText(force ? "Exit app" : "Later");
            btnLater.setOnClickListener(v -> {
                d.dismiss();
                if (force) a.finishAffinity();
            });
        }
        if (btnUpdate != null) {
            btnUpdate.setText(force ? "Update now" : "Download update");
            btnUpdate.setOnClickListener(v -> {
                // Disabling and dimming the button blocks repeated taps while the launch runs; the
                // spinner is indeterminate because no progress is reported here.
                btnUpdate.setEnabled(false);
                btnUpdate.setAlpha(0.55f);
                if (progressRow != null) progressRow.setVisibility(View.VISIBLE);
                if (pb != null) pb.setIndeterminate(true);
                try {
                    // Lowercasing lets ".APK" URLs take the direct-download path too.
                    if (url.toLowerCase().endsWith(".apk")) {
                        ApkDownloadHelper.downloadApk(a, url, "DiceKingUpdate.apk", "Dice King v" + (TextUtils.isEmpty(latestName) ? latest : latestName));
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        a.startActivity(i);
                    }
                    // A forced dialog stays open after launching, so the user cannot continue
                    // without updating.
                    if (!force) d.dismiss();
                } catch (Throwable t) {
                    btnUpdate.setEnabled(true);
                    btnUpdate.setAlpha(1f);
                    if (progressRow != null) progressRow.setVisibility(View.GONE);
                }
            });
        }

        if (d.getWindow() != null) {
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A transparent window background lets the layout's own card background show through.
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        d.show();
        // The card is animated after show(), growing from 85% scale and zero alpha to full size
        // over 320 ms with a slight overshoot.
        View card = d.findViewById(R.id.cardAppUpdate);
        if (card != null) {
            card.setAlpha(0f); card.setScaleX(0.85f); card.setScaleY(0.85f);
            card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(320).setInterpolator(new OvershootInterpolator(0.85f)).start();
        }
    }

    public static long getInstalledVersionCode(Activity a) {
        // If the lookup throws, 1 is returned, so any published code of 2 or more still offers an
        // update.
        try {
            PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older versions read the int versionCode.
            if (Build.VERSION.SDK_INT >= 28) return pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Throwable t) { return 1; }
    }

    /**
     * getValue returns null for an absent child, which is replaced by the given default.
     */
    private static long getLong(DataSnapshot s, String k, long d) { Long v = s.child(k).getValue(Long.class); return v == null ? d : v; }
    private static boolean getBool(DataSnapshot s, String k, boolean d) { Boolean v = s.child(k).getValue(Boolean.class); return v == null ? d : v; }
    private static String getString(DataSnapshot s, String k, String d) { String v = s.child(k).getValue(String.class); return v == null ? d : v; }
}
