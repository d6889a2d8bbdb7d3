/*
 * Keeps one live match's sync engine running in the background, tied to an ongoing notification.
 * Callers go through start, which packs the match details into intent extras; onStartCommand posts
 * the notification, then creates and starts a LiveSyncEngine for the game id unless that game is
 * already tracked. The engine and its game id sit in volatile static fields, so other code can
 * read them through getEngine and getActiveGameId. The engine's finish callback marks the match
 * ended and calls the static stop, which clears both fields, stops the engine and stops the
 * service.
 */
package com.telrorix.king.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.telrorix.king.MainActivity;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.models.Player;
import com.telrorix.king.models.social.GameRoomEvent;

import java.util.List;

/**
 * Foreground keep-alive service for a live dice match.
 *
 * <p>Holds a process-wide {@link LiveSyncEngine} for the active game and shows a silent,
 * low-priority ongoing notification so the match keeps running while the app is in the
 * background. When the engine reports the game as finished, the service marks the match
 * as ended and tears itself down.
 */
public class GameForegroundService extends Service {

    public  static final String CHANNEL_ID    = "dice_game_running";
    /**
     * One fixed id, so every startForeground call replaces the same notification instead of
     * stacking new ones.
     */
    public  static final int    NOTIF_ID      = 4221;

    /**
     * Extra keys written by start; onStartCommand reads only the game id and the user id.
     */
    public  static final String EXTRA_GAME_ID    = "svc_game_id";
    public  static final String EXTRA_MATCH_TYPE = "svc_match_type";
    public  static final String EXTRA_ENTRY_FEE  = "svc_entry_fee";
    public  static final String EXTRA_PRIZE      = "svc_prize";
    public  static final String EXTRA_FREE_PLAY  = "svc_free_play";
    public  static final String EXTRA_MY_UID     = "svc_my_uid";

    /**
     * Static and volatile so the values written in onStartCommand or stop are seen by readers on
     * any thread; they stay set until stop or a new game id replaces them.
     */
    private static volatile LiveSyncEngine sEngine    = null;
    private static volatile String         sGameId    = null;

    /** The engine currently driven by this service, or null if none is running. */
    @Nullable
    public static LiveSyncEngine getEngine()       { return sEngine; }
    /**
     * Game id of the engine in sEngine, or null once stop has run.
     */
    @Nullable
    public static String         getActiveGameId() { return sGameId; }

    /** Start (or refresh) the foreground service for the given match. */
    public static void start(@NonNull Context ctx,
                             @NonNull String gameId,
                             @NonNull String matchType,
                             int entryFee, int prize, boolean freePlay,
                             @NonNull String myUid) {
        Intent i = new Intent(ctx, GameForegroundService.class);
        i.putExtra(EXTRA_GAME_ID, gameId);
        i.putExtra(EXTRA_MATCH_TYPE, matchType);
        i.putExtra(EXTRA_ENTRY_FEE, entryFee);
        i.putExtra(EXTRA_PRIZE, prize);
        i.putExtra(EXTRA_FREE_PLAY, freePlay);
        i.putExtra(EXTRA_MY_UID, myUid);
        // From Android O on, a service started this way must call startForeground soon after,
        // which onStartCommand does first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    public static void stop(@NonNull Context ctx) {
        try { ctx.stopService(new Intent(ctx, GameForegroundService.class)); }
        catch (Exception ignored) {}
        // The engine is taken into a local and both fields are cleared before it is stopped, so
        // getEngine already returns null while engine.stop runs.
        LiveSyncEngine engine = sEngine;
        sEngine = null;
        sGameId = null;
        if (engine != null) { try { engine.stop(); } catch (Exception ignored) {} }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureChannel();
        // Runs on every command, before the extras are checked, so the foreground promise is kept
        // even when the intent is null or has no game id.
        startForeground(NOTIF_ID, buildNotification());
        // After a sticky restart the system may pass a null intent; the notification is then shown
        // but no engine is created.
        if (intent != null) {
            String gameId = intent.getStringExtra(EXTRA_GAME_ID);
            String myUid  = intent.getStringExtra(EXTRA_MY_UID);
            // Without a game id the current engine, if any, is left as it is.
            if (gameId == null) return START_STICKY;
            // Reuse the existing engine if we're already tracking this game; otherwise
            // replace it with a fresh one for the new game.
            if (sEngine == null || !gameId.equals(sGameId)) {
                // The previous game's engine is stopped before the fields are pointed at the new
                // game, so only the latest game is driven.
                if (sEngine != null) { try { sEngine.stop(); } catch (Exception ignored) {} }
                sGameId = gameId;
                sEngine = new LiveSyncEngine(gameId, myUid, new HeadlessListener());
                sEngine.start();
            }
        }
        return START_STICKY;
    }

    /**
     * Leaves sEngine and sGameId untouched; only stop clears them.
     */
    @Override public void onDestroy() { super.onDestroy(); }
    @Nullable @Override public IBinder onBind(Intent intent) { return null; }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is created once; later runs keep the existing channel and its settings.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Live Match", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Keeps your active dice match running in the background.");
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is added on every version; Android 12 and later require a mutability flag
        // on PendingIntents.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        piFlags |= PendingIntent.FLAG_IMMUTABLE;
        // Tapping the notification opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT
        // makes each rebuild reuse and refresh the same PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, com.telrorix.king.MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), piFlags);
        int icon = safeIcon();
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle("Match in progress")
                .setContentText("Tap to return to your dice match")
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pi)
                .build();
    }

    /** Resource lookup that does NOT crash if the launcher icon is missing. */
    private int safeIcon() {
        try {
            // getIdentifier returns 0 when no such resource exists, which sends the lookup to the
            // system fallback icon.
            int id = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
            if (id != 0) return id;
        } catch (Exception ignored) {}
        return android.R.drawable.stat_notify_sync_noanim;
    }

    /**
     * The service does not own any UI; it only reacts to the game end so the match is
     * marked as ended and the service stops itself.
     */
    private class HeadlessListener implements LiveSyncEngine.Listener {
        /**
         * Order matters: the match is marked ended first, then the static stop clears the fields
         * and halts the engine, and only then is the notification removed and the service stopped.
         */
        @Override public void onGameFinished(int winnerIdx, @NonNull String winnerUid) {
            LiveGameManager.markEnded(getApplicationContext(), "ENDED");
            stop(getApplicationContext());
            stopForeground(true);
            stopSelf();
        }

        /**
         * The other callbacks are empty because the service drives no UI and reacts only to the
         * end of the game.
         */
        @Override public void onPlayersLoaded(@NonNull List<Player> players, int myPlayerIdx, boolean isFreshGame) {}
        @Override public void onScoreChanged(int playerIdx, int newScore, int rolled, boolean wasAutoRoll) {}
        @Override public void onTurnChanged(int newTurn, long turnDeadlineAt) {}
        @Override public void onChancesChanged(int playerIdx, int newChanceCount) {}
        @Override public void onEliminated(int playerIdx) {}
        @Override public void onPlayerLeft(int playerIdx) {}
        @Override public void onPresenceChanged(int playerIdx, boolean isOnline) {}
        @Override public void onHostChanged(boolean isHostNowMe) {}
        @Override public void onRoomEventsLoaded(@NonNull List<GameRoomEvent> events) {}
        @Override public void onRoomEventAdded(@NonNull GameRoomEvent event) {}
        @Override public void onHoldRoll(int playerIdx, int rolled, int newTurnScore, boolean bust) {}
        @Override public void onHoldBank(int playerIdx, int bankedAmount, int newScore) {}
        @Override public void onTurnScoreChanged(int playerIdx, int newTurnScore) {}
    }
}
