/*
 * Game invitation record in Firebase, linked to a contest by contestId, with host, fee, prize,
 * status and expiry fields. The key and joinedCount are excluded from the stored value.
 */
package com.telrorix.king.models.social;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class GameRequest {
    /** Linked contest key. */
    public String contestId;
    public String hostUid;
    public String hostName;
    public String hostPhoto;
    public String matchType;
    public int entryFee;
    public int prize;
    public int maxPlayers;
    public String status;
    public boolean freePlay;
    public long createdAt;
    public long expiresAt;
    @Exclude public String key;
    @Exclude public int joinedCount;

    public GameRequest() {}
}
