/*
 * Runs two WebRTCVoiceEngine instances in one process on a shared voiceSignals node and checks
 * that the offer, answer and ICE exchange completes. engine builds each one with a callback that
 * records which remote uids became active and adds errors with a prefix, so any error shows up as
 * an entry that does not match.
 */
package com.telrorix.king.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.google.firebase.database.DatabaseReference;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.WebRTCVoiceEngine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Two voice engines for two uids meet through voiceSignals and each reports the other connected. */
public class WebRTCVoiceEngineTest extends GameCase {

    /**
     * Active remote states are added as the bare uid and errors as "error: " plus the message, so
     * an error fails the allMatch checks and is printed in the failure message.
     */
    private static WebRTCVoiceEngine engine(Application app, String uid, List<String> peersOn) {
        return new WebRTCVoiceEngine(app, uid, false, new WebRTCVoiceEngine.Callback() {
            @Override public void onRemoteAudioState(String remoteUid, boolean active) { if (active) peersOn.add(remoteUid); }
            @Override public void onLocalAudioState(boolean active) { }
            @Override public void onError(String message) { peersOn.add("error: " + message); }
        });
    }

    @Test
    public void offerAnswerAndCandidatesConnectBothSides() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DatabaseReference signals = FirebaseHelper.activeGames().child("g1").child("voiceSignals");
        List<String> fromA = signalTypes(signals, "uidA", "uidB"), fromB = signalTypes(signals, "uidB", "uidA");
        List<String> aSees = new ArrayList<>(), bSees = new ArrayList<>();
        WebRTCVoiceEngine a = engine(app, "uidA", aSees), b = engine(app, "uidB", bSees);
        a.init(signals);
        b.init(signals);

        // uidA sorts before uidB, so A offers; the 100 ms idle lets the offer land before B adds
        // its peer.
        a.addPeer("uidB");  // the smaller uid offers
        idle(100);
        b.addPeer("uidA");
        pass(300);

        assertEquals(List.of("offer", "ice"), fromA);
        assertEquals(List.of("answer", "ice"), fromB);
        // Each list must be non-empty and hold only the peer's uid; the list itself is the failure
        // message.
        assertTrue(aSees.toString(), !aSees.isEmpty() && aSees.stream().allMatch("uidB"::equals));
        assertTrue(bSees.toString(), !bSees.isEmpty() && bSees.stream().allMatch("uidA"::equals));
        // Reading the node after both sides connect shows it empty, as every message was consumed.
        assertFalse(read(signals).exists());  // each side consumed what it was sent
        a.release();
        b.release();
    }
}
