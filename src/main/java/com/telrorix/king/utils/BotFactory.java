/*
 * Builds bot players with random names and seeded avatar URLs, rolls dice for them, and decides
 * how long a bot waits before rolling. The wait adapts to the human: recordUserRollPace keeps an
 * exponential moving average of the gaps between human rolls in static state shared by every game,
 * and botRollDelayMs scales a random jitter by that average relative to a 280 ms baseline.
 * resetUserPaceTracking returns the model to its starting state, so the next recorded roll only
 * sets a timestamp and does not change the average.
 */
package com.telrorix.king.utils;

import android.net.Uri;

import com.telrorix.king.models.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class BotFactory {
    private static final String[] BOT_NAMES = {
            "Rohan", "Aarav", "Kabir", "Neha", "Riya", "Aman", "Priya", "Vikram",
            "Ishaan", "Tara", "Karan", "Divya", "Manish", "Sneha", "Ankit",
            "Pooja", "Rahul", "Anjali", "Suresh", "Meera", "Arjun", "Krishna",
            "Sanya", "Ravi", "Nisha", "Dev", "Kavya"
    };

    private static final Random RND = new Random();
    private static final double EMA_ALPHA = 0.45;
    /**
     * Starts at the 280 ms baseline, which gives a pace factor of exactly 1 in botRollDelayMs.
     */
    private static volatile long userPaceEmaMs = 280L;
    /**
     * Zero means no human roll has been recorded yet, so the first call only stores its time.
     */
    private static volatile long lastUserRollAtMs = 0L;

    public static List<Player> makeBots(int count) {
        // Pick N unique names at random
        List<String> pool = new ArrayList<>();
        Collections.addAll(pool, BOT_NAMES);
        Collections.shuffle(pool, RND);

        List<Player> out = new ArrayList<>();
        // Names are not reused, so a count above the 27 names yields 27 bots, and a count of zero
        // or less yields an empty list.
        for (int i = 0; i < count && i < pool.size(); i++) {
            String id = "BOT_" + UUID.randomUUID().toString().substring(0, 6);
            out.add(new Player(id, pool.get(i), botAvatarUrl(id, pool.get(i)), true));
        }
        return out;
    }

    public static Player makeBot(int index) {
        String id = "BOT_" + UUID.randomUUID().toString().substring(0, 6);
        // The random offset means the index does not fix the name, and separate calls can return
        // the same name.
        String name = BOT_NAMES[(index + RND.nextInt(BOT_NAMES.length)) % BOT_NAMES.length];
        return new Player(id, name, botAvatarUrl(id, name), true);
    }

    private static String botAvatarUrl(String id, String name) {
        // A null name becomes "Bot" and a null id becomes empty; the seed is URL-encoded before it
        // is appended.
        String seed = ((name == null ? "Bot" : name) + "_" + (id == null ? "" : id)).trim();
        return "https://api.dicebear.com/9.x/bottts-neutral/png?seed=" + Uri.encode(seed);
    }

    /** Bot-roll result: 1..6. */
    public static int botRoll() {
        return RND.nextInt(6) + 1;
    }

    /**
     * Pause (ms) before a bot rolls, scaled by the human roll pace EMA.
     */
    public static long botRollDelayMs() {
        // nextInt(200) gives 0..199, so jitter is 180..379 ms; Math.max keeps the bound positive
        // if MAX is not above MIN.
        long jitter = Constants.BOT_ROLL_MIN_MS
                + RND.nextInt(Math.max(1, Constants.BOT_ROLL_MAX_MS - Constants.BOT_ROLL_MIN_MS));
        long paceTarget = userPaceEmaMs > 0 ? userPaceEmaMs : 280L;
        // Example: an average of 560 ms gives 2.0, clamped to 1.80, so a 300 ms jitter becomes 540
        // ms; an average of 100 ms gives 0.36, clamped to 0.55, so 200 ms becomes 110 ms and is
        // then raised to the 160 ms floor.
        double paceFactor = paceTarget / 280.0;
        if (paceFactor < 0.55) paceFactor = 0.55;
        if (paceFactor > 1.80) paceFactor = 1.80;
        long adaptive = Math.round(jitter * paceFactor);
        if (adaptive < Constants.BOT_ROLL_FLOOR_MS) {
            adaptive = Constants.BOT_ROLL_FLOOR_MS;
        }
        if (adaptive > Constants.BOT_ROLL_CEIL_MS) {
            adaptive = Constants.BOT_ROLL_CEIL_MS;
        }
        return adaptive;
    }

    /* Human pace model */

    public static synchronized void recordUserRollPace(long nowMs) {
        if (lastUserRollAtMs > 0) {
            // The gap is clamped to 150..8000 ms, so a long pause cannot swamp the average; from
            // 280 ms, a 1000 ms gap gives 280 × 0.55 + 1000 × 0.45 = 604 ms, and the cast
            // truncates the fraction.
            long delta = Math.max(150L, Math.min(8000L, nowMs - lastUserRollAtMs));
            userPaceEmaMs = (long) (userPaceEmaMs * (1.0 - EMA_ALPHA) + delta * EMA_ALPHA);
        }
        lastUserRollAtMs = nowMs;
    }

    public static synchronized void resetUserPaceTracking() {
        lastUserRollAtMs = 0L;
        userPaceEmaMs = 280L;
    }

    public static long currentUserPaceEmaMs() {
        return userPaceEmaMs;
    }
}
