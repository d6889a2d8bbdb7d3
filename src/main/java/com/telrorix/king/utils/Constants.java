/*
 * Holds app-wide constants: database node names, realtime game keys, intent extras and preference
 * keys, game rules and timings, wallet and referral amounts, payment endpoints and the five Play
 * coin SKUs. The static helpers map between top-up amounts, SKUs, bonus coins and player counts,
 * and normalize targets and play modes. Unknown or null input never throws; each helper returns a
 * fixed default instead (target 100, classic mode, coins_999 above 499, 0 coins, 2 players).
 */
package com.telrorix.king.utils;

public class Constants {

    // The backend.base.url setting points it elsewhere (tests and the local start).
    public static final String BACKEND_BASE_URL = System.getProperty("backend.base.url", "https://backend.example/");

    // Database node names.
    public static final String NODE_USERS = "users";
    public static final String NODE_MATCHMAKING = "matchmaking";
    public static final String NODE_ACTIVE_GAMES = "activeGames";
    public static final String NODE_TRANSACTIONS = "transactions";
    public static final String NODE_ANNOUNCEMENTS = "announcements";
    public static final String NODE_CONTESTS = "contests";
    public static final String NODE_PUBLIC_FEED = "publicFeed";
    public static final String NODE_PUBLIC_WITHDRAW = "publicWithdrawRequests";
    public static final String NODE_MATCHES = "matches";

    // ── Match types ──────────────────────────────────────────────────────
    public static final String M_1V1 = "1v1";
    public static final String M_1V2 = "1v2";
    public static final String M_1V3 = "1v3";
    public static final String M_1V4 = "1v4";

    // ── Game rules ───────────────────────────────────────────────────────
    public static final int TURN_DURATION_MS = 60_000;   // 60 s per turn
    public static final int MAX_CHANCES = 3;
    public static final int DEFAULT_GAME_TARGET = 100;
    public static final int GAME_TARGET_50         = 50;
    public static final int GAME_TARGET_100        = 100;
    /**
     * Aliases the 100 target, the same value as DEFAULT_GAME_TARGET.
     */
    public static final int GAME_TARGET            = GAME_TARGET_100;
    public static final String PLAY_MODE_CLASSIC   = "classic";
    public static final String PLAY_MODE_HOLD_ROLL = "holdroll";
    public static final String DEFAULT_PLAY_MODE   = PLAY_MODE_CLASSIC;

    public static final int COUNTDOWN_THRESHOLD_MS = 10000;
    public static final int COUNTDOWN_HIDE_BELOW_MS = 350;
    public static final int LOWTIME_THRESHOLD_MS = 2000;
    public static final int MATCHING_TIMEOUT_MS = 10000;
    public static final int MATCH_FOUND_DELAY_MS = 3000;
    public static final int QUIT_PENALTY_COINS = 0;

    // ── Bot roll timing ──────────────────────────────────────────────────
    public static final int BOT_ROLL_MIN_MS = 180;
    public static final int BOT_ROLL_MAX_MS = 380;
    /**
     * BotFactory clamps the pace-scaled jitter to FLOOR..CEIL; with these values the smallest
     * scaled jitter, 180 × 0.55 ≈ 99 ms, is raised to 160 ms, and the largest, 379 × 1.80 ≈ 682
     * ms, stays below 1100 ms.
     */
    public static final int BOT_ROLL_FLOOR_MS = 160;
    public static final int BOT_ROLL_CEIL_MS = 1100;

    // 1 coin = ₹1 wallet currency.
    public static final double COIN_TO_DOLLAR = 0.012;
    public static final int COIN_TO_RUPEE = 1;
    // Minimum top-up.
    public static final int MIN_TOPUP_INR = 49;
    public static final int MIN_WITHDRAW = 100;
    public static final int MAX_DAILY_WITHDRAW = 2000;
    public static final int GST_PERCENT_GAME = 2;
    public static final int GST_PERCENT_WITHDRAW = 15;

    // ── Referral rewards ─────────────────────────────────────────────────
    public static final long REF_FIRST_50_REFEREE_REWARD = 5L;
    public static final long REF_FIRST_50_REFERRER_REWARD = 10L;
    /**
     * The same 49 as MIN_TOPUP_INR and as the smallest coin SKU.
     */
    public static final long REF_FIRST_RECHARGE_MIN_INR = 49L;
    public static final long REF_STANDARD_REFEREE_REWARD = 10L;
    public static final long REF_STANDARD_REFERRER_REWARD = 10L;

    public static final String KEY_GAME_GIFTS = "giftEvents";
    /**
     * Holds the same string as KEY_GAME_CHAT.
     */
    public static final String ROOM_EVENT_CHAT = "chat";
    public static final String ROOM_EVENT_GIFT = "gift";
    public static final int MAX_ROOM_EVENTS = 80;

    /**
     * The timeout equals three 4 s heartbeat intervals, or 24 ticks of 500 ms.
     */
    public static final long HOST_TIMEOUT_MS       = 12_000L;
    public static final long HOST_HEARTBEAT_INTERVAL_MS   = 4_000L;
    public static final long HOST_TICK_MS                 = 500L;

    // ── Realtime keys used by matchmaking + game engine ──────────────────
    public static final String KEY_GAME_CHAT            = "chat";
    public static final String KEY_GAME_BOT_ROLL_SEQ = "botRollSeq";
    public static final String KEY_GAME_CHANCES = "chancesLeft";
    public static final String KEY_GAME_CURRENT_TURN = "currentTurn";
    public static final String KEY_GAME_ELIMINATED = "eliminated";
    public static final String KEY_GAME_FINISHED_AT = "finishedAt";
    public static final String KEY_GAME_HAS_HUMANS = "hasHumans";
    public static final String KEY_GAME_HOST_HEARTBEAT = "hostHeartbeat";
    public static final String KEY_GAME_HOST_UID = "hostUid";
    public static final String KEY_GAME_LAST_ROLL = "lastRoll";
    public static final String KEY_GAME_LAST_SEEN = "lastSeen";
    public static final String KEY_GAME_LEFT = "leftGame";
    public static final String KEY_GAME_PLAYERS = "players";
    public static final String KEY_GAME_PLAY_MODE = "playMode";
    public static final String KEY_GAME_PRESENCE = "presence";
    public static final String KEY_GAME_ROOM_EVENTS = "roomEvents";
    public static final String KEY_GAME_STATUS = "status";
    public static final String KEY_GAME_TIMEOUT_SEQ = "timeoutSeq";
    public static final String KEY_GAME_TURN_DEADLINE = "turnDeadline";
    public static final String KEY_GAME_TURN_SCORE = "turnScore";
    public static final String KEY_GAME_TURN_SEQ = "turnSeq";
    public static final String KEY_GAME_TURN_START = "turnStartedAt";
    public static final String KEY_GAME_WINNER_IDX = "winnerIdx";
    public static final String KEY_GAME_WINNER_UID = "winnerUid";

    public static final String STATUS_STARTED = "STARTED";
    public static final String STATUS_FINISHED = "FINISHED";

    // ── Intent extras ────────────────────────────────────────────────────
    public static final String EXTRA_CONTEST_ID = "contest_id";
    public static final String EXTRA_ENTRY_FEE = "entry_fee";
    public static final String EXTRA_FREE_PLAY = "free_play";
    public static final String EXTRA_GAME_CODE = "game_code";
    public static final String EXTRA_GAME_ID = "game_id";
    public static final String EXTRA_MATCH_TYPE = "match_type";
    public static final String EXTRA_PLAY_MODE = "play_mode";
    public static final String EXTRA_PRIZE = "prize";
    public static final String EXTRA_SPECTATOR_MODE = "spectator_mode";
    public static final String EXTRA_TARGET_SCORE = "target_score";

    // ── Live game preferences ────────────────────────────────────────────
    public static final String PREFS_LIVE_GAME = "live_game_prefs";
    public static final String KEY_LIVE_END_REASON = "live_end_reason";
    public static final String KEY_LIVE_ENTRY_FEE = "live_entry_fee";
    public static final String KEY_LIVE_FREEPLAY = "live_freeplay";
    public static final String KEY_LIVE_GAME_ID = "live_game_id";
    public static final String KEY_LIVE_MATCH_TYPE = "live_match_type";
    public static final String KEY_LIVE_PLAYER_IDX = "live_player_idx";
    public static final String KEY_LIVE_PRIZE = "live_prize";
    public static final String KEY_LIVE_STATE = "live_state";
    public static final String LIVE_STATE_ACTIVE = "ACTIVE";
    public static final String LIVE_STATE_ENDED = "ENDED";

    public static final long TURN_TRANSITION_GRACE_MS        = 900L;

    // ── Payments ─────────────────────────────────────────────────────────
    public static final String RAZORPAY_KEY_ID = "YOUR_RAZORPAY_KEY_ID";
    /**
     * Concatenated when the class initializes, so the backend.base.url property only takes effect
     * if it is set before Constants is first loaded; the default base ends in a slash, so these
     * paths join onto it directly.
     */
    public static final String RZP_CREATE_ORDER_URL =
            BACKEND_BASE_URL + "apicode/api/razorpay/create-order.php";
    public static final String RZP_VERIFY_PAYMENT_URL =
            BACKEND_BASE_URL + "apicode/api/razorpay/verify-payment.php";
    /**
     * gpbProductFor and coinsForGpbProduct both use these same constants, so a SKU id changed here
     * changes in both mappings.
     */
    public static final String GPB_PRODUCT_49  = "coins_49";
    public static final String GPB_PRODUCT_199 = "coins_199";
    public static final String GPB_PRODUCT_299 = "coins_299";
    public static final String GPB_PRODUCT_499 = "coins_499";
    public static final String GPB_PRODUCT_999 = "coins_999";

    /** Only 50 and 100 are valid targets; anything else becomes 100. */
    public static int sanitizeTarget(int t) {
        // Example: 50 and 100 pass through unchanged, while 75, 0 or a negative value become 100.
        if (t == GAME_TARGET_50) return GAME_TARGET_50;
        if (t == GAME_TARGET_100) return GAME_TARGET_100;
        return GAME_TARGET_100;
    }

    public static String sanitizePlayMode(String m) {
        // The comparison ignores case, so "HoldRoll" becomes "holdroll"; null or any other value
        // becomes classic.
        if (PLAY_MODE_HOLD_ROLL.equalsIgnoreCase(m)) return PLAY_MODE_HOLD_ROLL;
        return PLAY_MODE_CLASSIC;
    }

    public static String gpbProductFor(long amountINR) {
        // The bounds are inclusive and round up to the next pack: 49 gives coins_49, 50 gives
        // coins_199 and 500 gives coins_999, while zero or a negative amount gives coins_49.
        if (amountINR <= 49)  return GPB_PRODUCT_49;
        if (amountINR <= 199) return GPB_PRODUCT_199;
        if (amountINR <= 299) return GPB_PRODUCT_299;
        if (amountINR <= 499) return GPB_PRODUCT_499;
        return GPB_PRODUCT_999;
    }

    /** Coins granted for a Play SKU, or 0 if unknown. */
    public static long coinsForGpbProduct(String pid) {
        // Matches exact SKU ids only; BillingHelper treats the 0 returned for null or unknown ids
        // as a signal to fall back to the amount the caller requested.
        if (pid == null) return 0L;
        switch (pid) {
            case GPB_PRODUCT_49:  return 49L;
            case GPB_PRODUCT_199: return 199L;
            case GPB_PRODUCT_299: return 299L;
            case GPB_PRODUCT_499: return 499L;
            case GPB_PRODUCT_999: return 999L;
            default: return 0L;
        }
    }

    public static long bonusCoinsFor(long amount) {
        // The thresholds are checked from high to low, so the first match wins: 999 gives 200, 600
        // gives 100, 299 gives 50 and 198 gives 0.
        if (amount >= 999) return 200L;
        if (amount >= 499) return 100L;
        if (amount >= 299) return 50L;
        if (amount >= 199) return 20L;
        return 0L;
    }

    /** Number of players for a match type; unknown types count as 1v1. */
    public static int playersForType(String type) {
        // The count is the player plus the opponents named in the type, so 1v3 gives 4; a null
        // type takes the same 2-player result as an unknown one.
        if (type == null) return 2;
        switch (type) {
            case M_1V1: return 2;
            case M_1V2: return 3;
            case M_1V3: return 4;
            case M_1V4: return 5;
            default: return 2;
        }
    }
}
