/*
 * Gift choice for a live match: an id, display name, emoji and coin cost, all final and fixed at
 * construction.
 */
package com.telrorix.king.models.social;

/** Gift option shown in live match. */
public class GameGiftOption {
    public final String id;
    public final String name;
    public final String emoji;
    public final int coins;

    public GameGiftOption(String id, String name, String emoji, int coins) {
        this.id = id;
        this.name = name;
        this.emoji = emoji;
        this.coins = coins;
    }
}
