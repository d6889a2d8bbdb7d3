package com.telrorix.king.social;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.MainActivity;
import com.telrorix.king.TestSupport;
import com.telrorix.king.utils.FirebaseHelper;
import com.telrorix.king.utils.social.InAppNotifManager;
import com.telrorix.king.utils.social.PresenceManager;
import com.telrorix.king.utils.social.SocialHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Helpers for the Social jobs: the lobby on its Social tab, list rows and database reads. */
abstract class SocialSupport extends TestSupport {

    /**
     * App starts presence and in-app banners once per process; the singletons outlive a test,
     * so each test starts them again for its own Application, as App.onCreate does.
     */
    @Before
    public void startAppManagers() throws Exception {
        for (Class<?> c : new Class<?>[]{PresenceManager.class, InAppNotifManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("INSTANCE");
            f.setAccessible(true);
            f.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        InAppNotifManager.init(app);
        PresenceManager.init(app);
    }

    /**
     * Bala and Asha become friends through a request and its acceptance; Asha is left signed in.
     * Returns Bala's uid.
     */
    static String friendsBalaAndAsha() {
        String bala = account("Bala", "bala@example.com");
        String asha = account("Asha", "asha@example.com");
        SocialHelper.sendFriendRequest(bala, null);
        settle();
        signIn("bala@example.com");
        SocialHelper.acceptFriendRequest(asha, null);
        settle();
        signIn("asha@example.com");
        return bala;
    }

    /** The lobby opened on its Social tab (openTab=social). */
    static ActivityController<MainActivity> lobby() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("openTab", "social");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        settle();
        return c;
    }

    static void click(View v) {
        v.performClick();
        settle();
    }

    /**
     * Lets the app run on: each idle() jump runs one frame, and a frame's sync barrier holds the
     * database callbacks posted behind it, so the clock moves in frame-sized steps.
     */
    static void settle() {
        for (int i = 0; i < 40; i++) idle(25);
    }

    /** The i-th row of a list, laid out. */
    static View row(RecyclerView rv, int i) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
        org.junit.Assert.assertNotNull("no row " + i, h);
        return h.itemView;
    }

    static DataSnapshot read(String path) {
        com.google.android.gms.tasks.Task<DataSnapshot> t = FirebaseHelper.root().child(path).get();
        settle();
        return t.getResult();
    }

    /** The newest notification of the given type in users/{uid}/notifs, or null. */
    static DataSnapshot notif(String uid, String type) {
        DataSnapshot found = null;
        for (DataSnapshot n : read("users/" + uid + "/notifs").getChildren()) {
            if (type.equals(n.child("type").getValue())) found = n;
        }
        return found;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
