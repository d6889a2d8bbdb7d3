/*
 * Friend link record for Firebase. Only since and referralCode are stored; uid, name, photo,
 * level, coins and online status are excluded from the stored value and filled in locally.
 */
package com.telrorix.king.models.social;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class Friend {
    public long since;
    public String referralCode;

    @Exclude public String uid;
    @Exclude public String name;
    @Exclude public String photoUrl;
    @Exclude public long level;
    @Exclude public long coins;
    @Exclude public boolean online;

    public Friend() {}

    public Friend(String uid, long since, String referralCode) {
        this.uid = uid;
        this.since = since;
        this.referralCode = referralCode;
    }
}
