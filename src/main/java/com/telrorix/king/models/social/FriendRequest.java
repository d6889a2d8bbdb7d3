/*
 * Incoming friend request kept in Firebase. Sender details, creation time and status are stored,
 * while the key, sender level and sender coins are excluded and set locally after reading.
 */
package com.telrorix.king.models.social;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class FriendRequest {
    public String fromUid;
    public String fromName;
    public String fromPhoto;
    public String fromReferralCode;
    public long createdAt;
    /** Request status; starts as PENDING. */
    public String status;

    @Exclude public String key;
    @Exclude public long fromLevel;
    @Exclude public long fromCoins;

    public FriendRequest() {}

    public FriendRequest(String fromUid, String fromName, String fromPhoto, String fromReferralCode) {
        this.fromUid = fromUid;
        this.fromName = fromName;
        // A null photo or referral code becomes an empty string, so this constructor never stores
        // null for those two fields.
        this.fromPhoto = fromPhoto == null ? "" : fromPhoto;
        this.fromReferralCode = fromReferralCode == null ? "" : fromReferralCode;
        this.createdAt = System.currentTimeMillis();
        this.status = "PENDING";
    }
}
