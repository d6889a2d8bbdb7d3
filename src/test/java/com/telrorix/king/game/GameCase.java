package com.telrorix.king.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.telrorix.king.TestSupport;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameForegroundService;
import com.telrorix.king.utils.LiveSyncEngine;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The game jobs' common part: a live game node, the game screen with its service, reads. */
abstract class GameCase extends TestSupport {

    @After
    public void stopGame() {
        stopEngine();
    }

    /** Lets the given time pass in 100 ms steps, so animation frames move along with the clock. */
    static void pass(long ms) {
        for (long t = 0; t < ms; t += 100) idle(100);
    }

    /** Stops the engine GameForegroundService holds for the process. */
    static void stopEngine() {
        LiveSyncEngine e = GameForegroundService.getEngine();
        if (e != null) e.stop();
        GameForegroundService.stop(RuntimeEnvironment.getApplication());
    }

    /** A seat of the players list: a human by uid, or a bot when uid starts with "BOT_". */
    static Map<String, Object> seat(String uid, String name) {
        Map<String, Object> m = new HashMap<>();
        m.put("uid", uid);
        m.put("name", name);
        m.put("photoUrl", "");
        m.put("isBot", uid.startsWith("BOT_"));
        m.put("score", 0);
        return m;
    }

    /**
     * Writes activeGames/{id} as MatchingActivity.createGameNode does, for a 10-coin entry and an
     * 18-coin prize; returns the id.
     */
    @SafeVarargs
    static String newGame(String playMode, String code, Map<String, Object>... seats) {
        DatabaseReference ref = FirebaseHelper.activeGames().push();
        Map<String, Object> g = new HashMap<>();
        g.put("matchType", "1v" + (seats.length - 1));
        g.put("contestId", "c1");
        g.put("entryFee", 10);
        g.put("prize", 18);
        g.put("target", 100);
        g.put("targetScore", 100);
        g.put("playMode", playMode);
        Map<String, Object> ts = new HashMap<>();
        ts.put("idx", -1);
        ts.put("score", 0);
        g.put("turnScore", ts);
        g.put("freePlay", false);
        g.put("createdAt", ServerValue.TIMESTAMP);
        g.put("gameCode", code);
        g.put("status", "STARTED");
        g.put("hasHumans", true);
        List<Map<String, Object>> ps = new ArrayList<>();
        Map<String, Object> chances = new HashMap<>(), elim = new HashMap<>(), left = new HashMap<>();
        for (int i = 0; i < seats.length; i++) {
            ps.add(seats[i]);
            chances.put(String.valueOf(i), 3);
            elim.put(String.valueOf(i), false);
            left.put(String.valueOf(i), false);
        }
        g.put("players", ps);
        g.put("chancesLeft", chances);
        g.put("eliminated", elim);
        g.put("leftGame", left);
        ref.setValue(g);
        idle(100);
        return ref.getKey();
    }

    /**
     * Opens the game screen as MatchFoundActivity does, then plays the host's part: builds the
     * GameForegroundService GameActivity started, so its poll of getEngine() finds the engine.
     */
    static ActivityController<GameActivity> openGame(String gameId) {
        Application app = RuntimeEnvironment.getApplication();
        DataSnapshot g = read(FirebaseHelper.activeGames().child(gameId));
        Intent i = new Intent(app, GameActivity.class);
        i.putExtra("game_id", gameId);
        i.putExtra("match_type", g.child("matchType").getValue(String.class));
        i.putExtra("entry_fee", g.child("entryFee").getValue(Integer.class));
        i.putExtra("prize", g.child("prize").getValue(Integer.class));
        i.putExtra("free_play", false);
        i.putExtra("target_score", 100);
        i.putExtra("play_mode", g.child("playMode").getValue(String.class));
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, i).setup();
        // GameActivity starts it from onCreate and again from onStart; the last start counts.
        Intent svc = null;
        for (Intent i2; (i2 = shadowOf(app).getNextStartedService()) != null; ) svc = i2;
        org.junit.Assert.assertNotNull("GameActivity started no service", svc);
        Robolectric.buildService(GameForegroundService.class, svc).create().startCommand(0, 1);
        pass(1500);
        return c;
    }

    /**
     * Leaves this phone's game screen and engine and signs the other account in, as the other
     * player's phone would be.
     */
    static void otherPhone(ActivityController<GameActivity> screen, String email) {
        screen.pause().stop().destroy();
        stopEngine();
        signIn(email);
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Records the types of the voice signals one uid writes to another under voiceSignals. */
    static List<String> signalTypes(DatabaseReference voiceSignals, String from, String to) {
        List<String> types = new ArrayList<>();
        voiceSignals.child(to).child(from).addChildEventListener(new ChildEventListener() {
            @Override public void onChildAdded(DataSnapshot s, String p) { types.add(s.child("type").getValue(String.class)); }
            @Override public void onChildChanged(DataSnapshot s, String p) { }
            @Override public void onChildRemoved(DataSnapshot s) { }
            @Override public void onChildMoved(DataSnapshot s, String p) { }
            @Override public void onCancelled(DatabaseError e) { }
        });
        return types;
    }

    /** Reads a node once, as the app's get() does. */
    static DataSnapshot read(DatabaseReference ref) {
        DataSnapshot[] out = new DataSnapshot[1];
        ref.get().addOnCompleteListener(t -> out[0] = t.getResult());
        // A pending layout pass holds plain messages until the next frame, up to 16 ms away.
        for (int i = 0; i < 5 && out[0] == null; i++) idle(20);
        return out[0];
    }

    static long coins(String uid) {
        Long c = read(FirebaseHelper.user(uid).child("coins")).getValue(Long.class);
        return c == null ? 0 : c;
    }

    /** The types of users/{uid}/transactions, in push order. */
    static List<String> txTypes(String uid) {
        List<String> out = new ArrayList<>();
        for (DataSnapshot t : read(FirebaseHelper.user(uid).child("transactions")).getChildren()) {
            out.add(t.child("type").getValue(String.class));
        }
        return out;
    }
}
