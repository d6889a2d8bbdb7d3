package com.telrorix.king.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Represents an open contest posted by a user that others can join.
 */
@IgnoreExtraProperties
public class Contest {

    /** Contest key — assigned locally (not part of Firebase value). */
    @Exclude
    public String contestId;

    /** Match type label. */
    public String matchType;
    /** Entry fee in coins. */
    public int entryFee;
    /** Prize in coins. */
    public int prize;
    /** Maximum number of players in the contest. */
    public int maxPlayers;
    /** Players who have already joined this contest. */
    public int playersJoined;
    /** Win chance percentage. */
    public int winChance;
    /**
     * Target score of the game.
     * Allowed values: 50 or 100. Defaults to 100.
     */
    public int targetScore = 100;
    /**
     * Which ruleset this contest is played under.
     * "classic" or "holdroll". Defaults to "classic".
     */
    public String playMode = "classic";

    /** Timestamp when the contest was posted. */
    public long createdAt;

    /** Empty constructor required by Firebase. */
    public Contest() {}

    /** Contest constructor using defaults (target=100, playMode=classic). */
    public Contest(String matchType, int entryFee, int prize,
                   int maxPlayers, int winChance) {
        // Delegates to the full constructor, so the same checks on target score and play mode
        // apply here.
        this(matchType, entryFee, prize, maxPlayers, winChance, 100, "classic");
    }

    /** Contest constructor with target score (50 or 100). */
    public Contest(String matchType, int entryFee, int prize,
                   int maxPlayers, int winChance, int targetScore) {
        // Play mode falls back to "classic"; the full constructor still checks targetScore.
        this(matchType, entryFee, prize, maxPlayers, winChance, targetScore, "classic");
    }

    /** Full constructor with target score and play mode. */
    public Contest(String matchType, int entryFee, int prize,
                   int maxPlayers, int winChance, int targetScore, String playMode) {
        this.matchType = matchType;
        this.entryFee = entryFee;
        this.prize = prize;
        this.maxPlayers = maxPlayers;
        // A new contest always starts with nobody joined.
        this.playersJoined = 0;
        this.winChance = winChance;
        // Any value other than 50 or 100 is stored as 100. For example, 75 or 0 becomes 100.
        this.targetScore = (targetScore == 50 || targetScore == 100) ? targetScore : 100;
        // The match ignores case, so "HoldRoll" is stored as "holdroll". Null or any other text
        // becomes "classic".
        this.playMode = "holdroll".equalsIgnoreCase(playMode) ? "holdroll" : "classic";
        this.createdAt = System.currentTimeMillis();
    }
}
