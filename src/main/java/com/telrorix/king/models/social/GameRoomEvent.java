/*
 * Firebase record for one table event: sender and recipient identity with their indexes, optional
 * gift details and message text, and a timestamp. It has only the default constructor.
 */
package com.telrorix.king.models.social;

import com.google.firebase.database.IgnoreExtraProperties;

/** Live match table event shown to all players. */
@IgnoreExtraProperties
public class GameRoomEvent {
    public String type;
    public String eventId;
    public String senderUid;
    public String senderName;
    public String senderPhoto;
    public int senderIdx;
    public String recipientUid;
    public String recipientName;
    public String recipientPhoto;
    public int recipientIdx;
    public String giftId;
    public String giftName;
    public String giftEmoji;
    public long giftCoins;
    public String message;
    public long timestamp;
}
