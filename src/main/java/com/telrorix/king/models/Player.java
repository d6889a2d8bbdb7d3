package com.telrorix.king.models;

/**
 * Represents a player participating in a match.
 * Used to track player state during active gameplay.
 */
public class Player {

    /** Unique identifier of the player. */
    public String uid;

    /** Display name of the player. */
    public String name;

    /** URL of the player's profile photo. */
    public String photoUrl;

    /** Whether this player is controlled by AI rather than a human. */
    public boolean isBot;

    /** Current score accumulated by this player in the match. */
    public int score;

    /** Empty constructor. */
    public Player() {}

    /**
     * Full constructor for creating a player in a match.
     *
     * @param uid      Player UID.
     * @param name     Display name.
     * @param photoUrl Profile photo URL.
     * @param isBot    true if the player is a bot.
     */
    public Player(String uid, String name, String photoUrl, boolean isBot) {
        // Nothing is checked here; a null uid, name or photoUrl is stored as given.
        this.uid = uid;
        this.name = name;
        this.photoUrl = photoUrl;
        this.isBot = isBot;
        // Every player, bot or human, enters the match with a score of 0.
        this.score = 0;
    }
}
