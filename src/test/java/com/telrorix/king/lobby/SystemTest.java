/*
 * Robolectric tests for the in-app update dialog, the reconnect prompt for a saved match,
 * network-state handling and background music. Helpers seed state the screens read at start-up:
 * publishUpdate writes the update config, savedMatch writes an active game plus the local
 * LiveGameManager marker, and hostNetwork feeds capabilities to the registered network callbacks.
 * The shown and reconnectDialogs helpers find showing dialogs by a view they contain, and find
 * searches a view tree by its text. The music test drives splash, login and lobby in order,
 * recording every MediaPlayer created through a shadow listener.
 */
package com.telrorix.king.lobby;

import static com.telrorix.king.lobby.AccountTest.read;
import static com.telrorix.king.lobby.AccountTest.settle;
import static com.telrorix.king.lobby.LobbyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.TestSupport;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.activitiys.LoginActivity;
import com.telrorix.king.activitiys.SplashScreen;
import com.telrorix.king.utils.AppConfigManager;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameForegroundService;
import com.telrorix.king.utils.LiveGameManager;
import com.telrorix.king.utils.NetworkStateManager;
import com.telrorix.king.utils.SoundManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** App update, reconnect, network state and music. */
public class SystemTest extends TestSupport {

    /**
     * Keeps the last match in shown order, so a later dialog wins over an earlier one; it returns
     * null if none is showing.
     */
    static Dialog shown(int viewId) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(viewId) != null) found = d;
        return found;
    }

    /**
     * Only the version code, link and force flag vary; the name 1.1 and the changelog are fixed.
     */
    static void publishUpdate(long code, String url, boolean force) {
        Map<String, Object> u = new HashMap<>();
        u.put("latestVersionCode", code);
        u.put("latestVersionName", "1.1");
        u.put("downloadUrl", url);
        u.put("changelog", "Faster dice");
        u.put("force", force);
        AppConfigManager.androidUpdate().setValue(u);
    }

    @Test
    public void newerUpdateShowsTheDialogAndDownloadsTheApk() {
        account("Asha", "asha@example.com");
        // Code 2 is newer than the installed build, and the dialog reads v1 → v1.1; the next test
        // shows that code 1 is not newer.
        publishUpdate(2, "https://example.com/dk-1.1.apk", false);
        MainActivity m = LobbyTest.lobby();
        settle();
        settle();  // the check runs 700 ms after the lobby opens; the clock moves in steps

        Dialog d = shown(R.id.cardAppUpdate);
        assertEquals("v1 → v1.1", text(d, R.id.tvUpdateVersion));
        assertEquals("Faster dice", text(d, R.id.tvUpdateChangelog));
        assertEquals("Later", text(d, R.id.btnUpdateLater));
        // When not forced, the close icon shows and the second button reads Later.
        assertEquals(View.VISIBLE, d.findViewById(R.id.ivUpdateClose).getVisibility());
        d.findViewById(R.id.btnUpdateNow).performClick();

        DownloadManager dm = (DownloadManager) m.getSystemService(Context.DOWNLOAD_SERVICE);
        // Update Now with this link queues exactly one DownloadManager request for it, shows a
        // toast and closes the dialog.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("https://example.com/dk-1.1.apk",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertEquals("APK download start ho gaya", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
    }

    @Test
    public void updateNotNewerShowsNothingAndForcedOnlyOffersExit() {
        account("Asha", "asha@example.com");
        // Code 1 is not newer than the installed build, so no dialog appears.
        publishUpdate(1, "https://example.com/dk-1.0.apk", false);
        LobbyTest.lobby();
        settle();
        settle();  // the check runs 700 ms after the lobby opens; the clock moves in steps
        assertNull(shown(R.id.cardAppUpdate));

        publishUpdate(3, "https://store.example.com/dice-king", true);
        MainActivity m = LobbyTest.lobby();
        settle();
        settle();  // the check runs 700 ms after the lobby opens; the clock moves in steps
        Dialog d = shown(R.id.cardAppUpdate);
        // When forced, there is no close icon, the second button becomes Exit app and the dialog
        // cannot be cancelled.
        assertEquals(View.GONE, d.findViewById(R.id.ivUpdateClose).getVisibility());
        assertEquals("Exit app", text(d, R.id.btnUpdateLater));
        assertFalse(shadowOf(d).isCancelable());
        d.findViewById(R.id.btnUpdateNow).performClick();
        // Here Update Now starts an activity with the link instead of a download, and the forced
        // dialog stays up.
        assertEquals("https://store.example.com/dice-king", shadowOf(m).getNextStartedActivity().getDataString());
        assertTrue(d.isShowing());
        d.findViewById(R.id.btnUpdateLater).performClick();
        assertTrue(m.isFinishing());
    }

    /**
     * Writes game g1 with the given status and winner, then marks it locally active as a 1v2 match
     * with entry 10 and prize 27, with this player at index 0. The dialogs and intents below show
     * those numbers.
     */
    static void savedMatch(String status, String winner) {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Object> game = new HashMap<>();
        game.put("status", status);
        if (winner != null) game.put("winnerUid", winner);
        FirebaseHelper.activeGames().child("g1").setValue(game);
        LiveGameManager.markActive(app, "g1", "1v2", 10, 27, false);
        LiveGameManager.savePlayerIdx(app, 0);
    }

    /**
     * Counts showing dialogs that contain the reconnect OK button, so the tests catch a duplicate
     * or a repeat.
     */
    static int reconnectDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.btnReconnectOk) != null) n++;
        return n;
    }

    @Test
    public void reconnectCancelRecordsALoss() {
        String uid = account("Asha", "asha@example.com");
        savedMatch("PLAYING", null);
        LobbyTest.lobby();

        assertEquals(1, reconnectDialogs());
        Dialog d = shown(R.id.btnReconnectOk);
        assertEquals("Match In Progress", text(d, R.id.tvReconnectTitle));
        assertEquals("1 VS 2", text(d, R.id.tvReconnectType));
        assertEquals("27 Coins", text(d, R.id.tvReconnectPrize));
        d.findViewById(R.id.btnReconnectCancel).performClick();
        settle();

        assertFalse(d.isShowing());
        assertFalse(LiveGameManager.hasActiveMatch(RuntimeEnvironment.getApplication()));
        // Cancelling marks seat 0 (the saved player index) as having left the game and clears the
        // local marker.
        assertEquals(Boolean.TRUE, read(FirebaseHelper.activeGames().child("g1").child("leftGame").child("0")).getValue(Boolean.class));
        DataSnapshot u = read(FirebaseHelper.user(uid));
        DataSnapshot loss = u.child("transactions").getChildren().iterator().next();
        assertEquals("LOSS", loss.child("type").getValue(String.class));
        // The quit is recorded as a LOSS equal to the entry fee of 10, a match ending in QUIT, and
        // one total match.
        assertEquals(10L, (long) loss.child("amount").getValue(Long.class));
        assertEquals("QUIT", u.child("matches").getChildren().iterator().next().child("endReason").getValue(String.class));
        assertEquals(1L, (long) u.child("totalMatches").getValue(Long.class));
    }

    @Test
    public void reconnectRejoinOpensTheGame() {
        account("Asha", "asha@example.com");
        savedMatch("PLAYING", null);
        MainActivity m = LobbyTest.lobby();
        // Clears earlier starts so that the next started activity is the one opened by Rejoin.
        shadowOf(m).clearNextStartedActivities();
        shown(R.id.btnReconnectOk).findViewById(R.id.btnReconnectRejoin).performClick();

        Intent game = shadowOf(m).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("g1", game.getStringExtra("game_id"));
        // Rejoin passes the saved game id and entry fee to GameActivity and clears the local
        // marker.
        assertEquals(10, game.getIntExtra("entry_fee", 0));
        assertFalse(LiveGameManager.hasActiveMatch(m));
    }

    @Test
    public void matchEndedWhileAwayShowsItsResultOnce() {
        String uid = account("Asha", "asha@example.com");
        // The game finished while away with Asha as winner, so the prompt becomes a result message
        // instead of a rejoin offer.
        savedMatch("FINISHED", uid);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        settle();

        assertEquals(1, reconnectDialogs());
        Dialog d = shown(R.id.btnReconnectOk);
        assertEquals("Last Match Ended", text(d, R.id.tvReconnectTitle));
        assertEquals("Your previous match ended while you were away — you won! 🏆", text(d, R.id.tvReconnectMessage));
        d.findViewById(R.id.btnReconnectOk).performClick();
        // Leaving and returning to the same activity must not show the result a second time.
        c.pause().stop().restart().resume();
        settle();
        assertEquals(0, reconnectDialogs());
    }

    /** Sets the host's network as the system would report it, and tells the registered callbacks. */
    static void hostNetwork(boolean validated, int downKbps) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // INTERNET is always present; VALIDATED is added only when validated is true, and the
        // downstream speed is set as given.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).setLinkDownstreamBandwidthKbps(downKbps);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Each registered callback is called by hand with the same capabilities, so every listener
        // sees the change; then settle() lets them act.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
        settle();
    }

    @Test
    public void offlineBlocksTheScreenAndSlowShowsTheBanner() throws Exception {
        AccountTest.renew(NetworkStateManager.class);
        account("Asha", "asha@example.com");
        MainActivity m = LobbyTest.lobby();

        hostNetwork(false, 0);  // connected, but the internet is not validated
        assertTrue(NetworkStateManager.isOffline());
        Dialog block = shown(R.id.cardNoNet);
        assertNotNull(block);
        // A full Back press must not dismiss the blocking dialog while offline.
        block.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        block.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(block.isShowing());

        // Coming back online must close the block on its own.
        hostOnline();
        settle();
        assertFalse(block.isShowing());

        // Validated but at 100 kbps counts as slow: the lobby shows the Slow Network banner
        // instead of the blocking dialog.
        hostNetwork(true, 100);
        assertTrue(NetworkStateManager.isSlow());
        assertEquals("Slow Network", text(m, R.id.tvNetTitle));
        assertNull(shown(R.id.cardNoNet));
    }

    @Test
    public void offlineGamePausesItsControls() throws Exception {
        AccountTest.renew(NetworkStateManager.class);
        String uid = account("Asha", "asha@example.com");
        // Seeds a free 1v1 game with Asha and a bot, and Asha's turn with a deadline 60 s ahead,
        // so the roll button starts out enabled.
        DatabaseReference ref = FirebaseHelper.activeGames().push();
        Map<String, Object> g = new HashMap<>();
        g.put("matchType", "1v1");
        g.put("contestId", "FREE_1v1");
        g.put("targetScore", 100);
        g.put("playMode", "classic");
        g.put("freePlay", true);
        g.put("status", "STARTED");
        g.put("createdAt", ServerValue.TIMESTAMP);
        g.put("players", Arrays.asList(seat(uid, "Asha"), seat("BOT_1", "Kabir")));
        g.put("chancesLeft", Arrays.asList(3, 3));
        g.put("currentTurn", 0);  // Asha's turn
        g.put("turnSeq", 1);
        g.put("turnDeadline", System.currentTimeMillis() + 60_000);
        ref.setValue(g);
        Application app = RuntimeEnvironment.getApplication();
        Intent i = new Intent(app, GameActivity.class).putExtra("game_id", ref.getKey())
                .putExtra("match_type", "1v1").putExtra("free_play", true).putExtra("play_mode", "classic");
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, i).setup();
        Intent svc = null;
        // Takes the last service the activity started. Robolectric does not run started services
        // itself, so the test builds the game service with that intent.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) svc = s;
        Robolectric.buildService(GameForegroundService.class, svc).create().startCommand(0, 1);
        settle();
        try {
            View roll = c.get().findViewById(R.id.btnRollDice);
            assertTrue(roll.isEnabled());
            hostNetwork(false, 0);
            assertFalse(roll.isEnabled());
            // performClick runs the listener even on a disabled view, so the tap must still
            // explain the offline state in a toast.
            roll.performClick();
            assertEquals("No internet — turn on Wi-Fi or mobile data", ShadowToast.getTextOfLatestToast());
            // A paused label is shown in the game root while offline and removed once the
            // connection returns.
            assertNotNull(find(c.get().findViewById(R.id.rootGame), "⚠️ Paused • Waiting for internet"));
            hostOnline();
            settle();
            assertTrue(roll.isEnabled());
            assertNull(find(c.get().findViewById(R.id.rootGame), "⚠️ Paused • Waiting for internet"));
        } finally {
            // Stops the engine and the service even when an assertion fails, so a running game
            // does not outlive the test.
            GameForegroundService.getEngine().stop();
            GameForegroundService.stop(app);
        }
    }

    static Map<String, Object> seat(String uid, String name) {
        Map<String, Object> m = new HashMap<>();
        m.put("uid", uid);
        m.put("name", name);
        // A uid starting with BOT_ marks the seat as a bot; every seat starts at score 0.
        m.put("isBot", uid.startsWith("BOT_"));
        m.put("score", 0);
        return m;
    }

    /**
     * Searches the tree depth-first and returns the first TextView whose text matches exactly, or
     * null if none does.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void musicStartsInTheLobbyAndPausesInTheBackground() {
        Application app = RuntimeEnvironment.getApplication();
        SoundManager.get(app).release();  // as a fresh process
        // Every media source reports a 60 s length, so shadow players can prepare and play; the
        // create listener records each player made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        account("Asha", "asha@example.com");
        // Signing out makes the splash screen lead to login, and the test follows each screen's
        // started intent from splash to login to lobby.
        FirebaseAuth.getInstance().signOut();

        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        idle(1500);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(splash.get()).getNextStartedActivity()).setup();
        splash.pause().stop().destroy();
        // Neither splash nor login may create a player; music begins only in the lobby, with
        // exactly one player.
        assertTrue(players.isEmpty());

        ((EditText) login.get().findViewById(R.id.emailInput)).setText("asha@example.com");
        ((EditText) login.get().findViewById(R.id.passwordInput)).setText("secret123");
        login.get().findViewById(R.id.btnLogin).performClick();
        settle();
        assertTrue(players.isEmpty());
        ActivityController<MainActivity> lobby = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login.get()).getNextStartedActivity()).setup();
        login.pause().stop().destroy();
        assertEquals(1, players.size());
        MediaPlayer bgm = players.get(0);
        assertTrue(bgm.isPlaying());

        lobby.pause().stop();  // no screen is started: home pressed
        // Leaving the lobby pauses the music and returning resumes it.
        assertFalse(bgm.isPlaying());
        lobby.restart().resume();
        assertTrue(bgm.isPlaying());

        lobby.pause().stop();
        Robolectric.buildActivity(LoginActivity.class).setup();  // an auth screen comes first
        assertFalse(bgm.isPlaying());
        SoundManager.get(app).release();
    }
}
