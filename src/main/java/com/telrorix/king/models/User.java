package com.telrorix.king.models;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Represents a user profile stored in Firebase Realtime Database.
 * Contains coin balance, match statistics, and referral information.
 */
@IgnoreExtraProperties
public class User {

    /** Firebase Authentication UID of the user. */
    public String uid;

    /** Display name of the user. */
    public String name;

    /** Email address of the user. */
    public String email;

    /** URL of the user's profile photo. */
    public String photoUrl;

    /** Current coin balance. */
    public long coins;

    /** Free coins. */
    public long freeCoins;

    /** Bonus coins. */
    public long bonusCoins;

    /** Current player level. */
    public int level;

    /** Total number of matches this user has played. */
    public long totalMatches;

    /** Total number of matches this user has won. */
    public long matchesWon;

    /** Win rate. */
    public double winRate;

    /** User's global rank. */
    public long rank;

    /** Timestamp when the user account was created. */
    public long createdAt;

    /** Referral code assigned to this user for sharing. */
    public String referralCode;

    /** Total amount withdrawn by this user today. */
    public long todayWithdrawnAmount;

    /** Last withdrawal day. */
    public long lastWithdrawDay;

    /** Empty constructor required by Firebase for deserialization. */
    public User() {}

    /**
     * Full constructor for creating a new user profile.
     *
     * @param uid      Firebase Auth UID of the user.
     * @param name     Display name.
     * @param email    Email address.
     * @param photoUrl Profile photo URL.
     */
    public User(String uid, String name, String email, String photoUrl) {
        this.uid = uid;
        this.name = name;
        this.email = email;
        this.photoUrl = photoUrl;
        // A new profile starts with 100 coins and 50 free coins, and no bonus coins.
        this.coins = 100;
        this.freeCoins = 50;
        this.bonusCoins = 0;
        this.level = 1;
        this.totalMatches = 0;
        this.matchesWon = 0;
        this.winRate = 0.0;
        this.rank = 0;
        this.createdAt = System.currentTimeMillis();
        // Generate a personal referral code: DICE + first 8 chars of uid
        this.referralCode = generateRefCode(uid);
        this.todayWithdrawnAmount = 0;
        // Both withdrawal fields start at 0 for a new account.
        this.lastWithdrawDay = 0;
    }

    /**
     * Generates a referral code from the user's UID.
     * Format: "DICE" + 8 uppercase characters from uid, padded with '0' if shorter.
     */
    private String generateRefCode(String uid) {
        // For UIDs of 8 or more characters, the first 8 are uppercased. For example, "abcd1234xyz"
        // gives "DICEABCD1234".
        if (uid != null && uid.length() >= 8) return ("DICE" + uid.substring(0, 8)).toUpperCase();
        if (uid != null && !uid.isEmpty()) {
            StringBuilder sb = new StringBuilder(uid.toUpperCase());
            while (sb.length() < 8) sb.append('0');
            return "DICE" + sb.substring(0, 8);
        }
        // A null or empty uid gets this fixed code, so all such users share the same referral
        // code.
        return "DICE00000000";
    }
}
