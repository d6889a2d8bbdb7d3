package com.telrorix.king.models;

import com.google.firebase.database.IgnoreExtraProperties;

/** Voice participant state synced through Firebase for a live game room. */
@IgnoreExtraProperties
public class VoiceParticipantState {
    /**
     * Fields map one-to-one to stored children; unknown stored keys are ignored on read.
     */
    public String uid;
    public String name;
    public boolean spectator;
    public boolean isBot;
    public boolean micEnabled;
    public boolean speaking;
    public long updatedAt;
}
