package com.telrorix.king.models;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Represents one wallet history entry stored under the user's transactions node
 * in Firebase Realtime Database.
 */
@IgnoreExtraProperties
public class Transaction {

    /** Transaction type, e.g. ADD, WITHDRAW, WIN, LOSS, ENTRY, REFUND. */
    public String type;

    /** Amount in coins. */
    public long amount;

    /** Transaction status, e.g. SUCCESS or PENDING. */
    public String status;

    /** Free-text note shown in the history list. */
    public String note;

    /** Timestamp when the transaction was created. */
    public long date;

    /** Request id of a withdrawal; matched by WithdrawAdminBridge. */
    public String txnId;

    /** Empty constructor required by Firebase. */
    public Transaction() {}

    /**
     * Full constructor for creating a Transaction entry.
     *
     * @param type   Transaction type.
     * @param amount Amount in coins.
     * @param status Transaction status.
     * @param note   Note shown in the history list.
     */
    public Transaction(String type, long amount, String status, String note) {
        this.type = type;
        this.amount = amount;
        this.status = status;
        this.note = note;
        this.date = System.currentTimeMillis();
    }
}
