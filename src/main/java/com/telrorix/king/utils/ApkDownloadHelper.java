/*
 * Downloads an APK into the public Downloads folder with the system DownloadManager and opens the
 * package installer when that download finishes. downloadApk enqueues the request and passes the
 * returned id to registerInstallReceiver, whose receiver waits for the matching completion
 * broadcast, resolves a file URI and hands it to openInstaller. If DownloadManager is missing or
 * any setup step throws, openInBrowser sends the URL to whatever app handles a view intent. The
 * receiver is removed once its download completes or when the registering activity is destroyed,
 * whichever comes first.
 */
package com.telrorix.king.utils;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

public final class ApkDownloadHelper {

    private ApkDownloadHelper() {}

    /**
     * preferredName is trimmed without a null check, so a null name throws inside the try and ends
     * in the browser fallback.
     */
    public static void downloadApk(final Activity activity, final String url, String preferredName, final String title) {
        try {
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                openInBrowser(activity, url);
                return;
            }
            String fileName = preferredName;
            // A blank or whitespace-only name is replaced by one guessed from the URL with the APK
            // MIME type.
            if (fileName.trim().isEmpty()) {
                fileName = URLUtil.guessFileName(url, null, "application/vnd.android.package-archive");
            }
            // The suffix check ignores case: "game" becomes "game.apk", while "Game.APK" is kept
            // as it is.
            if (!fileName.toLowerCase().endsWith(".apk")) fileName += ".apk";

            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle(title);
            req.setDescription("Download complete hone ke baad install prompt khulega");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setMimeType("application/vnd.android.package-archive");
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            // The returned id is the only link between this request and its completion broadcast,
            // so the receiver filters on it.
            long id = dm.enqueue(req);
            Toast.makeText(activity, "APK download start ho gaya", Toast.LENGTH_SHORT).show();
            registerInstallReceiver(activity, dm, id);
        } catch (Throwable e) {
            openInBrowser(activity, url);
        }
    }

    private static void registerInstallReceiver(final Activity activity, final DownloadManager dm, final long downloadId) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The completion broadcast can carry the id of other downloads; a missing extra
                // reads as -1. Only the matching id gets past the next check, and the receiver
                // stays registered otherwise.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != downloadId) return;
                // Unregistering first means the receiver acts once. The error is swallowed in case
                // the activity-destroy cleanup has already removed it.
                try { context.unregisterReceiver(this); } catch (Exception ignored) {}
                // This lookup gives null when the download did not succeed, so the query below is
                // tried next.
                Uri uri = dm.getUriForDownloadedFile(downloadId);
                if (uri != null) {
                    openInstaller(activity, uri);
                    return;
                }
                // Fall back to the local URI recorded by DownloadManager
                DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId);
                try (Cursor c = dm.query(q)) {
                    if (c != null && c.moveToFirst()) {
                        int statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int localUriIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        // A column index below zero means the column is absent; that yields status
                        // -1 or a null URI, and either fails the success check.
                        int status = statusIdx >= 0 ? c.getInt(statusIdx) : -1;
                        String localUri = localUriIdx >= 0 ? c.getString(localUriIdx) : null;
                        if (status == DownloadManager.STATUS_SUCCESSFUL && localUri != null) {
                            openInstaller(activity, Uri.parse(localUri));
                            return;
                        }
                    }
                } catch (Throwable ignored) {}
                // Reached when no usable URI was found or the query threw; the user is told to
                // install from Downloads manually.
                Toast.makeText(activity, "Download complete. Downloads folder se install kar lo.", Toast.LENGTH_LONG).show();
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The export flag exists from Android 13 (TIRAMISU). RECEIVER_NOT_EXPORTED keeps other
            // apps from sending broadcasts to this receiver, while older versions use the
            // two-argument call.
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
        // The receiver lives only as long as the activity that registered it.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {
                // Lifecycle callbacks fire for every activity in the application, so cleanup runs
                // only for the activity that registered the receiver.
                if (a != activity) return;
                try { activity.unregisterReceiver(receiver); } catch (Exception ignored) {}
                // The callback removes itself so the application stops holding it and the activity
                // after cleanup.
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        });
    }

    /**
     * Starts a view intent with the APK MIME type and grants read access to the URI so the
     * installer can open the file. NEW_TASK is added as well. If no activity can handle the
     * intent, the user is told to install manually.
     */
    private static void openInstaller(Activity activity, Uri uri) {
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
            Toast.makeText(activity, "Install prompt open ho gaya", Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Install manually from Downloads", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Last-resort path that hands the URL to any app handling ACTION_VIEW. NEW_TASK lets a
     * non-activity context start it, and any failure only shows a short toast.
     */
    private static void openInBrowser(Context context, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Throwable e) {
            Toast.makeText(context, "Download link open nahi hua", Toast.LENGTH_SHORT).show();
        }
    }
}
