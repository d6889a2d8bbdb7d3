/*
 * Persists a player's gating flags and limits in one private SharedPreferences file and answers
 * whether real-money play or a given deposit is allowed. Every accessor goes through prefs(),
 * which resolves the application context, so the same file is used whatever Context a caller
 * passes. Deposit spending is a running total paired with a day string: getDailyDepositUsed and
 * addDepositUsed first call rolloverIfNewDay, which zeroes the total when the stored day differs
 * from today, so canDeposit compares against the current day only. Writes use apply(), so later
 * reads in the same process see the new value at once.
 */
package com.telrorix.king.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Centralised constants & gating logic for "Dice King" as a game of skill.
 *
 * Stores the player's age confirmation, terms acceptance, self-declared state,
 * daily deposit cap, session limit and voluntary self-exclusion.
 *
 * Real-money play is blocked when the player's self-declared state is in
 * {@link #RESTRICTED_INDIAN_STATES}.
 */
public final class SkillGameConfig {

    /**
     * Private constructor: the class only offers static members.
     */
    private SkillGameConfig() { }

    public static final String PREFS                    = "dice_king_skill_prefs";
    public static final String KEY_AGE_VERIFIED         = "age_18_verified";
    public static final String KEY_TERMS_ACCEPTED       = "terms_accepted_v2";
    public static final String KEY_USER_STATE           = "user_state_code";   // state code, e.g. "KA"
    public static final String KEY_DAILY_DEPOSIT_LIMIT  = "daily_deposit_limit";
    public static final String KEY_SESSION_LIMIT_MIN    = "session_limit_min";
    public static final String KEY_SELF_EXCLUDE_UNTIL   = "self_exclude_until";
    /**
     * Rupee total deposited today; only rolloverIfNewDay sets it back to 0.
     */
    public static final String KEY_DAILY_DEPOSIT_USED   = "daily_deposit_used";
    /**
     * Holds the todayKey() string for the day the used-deposit total was last zeroed.
     */
    public static final String KEY_DAILY_RESET_DATE     = "daily_reset_date";
    public static final String KEY_RESPONSIBLE_ACK      = "responsible_play_ack";

    /** States where the real-money flow is NOT permitted. */
    public static final Set<String> RESTRICTED_INDIAN_STATES =
            new HashSet<>(Arrays.asList("AP", "AS", "OD", "SK", "TG", "NL", "TN"));

    public static final int DEFAULT_DAILY_DEPOSIT_LIMIT = 5000;   // ₹5,000 / day default cap
    public static final int DEFAULT_SESSION_LIMIT_MIN   = 120;    // 2 hours / session

    /** Skill-game manifesto text. */
    public static final String SKILL_MANIFESTO =
            "Dice King is a game of skill. Players decide WHEN to roll the dice, "
          + "WHEN to bank their turn score, and HOW to manage the per-turn timer. "
          + "Each decision changes the probability of winning. Across many matches, "
          + "skilled players consistently outperform less-skilled players \u2014 this is "
          + "the textbook definition of a skill game under Indian law (State of A.P. v. "
          + "K. Satyanarayana, 1968) and the standard Google Play applies for real-money "
          + "skill gaming.";

    // --- Age verification ---

    public static boolean isAgeVerified(Context ctx) {
        // Defaults to false, so a fresh install reads as unverified until setAgeVerified(ctx,
        // true) is called.
        return prefs(ctx).getBoolean(KEY_AGE_VERIFIED, false);
    }

    public static void setAgeVerified(Context ctx, boolean v) {
        prefs(ctx).edit().putBoolean(KEY_AGE_VERIFIED, v).apply();
    }

    // --- Terms ---

    public static boolean areTermsAccepted(Context ctx) {
        return prefs(ctx).getBoolean(KEY_TERMS_ACCEPTED, false);
    }

    public static void setTermsAccepted(Context ctx, boolean v) {
        prefs(ctx).edit().putBoolean(KEY_TERMS_ACCEPTED, v).apply();
    }

    // --- State gating ---

    public static String getUserState(Context ctx) {
        // Returns "" when no state has been stored.
        return prefs(ctx).getString(KEY_USER_STATE, "");
    }

    public static void setUserState(Context ctx, String code) {
        // Stored upper-cased so "ka" matches the upper-case codes in RESTRICTED_INDIAN_STATES;
        // null is stored as "", which isRealMoneyBlocked treats as not blocked.
        prefs(ctx).edit().putString(KEY_USER_STATE, code == null ? "" : code.toUpperCase()).apply();
    }

    public static boolean isRealMoneyBlocked(Context ctx) {
        String s = getUserState(ctx);
        // A player who has not declared a state is not blocked.
        if (s == null || s.isEmpty()) return false;
        return RESTRICTED_INDIAN_STATES.contains(s);
    }

    // --- Daily deposit cap ---

    public static int getDailyDepositLimit(Context ctx) {
        return prefs(ctx).getInt(KEY_DAILY_DEPOSIT_LIMIT, DEFAULT_DAILY_DEPOSIT_LIMIT);
    }

    public static void setDailyDepositLimit(Context ctx, int rupees) {
        // Negative input is stored as 0, which makes canDeposit refuse any positive amount.
        prefs(ctx).edit().putInt(KEY_DAILY_DEPOSIT_LIMIT, Math.max(0, rupees)).apply();
    }

    public static int getDailyDepositUsed(Context ctx) {
        // Rollover runs first so a total left over from an earlier day reads as 0.
        rolloverIfNewDay(ctx);
        return prefs(ctx).getInt(KEY_DAILY_DEPOSIT_USED, 0);
    }

    public static void addDepositUsed(Context ctx, int rupees) {
        rolloverIfNewDay(ctx);
        SharedPreferences p = prefs(ctx);
        int used = p.getInt(KEY_DAILY_DEPOSIT_USED, 0);
        // Negative amounts add nothing; for example a used total of 3000 plus a 1500 deposit
        // stores 4500.
        p.edit().putInt(KEY_DAILY_DEPOSIT_USED, used + Math.max(0, rupees)).apply();
    }

    public static boolean canDeposit(Context ctx, int rupees) {
        // The cap is inclusive: with limit 5000 and 4500 used, 500 passes (5000 <= 5000) and 501
        // fails.
        return getDailyDepositUsed(ctx) + rupees <= getDailyDepositLimit(ctx);
    }

    // --- Session limits (voluntary) ---

    public static int getSessionLimitMin(Context ctx) {
        return prefs(ctx).getInt(KEY_SESSION_LIMIT_MIN, DEFAULT_SESSION_LIMIT_MIN);
    }

    public static void setSessionLimitMin(Context ctx, int minutes) {
        // Values below 15 minutes are raised to 15, so 10 is stored as 15.
        prefs(ctx).edit().putInt(KEY_SESSION_LIMIT_MIN, Math.max(15, minutes)).apply();
    }

    // --- Self-exclusion ---

    public static void selfExcludeHours(Context ctx, int hours) {
        // Casting to long before multiplying keeps large spans exact: 720 hours is 2,592,000,000
        // ms, beyond the int range. Zero or negative hours give a time at or before now, so
        // isSelfExcluded returns false.
        long until = System.currentTimeMillis() + (long) hours * 3_600_000L;
        prefs(ctx).edit().putLong(KEY_SELF_EXCLUDE_UNTIL, until).apply();
    }

    public static boolean isSelfExcluded(Context ctx) {
        long until = prefs(ctx).getLong(KEY_SELF_EXCLUDE_UNTIL, 0);
        // The default 0 is always in the past, so a player who never self-excluded is not
        // excluded; the check is strict, so the exact end millisecond already counts as free.
        return until > System.currentTimeMillis();
    }

    public static long selfExcludeUntil(Context ctx) {
        // Raw epoch-millisecond end time, 0 when never set; it may already lie in the past.
        return prefs(ctx).getLong(KEY_SELF_EXCLUDE_UNTIL, 0);
    }

    // --- Helpers ---

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * On the very first call the stored day is "", so the total is zeroed and today is stamped.
     */
    private static void rolloverIfNewDay(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String today = todayKey();
        String last = p.getString(KEY_DAILY_RESET_DATE, "");
        if (!today.equals(last)) {
            p.edit()
             .putString(KEY_DAILY_RESET_DATE, today)
             .putInt(KEY_DAILY_DEPOSIT_USED, 0)
             .apply();
        }
    }

    private static String todayKey() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based and no part is padded; the string is only compared for
        // equality, never parsed, and uses the device's default time zone, so the day turns over
        // at local midnight.
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }
}
