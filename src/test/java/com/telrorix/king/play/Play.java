package com.telrorix.king.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;
import com.telrorix.king.R;
import com.telrorix.king.TestSupport;
import com.telrorix.king.activitiys.ContestsActivity;
import com.telrorix.king.activitiys.MatchingActivity;
import com.telrorix.king.utils.GameForegroundService;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
     * Moves the clock on in short steps. One long idle() stops where a view's layout barrier waits
     * for the next frame, so chains of callbacks would halt until the following call.
     */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 100) TestSupport.idle(Math.min(100, ms - t));
    }

    /** Opens the contests of a match type and joins its first (cheapest) contest through the confirm dialog. */
    static MatchingActivity joinFirstContest(String matchType) {
        ContestsActivity contests = Robolectric.buildActivity(ContestsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContestsActivity.class)
                        .putExtra("match_type", matchType)).setup().get();
        TestSupport.idle(1000);
        RecyclerView rv = contests.findViewById(R.id.rvContests);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 20000);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idle(500);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnConfirmEntry).performClick();
        return TestSupport.next(contests, MatchingActivity.class);
    }

    /** Plays Android's part: runs the GameForegroundService the game screen asked for. */
    static void runGameService() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Assert.assertNotNull("no service started", i);
        Robolectric.buildService(GameForegroundService.class, i).create().startCommand(0, 1);
    }
}
