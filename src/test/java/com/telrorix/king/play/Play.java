package com.telrorix.king.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.telrorix.king.R;
import com.telrorix.king.TestSupport;
import com.telrorix.king.activitiys.ContestsActivity;
import com.telrorix.king.activitiys.GameActivity;
import com.telrorix.king.activitiys.LossActivity;
import com.telrorix.king.activitiys.MatchFoundActivity;
import com.telrorix.king.activitiys.MatchingActivity;
import com.telrorix.king.activitiys.ResultActivity;
import com.telrorix.king.models.Player;
import com.telrorix.king.models.social.GameRoomEvent;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.GameForegroundService;
import com.telrorix.king.utils.LiveSyncEngine;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Steps the play tests share. */
final class Play {
    private Play() { }

    /** Reads a node of the in-memory database. */
    static DataSnapshot read(Query q) {
        Task<DataSnapshot> t = q.get();
        for (int i = 0; i < 5 && !t.isComplete(); i++) TestSupport.idle(10);
        return t.getResult();
    }

    /**
     * Moves the clock on in short steps: after one long idle() on these screens, chains of
     * callbacks due within it were seen still unfinished until the next call.
     */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 100) TestSupport.idle(Math.min(100, ms - t));
    }

    /**
     * Opens the contests of a match type and joins one through the confirm dialog. The list runs
     * by fee; 1v1 at positions 8-11 holds the 40-coin contests (prize 80): Classic to 100 and to
     * 50, then Hold & Roll to 100 and to 50.
     */
    static MatchingActivity joinContest(String matchType, int position) {
        ContestsActivity contests = Robolectric.buildActivity(ContestsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContestsActivity.class)
                        .putExtra("match_type", matchType)).setup().get();
        run(1000);
        RecyclerView rv = contests.findViewById(R.id.rvContests);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 20000);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        run(500);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnConfirmEntry).performClick();
        return TestSupport.next(contests, MatchingActivity.class);
    }

    /** From a MatchingActivity alone in the queue: waits out matchmaking and the countdown, then runs the game. */
    static GameActivity intoGame(MatchingActivity matching) {
        run(10_500);
        MatchFoundActivity found = TestSupport.next(matching, MatchFoundActivity.class);
        run(4000);
        GameActivity game = TestSupport.next(found, GameActivity.class);
        runGameService();
        run(1000);
        return game;
    }

    /**
     * Another player's device queues for the contest the given screen waits on; with two in the
     * queue of a 1v1 the given screen, first in, writes the game and opens MatchFoundActivity.
     */
    static MatchFoundActivity secondJoins(MatchingActivity matching, String uid) {
        Intent i = matching.getIntent();
        Map<String, Object> entry = new HashMap<>();
        entry.put("uid", uid);
        entry.put("joinedAt", ServerValue.TIMESTAMP);
        entry.put("contestId", i.getStringExtra("contest_id"));
        entry.put("entryFee", i.getIntExtra("entry_fee", 0));
        entry.put("prize", i.getIntExtra("prize", 0));
        entry.put("targetScore", i.getIntExtra("target_score", 100));
        entry.put("playMode", i.getStringExtra("play_mode"));
        FirebaseHelper.matchmaking(i.getStringExtra("match_type")).push().setValue(entry);
        run(500);
        return TestSupport.next(matching, MatchFoundActivity.class);
    }

    /** Builds the screen the game opened when it ended: ResultActivity or LossActivity. */
    static Activity endScreen(GameActivity game) {
        Intent i = shadowOf(game).peekNextStartedActivity();
        Assert.assertNotNull("the game screen opened no result", i);
        boolean won = ResultActivity.class.getName().equals(i.getComponent().getClassName());
        return won ? TestSupport.next(game, ResultActivity.class) : TestSupport.next(game, LossActivity.class);
    }

    /**
     * A second player's device: its engine on the game, with a listener that only notes the winner
     * it is told of in finished[0] (-2 until then).
     */
    static LiveSyncEngine secondDevice(String gameId, String uid, int[] finished) {
        finished[0] = -2;
        LiveSyncEngine e = new LiveSyncEngine(gameId, uid, new LiveSyncEngine.Listener() {
            @Override public void onPlayersLoaded(List<Player> players, int myIdx, boolean fresh) { }
            @Override public void onScoreChanged(int playerIdx, int newScore, int rolled, boolean wasAuto) { }
            @Override public void onChancesChanged(int playerIdx, int chances) { }
            @Override public void onEliminated(int playerIdx) { }
            @Override public void onPlayerLeft(int playerIdx) { }
            @Override public void onTurnChanged(int playerIdx, long deadlineMs) { }
            @Override public void onGameFinished(int winnerIdx, String winnerUid) { finished[0] = winnerIdx; }
            @Override public void onHostChanged(boolean iAmHost) { }
            @Override public void onPresenceChanged(int playerIdx, boolean online) { }
            @Override public void onRoomEventsLoaded(List<GameRoomEvent> events) { }
            @Override public void onRoomEventAdded(GameRoomEvent event) { }
        });
        e.start();
        return e;
    }

    /** Plays Android's part: runs the GameForegroundService the game screen asked for. */
    static void runGameService() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Assert.assertNotNull("no service started", i);
        Robolectric.buildService(GameForegroundService.class, i).create().startCommand(0, 1);
    }
}
