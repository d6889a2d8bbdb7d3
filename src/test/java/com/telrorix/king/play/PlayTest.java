package com.telrorix.king.play;

import com.telrorix.king.TestSupport;

import org.robolectric.annotation.Config;

/**
 * Base of the play tests. The app and the database stand-in read the wall clock
 * (System.currentTimeMillis) for turn deadlines, host heartbeats and server timestamps; with their
 * packages instrumented that clock is Robolectric's, so idle(ms) moves game time on too.
 */
@Config(instrumentedPackages = {"com.telrorix.king", "com.google.firebase.database"})
public abstract class PlayTest extends TestSupport {
}
