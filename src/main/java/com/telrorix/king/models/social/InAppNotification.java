/*
 * Notification record for the bell list. Type, text, sender, an optional contest key, creation
 * time and the seen flag are stored, while the database key is excluded and set locally.
 */
package com.telrorix.king.models.social;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

/**
 * In-app Firebase notification (bell list).
 */
@IgnoreExtraProperties
public class InAppNotification {
    public String type;
    public String title;
    public String message;
    public String fromUid;
    public String fromName;
    public String fromPhoto;
    /** Related contest key. */
    public String contestId;
    public long createdAt;
    public boolean seen;

    @Exclude public String key;

    public InAppNotification() {}

    /**
     * Stamps the current time and marks the entry unseen. A null sender name or photo becomes an
     * empty string, and contestId is left unset for the caller.
     */
    public InAppNotification(String type, String title, String message,
                             String fromUid, String fromName, String fromPhoto) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.fromUid = fromUid;
        this.fromName = fromName == null ? "" : fromName;
        this.fromPhoto = fromPhoto == null ? "" : fromPhoto;
        this.createdAt = System.currentTimeMillis();
        this.seen = false;
    }
}
