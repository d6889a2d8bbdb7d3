package com.telrorix.king.models.social;

/** Player in a live match who can receive a gift. */
public class GameGiftTarget {
    /**
     * playerIdx and uid are stored as given; nothing here checks that they refer to the same
     * player.
     */
    public final int playerIdx;
    public final String uid;
    public final String name;
    public final String photoUrl;

    public GameGiftTarget(int playerIdx, String uid, String name, String photoUrl) {
        this.playerIdx = playerIdx;
        this.uid = uid;
        this.name = name;
        this.photoUrl = photoUrl;
    }
}
