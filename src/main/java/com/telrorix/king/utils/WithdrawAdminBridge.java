/*
 * Watches the public withdraw request entries whose uid field equals the signed-in user and, when
 * an entry's status becomes terminal, settles the user's matching pending WITHDRAW transaction.
 * attach installs one child listener on that query, and every added or changed child goes through
 * handle. handle normalizes the status, claims the request id in a process-wide set, then reads
 * the user's WITHDRAW transactions once and rewrites the first pending match to SUCCESS or FAILED,
 * crediting back its amount when failed. The static query, listener and set are shared by all
 * calls, and attach and detach are synchronized on the class.
 */
package com.telrorix.king.utils;

import androidx.annotation.NonNull;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

/**
 * Listens to public withdraw request entries owned by the current user. When one
 * reaches SUCCESS/COMPLETED/COMPLETE or FAILED/REJECTED, the matching pending
 * WITHDRAW transaction (txnId == reqId, or keyed by reqId) under the user's
 * transactions is set to SUCCESS or FAILED.
 *
 * On FAILED/REJECTED it also refunds the coins.
 */
public final class WithdrawAdminBridge {

    private WithdrawAdminBridge() {}

    /**
     * Kept together so detach can remove exactly the listener that was added; both are null while
     * detached.
     */
    private static Query attachedQuery;
    private static ChildEventListener listener;
    /** Requests already settled in this process, so a refund is never paid twice. */
    private static final java.util.Set<String> SETTLED =
            java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    /**
     * Detaching first means repeated attach calls never stack listeners; with no signed-in user
     * the bridge stays detached.
     */
    public static synchronized void attach() {
        detach();
        final String uid = FirebaseHelper.uid();
        if (uid == null) return;

        attachedQuery = FirebaseHelper.publicWithdrawRequests()
                .orderByChild("uid").equalTo(uid);

        listener = new ChildEventListener() {
            // onChildAdded also fires for each entry already present when the listener is added,
            // so requests that became terminal while detached are settled as well.
            @Override public void onChildAdded(@NonNull DataSnapshot snap, String prev) { handle(snap); }
            @Override public void onChildChanged(@NonNull DataSnapshot snap, String prev) { handle(snap); }
            @Override public void onChildRemoved(@NonNull DataSnapshot snap) {}
            @Override public void onChildMoved(@NonNull DataSnapshot snap, String prev) {}
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        };
        attachedQuery.addChildEventListener(listener);
    }

    public static synchronized void detach() {
        try {
            // Removal errors are swallowed so the fields below are cleared either way.
            if (attachedQuery != null && listener != null) attachedQuery.removeEventListener(listener);
        } catch (Throwable ignored) {}
        attachedQuery = null;
        listener = null;
    }

    private static void handle(@NonNull DataSnapshot snap) {
        try {
            final String reqId = snap.getKey();
            final String status = snap.child("status").getValue(String.class);
            if (reqId == null || status == null) return;
            // Locale.ROOT keeps case folding independent of the device locale, so "failed" becomes
            // "FAILED" even where the default locale maps i to a dotted capital.
            final String norm = status.toUpperCase(Locale.ROOT);
            final boolean done = "SUCCESS".equals(norm) || "COMPLETED".equals(norm) || "COMPLETE".equals(norm);
            final boolean failed = "FAILED".equals(norm) || "REJECTED".equals(norm);
            if (!done && !failed) return; // not terminal yet
            // The claim happens before the asynchronous read, and it is released again when that
            // read is cancelled or a refund write fails.
            if (!SETTLED.add(reqId)) return; // two quick changes would both still read PENDING

            final String uid = FirebaseHelper.uid();
            if (uid == null) return;

            final DatabaseReference txnRoot = FirebaseHelper.currentUser().child("transactions");
            // Only WITHDRAW children are fetched, once; status and id matching happen on the
            // client.
            txnRoot.orderByChild("type").equalTo("WITHDRAW")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot s) {
                            for (DataSnapshot ds : s.getChildren()) {
                                String tId = ds.child("txnId").getValue(String.class);
                                String currentStatus = ds.child("status").getValue(String.class);
                                if (currentStatus == null) continue;
                                String cs = currentStatus.toUpperCase(Locale.ROOT);
                                if (!"PENDING".equals(cs)) continue;
                                // A transaction matches when its txnId field or its own key equals
                                // the request id; non-pending ones are skipped, so an already
                                // settled transaction is never rewritten.
                                if (!reqId.equals(tId) && !reqId.equals(ds.getKey())) continue;

                                // Update the matching pending transaction's status.
                                String newStatus = done ? "SUCCESS" : "FAILED";
                                txnRoot.child(ds.getKey()).child("status").setValue(newStatus);

                                // Refund coins if admin rejected/failed the withdrawal.
                                if (failed) {
                                    Long amt = ds.child("amount").getValue(Long.class);
                                    // Null, zero or negative amounts get no refund, but the
                                    // transaction still becomes FAILED.
                                    if (amt != null && amt > 0) {
                                        FirebaseHelper.changeCoins(amt, (ok, b) -> {
                                            if (!ok) {
                                                // Refund not written: keep the transaction pending so it is settled again.
                                                txnRoot.child(ds.getKey()).child("status").setValue("PENDING");
                                                SETTLED.remove(reqId);
                                            }
                                        });
                                    }
                                }
                                // At most one matching pending transaction is settled per event.
                                break;
                            }
                        }
                        // Releasing the claim lets a later event for this request try again.
                        @Override public void onCancelled(@NonNull DatabaseError error) { SETTLED.remove(reqId); }
                    });
        } catch (Throwable ignored) {}
    }
}
