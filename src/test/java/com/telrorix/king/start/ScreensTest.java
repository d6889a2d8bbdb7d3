/*
 * Opens every activity the manifest declares, as a signed-in account, then clicks through four
 * lobby tabs. Each activity gets the same game and contest extras, so screens that read an id find
 * one. After each tab click, the fragment in contentFrame must be attached and have built its
 * view.
 */
package com.telrorix.king.start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telrorix.king.MainActivity;
import com.telrorix.king.R;
import com.telrorix.king.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every Activity of the manifest and each lobby tab opens without an error. */
public class ScreensTest extends TestSupport {

    @Test
    public void everyScreenOpens() throws Exception {
        account("Kiran", "kiran@example.com");
        ActivityInfo[] all = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                        PackageManager.GET_ACTIVITIES).activities;
        // The lower bound stops the loop from passing when the manifest read comes back short and
        // only a few screens are checked.
        assertTrue("activities: " + all.length, all.length >= 29);
        for (ActivityInfo info : all) {
            // asSubclass throws at once if a manifest entry is not an Activity, rather than
            // failing later inside buildActivity.
            Class<? extends Activity> c = Class.forName(info.name).asSubclass(Activity.class);
            // The extras the app's own callers hand on (a free 1v1 game of a contest).
            Intent i = new Intent(RuntimeEnvironment.getApplication(), c)
                    .putExtra("match_type", "1v1").putExtra("contest_id", "c1")
                    .putExtra("game_id", "g1").putExtra("free_play", true);
            Activity a = Robolectric.buildActivity(c, i).setup().get();
            idle(500);
            assertTrue(info.name, a.getWindow().getDecorView() != null);
        }

        MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        for (int tab : new int[] { R.id.navRank, R.id.navSocial, R.id.navProfile, R.id.navHome }) {
            lobby.findViewById(tab).performClick();
            idle(500);
            Fragment shown = ((FragmentActivity) lobby).getSupportFragmentManager().findFragmentById(R.id.contentFrame);
            // The fragment must be attached and must have built its view; a tab whose fragment
            // failed in onCreateView would leave getView() null.
            assertTrue(shown != null && shown.isAdded() && shown.getView() != null);
        }
    }
}
