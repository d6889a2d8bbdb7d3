package com.telrorix.king.play;

import com.telrorix.king.TestSupport;
import com.telrorix.king.utils.GameForegroundService;
import com.telrorix.king.utils.LiveSyncEngine;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Base of the play tests. The app and the database stand-in read the wall clock
 * (System.currentTimeMillis) for turn deadlines, host heartbeats and server timestamps; with their
 * packages instrumented that clock is Robolectric's, so idle(ms) moves game time on too.
 */
@Config(instrumentedPackages = {"com.telrorix.king", "com.google.firebase.database"})
public abstract class PlayTest extends TestSupport {

    /** Stops a game engine a test left running, so it cannot write into the next test's database. */
    @After
    public void stopGameService() {
        LiveSyncEngine e = GameForegroundService.getEngine();
        if (e != null) e.stop();
        GameForegroundService.stop(RuntimeEnvironment.getApplication());
    }
}
