/*
 * Keeps the user's current live match in a private SharedPreferences file so it survives process
 * restarts. markActive writes the match details with state ACTIVE and removes any old end reason,
 * markEnded switches the state to ENDED with a reason, and clear removes the match keys; the
 * getters read them back with defaults. The player slot index shares the file but is written and
 * read separately, and clear leaves it in place.
 */
package com.telrorix.king.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists basic live-match info in SharedPreferences.
 */
public class LiveGameManager {

    /**
     * Uses the application context, so every caller reads and writes the same file.
     */
    public static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences("live_game_prefs", Context.MODE_PRIVATE);
    }

    // ── Save ─────────────────────────────────────────────────────────────────

    public static void markActive(Context ctx, String gameId, String matchType,
                                  int entryFee, int prize, boolean freePlay) {
        // apply() writes asynchronously; a null gameId is stored as an empty string, which makes
        // hasActiveMatch report false, and a null matchType becomes "1v1".
        prefs(ctx).edit()
                .putString("live_game_id",    gameId    != null ? gameId    : "")
                .putString("live_match_type", matchType != null ? matchType : "1v1")
                .putInt   ("live_entry_fee",  entryFee)
                .putInt   ("live_prize",      prize)
                .putBoolean("live_freeplay",  freePlay)
                .putString("live_state",      "ACTIVE")
                .remove   ("live_end_reason")
                .apply();
    }

    /**
     * Only the state and reason change, so the game id, fee, prize and mode of the ended match
     * stay readable until clear() is called.
     */
    public static void markEnded(Context ctx, String reason) {
        prefs(ctx).edit()
                .putString("live_state",      "ENDED")
                .putString("live_end_reason", reason != null ? reason : "ENDED")
                .apply();
    }

    public static void clear(Context ctx) {
        prefs(ctx).edit()
                .remove("live_game_id")
                .remove("live_match_type")
                .remove("live_entry_fee")
                .remove("live_prize")
                .remove("live_freeplay")
                .remove("live_state")
                .remove("live_end_reason")
                .apply();
    }

    // ── Query ────────────────────────────────────────────────────────────────

    public static boolean hasActiveMatch(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // Both conditions must hold: a state of ACTIVE stored with an empty game id still counts
        // as no active match.
        return "ACTIVE".equals(p.getString("live_state", ""))
                && !p.getString("live_game_id", "").isEmpty();
    }

    public static boolean hasEndedMatch(Context ctx) {
        return "ENDED".equals(prefs(ctx).getString("live_state", ""));
    }

    public static String getGameId(Context ctx) {
        return prefs(ctx).getString("live_game_id", "");
    }

    public static String getMatchType(Context ctx) {
        return prefs(ctx).getString("live_match_type", "1v1");
    }

    public static int getEntryFee(Context ctx) {
        return prefs(ctx).getInt("live_entry_fee", 0);
    }

    public static int getPrize(Context ctx) {
        return prefs(ctx).getInt("live_prize", 0);
    }

    public static boolean isFreePlay(Context ctx) {
        return prefs(ctx).getBoolean("live_freeplay", false);
    }

    public static String getEndReason(Context ctx) {
        // Defaults to "ENDED", the same fallback markEnded stores for a null reason.
        return prefs(ctx).getString("live_end_reason", "ENDED");
    }

    // ── Player index persistence ─────────────────────────────────────────────

    /** Save the player's slot index (not removed by clear()). */
    public static void savePlayerIdx(Context ctx, int idx) {
        prefs(ctx).edit().putInt("live_player_idx", idx).apply();
    }

    public static int getPlayerIdx(Context ctx) {
        // Returns 0 when no index was ever saved.
        return prefs(ctx).getInt("live_player_idx", 0);
    }
}
