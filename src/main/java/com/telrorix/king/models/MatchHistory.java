package com.telrorix.king.models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a completed match entry stored in Firebase Realtime Database.
 * Stores details about a match result for display in the match history screen.
 */
@IgnoreExtraProperties
public class MatchHistory {

    /** Match key; not part of the stored value. */
    @Exclude
    public String matchId;

    /** Match result. */
    public String result;

    /** Final score achieved by the local player. */
    public int score;

    /** Prize coins for this match. */
    public long prize;

    /** Entry fee paid to join this match. */
    public long entryFee;

    /** Display label for the match type. */
    public String matchType;

    /** Timestamp when the match was completed. */
    public long date;

    /** Display names of the opponents in this match. */
    public List<String> opponents = new ArrayList<>();

    /** Reason the match ended. */
    public String endReason;

    /** The local player's rank in the final standings. */
    public int myRank;

    /** Total number of players in the match. */
    public int totalPlayers;

    /** Empty constructor required by Firebase. */
    public MatchHistory() {}

    /**
     * Full constructor for creating a MatchHistory entry.
     *
     * @param result     Match outcome.
     * @param score      Local player's final score.
     * @param prize      Prize coins.
     * @param entryFee   Entry fee paid for this match.
     * @param matchType  Display label of the match format.
     * @param opponents  Names of the opponents in the match.
     */
    public MatchHistory(String result, int score, long prize,
                        long entryFee, String matchType, List<String> opponents) {
        // Rank and player count are not parameters here, so both start at 0 below.
        this.result = result;
        this.score = score;
        this.prize = prize;
        this.entryFee = entryFee;
        this.matchType = matchType;
        // The list is stored as passed. A null argument replaces the empty default list with null.
        this.opponents = opponents;
        // date is the construction time in epoch milliseconds, taken when this entry is built.
        this.date = System.currentTimeMillis();
        // endReason starts equal to result until it is set separately.
        this.endReason = result; // Default end reason mirrors result
        this.myRank = 0;
        this.totalPlayers = 0;
    }
}
