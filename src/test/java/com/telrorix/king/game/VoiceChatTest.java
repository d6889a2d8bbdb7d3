/*
 * Tests voice chat in a three-seat game with a bot: the mic permission, the mic toggle, the
 * per-seat mic and speaking chips, and WebRTC signalling between the two humans. The other human's
 * phone is a GameVoiceChatManager built here with the same roster and empty listener callbacks. It
 * starts before the game screen opens, so both sides signal each other. micOn reads a
 * participant's micEnabled flag from the database, and image reads the drawable resource an
 * ImageView was set from. The signal lists are set up before any engine starts, so they record
 * every message type sent each way.
 */
package com.telrorix.king.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import com.telrorix.king.R;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.models.Player;
import com.telrorix.king.models.VoiceParticipantState;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameVoiceChatManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Mic permission, mic on and off, the players' mic and speaking chips, peers signalled. */
public class VoiceChatTest extends GameCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by newVoiceGame, which each test calls before it uses them.
     */
    private String asha, ravi, game;

    private void newVoiceGame() {
        ravi = account("Ravi", "ravi@example.com");
        asha = account("Asha", "asha@example.com");
        // Seat order fixes the indexes: the local player at 0, the other human at 1, the bot at 2.
        game = newGame("classic", "121212",
                seat(asha, "Asha"), seat(ravi, "Ravi"), seat("BOT_r1", "Rohan"));
    }

    /** Ravi's phone: his voice room for the same game. */
    private GameVoiceChatManager raviVoice() {
        // The roster follows the seat order of newVoiceGame, and only the bot entry has the bot
        // flag set.
        List<Player> roster = List.of(new Player(asha, "Asha", "", false),
                new Player(ravi, "Ravi", "", false), new Player("BOT_r1", "Rohan", "", true));
        GameVoiceChatManager m = new GameVoiceChatManager(app, game, ravi, roster,
                new GameVoiceChatManager.Listener() {
                    @Override public void onParticipantChanged(VoiceParticipantState state) { }
                    @Override public void onLocalMicChanged(boolean enabled) { }
                    @Override public void onVoiceError(String message) { }
                });
        m.start();
        return m;
    }

    private List<String> signals(String from, String to) {
        // Lists the message types one uid sent to another under the game's voiceSignals node.
        return signalTypes(FirebaseHelper.activeGames().child(game).child("voiceSignals"), from, to);
    }

    private boolean micOn(String uid) {
        // getValue(Boolean.class) is unboxed to boolean, so a missing micEnabled node throws
        // instead of reading as false.
        return read(FirebaseHelper.activeGames().child(game).child("voice/participants").child(uid)
                .child("micEnabled")).getValue(Boolean.class);
    }

    private static int image(View root, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which is
        // compared with ic_mic_on and ic_mic_off.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void micOnShowsOnChipsAndPeersConnectThroughVoiceSignals() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        newVoiceGame();
        List<String> fromAsha = signals(asha, ravi), fromRavi = signals(ravi, asha);
        GameVoiceChatManager raviPhone = raviVoice();
        GameActivity a = openGame(game).get();

        // The lexicographically smaller uid makes the offer: of the two humans, one sends offer
        // then ice, the other answer then ice.
        boolean ashaOffers = asha.compareTo(ravi) < 0;
        assertEquals(ashaOffers ? List.of("offer", "ice") : List.of("answer", "ice"), fromAsha);
        assertEquals(ashaOffers ? List.of("answer", "ice") : List.of("offer", "ice"), fromRavi);
        // After the handshake the voiceSignals node no longer exists, so each message was removed
        // once it was read.
        assertFalse(read(FirebaseHelper.activeGames().child(game).child("voiceSignals")).exists());

        // Seats by layout slot: the local player at slotBot2, the other human at slotTop1 and the
        // bot at slotTop3.
        View me = a.findViewById(R.id.slotBot2), raviSeat = a.findViewById(R.id.slotTop1), bot = a.findViewById(R.id.slotTop3);
        assertEquals(R.drawable.ic_mic_off, image(a.getWindow().getDecorView(), R.id.ivGameVoiceToggle));
        a.findViewById(R.id.btnGameVoiceToggle).performClick();
        pass(300);
        assertEquals(R.drawable.ic_mic_on, image(a.getWindow().getDecorView(), R.id.ivGameVoiceToggle));
        assertEquals(R.drawable.ic_mic_on, image(me, R.id.ivMicState));
        assertTrue(micOn(asha));

        raviPhone.setMicEnabled(true);
        pass(200);
        assertEquals(R.drawable.ic_mic_on, image(raviSeat, R.id.ivMicState));
        // When the remote mic turns on, that seat shows the mic-on icon and the speaking marker;
        // the bot's icon stays off.
        assertEquals(View.VISIBLE, raviSeat.findViewById(R.id.vMicSpeaking).getVisibility());
        assertEquals(R.drawable.ic_mic_off, image(bot, R.id.ivMicState));
        pass(500);
        // After another 500 ms with no new speech state, the speaking marker is hidden again.
        assertEquals(View.GONE, raviSeat.findViewById(R.id.vMicSpeaking).getVisibility());

        a.findViewById(R.id.btnGameVoiceToggle).performClick();
        pass(300);
        assertEquals(R.drawable.ic_mic_off, image(me, R.id.ivMicState));
        // A second click turns the local mic off both on the seat chip and in the database.
        assertFalse(micOn(asha));
        raviPhone.release();
    }

    @Test
    public void micPermissionIsAskedAndTheMicTurnsOnOnlyWhenGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        newVoiceGame();
        GameActivity a = openGame(game).get();
        String[] perm = {Manifest.permission.RECORD_AUDIO};

        // With the permission denied, the click asks for RECORD_AUDIO; a denied result then leaves
        // the icon and the stored flag off and shows a toast.
        a.findViewById(R.id.btnGameVoiceToggle).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        a.onRequestPermissionsResult(asked.requestCode, perm, new int[]{PackageManager.PERMISSION_DENIED});
        pass(300);
        assertEquals("Voice chat ke liye mic permission chahiye", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_mic_off, image(a.getWindow().getDecorView(), R.id.ivGameVoiceToggle));
        assertFalse(micOn(asha));

        a.findViewById(R.id.btnGameVoiceToggle).performClick();
        asked = shadowOf(a).getLastRequestedPermission();
        // The permission is granted in the shadow app before the result arrives, so the app's
        // permission state agrees with the granted result.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(asked.requestCode, perm, new int[]{PackageManager.PERMISSION_GRANTED});
        pass(300);
        assertEquals("🎙 Mic on — ab voice chat active hai", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_mic_on, image(a.getWindow().getDecorView(), R.id.ivGameVoiceToggle));
        assertTrue(micOn(asha));
    }
}
