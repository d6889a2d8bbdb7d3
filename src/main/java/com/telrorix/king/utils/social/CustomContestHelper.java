/*
 * Static helpers run the lifecycle of a player-hosted custom contest in the realtime database:
 * create and invite, join, leave, decline, start and cancel. Creation optionally debits the host's
 * coins, writes a contest node that already lists the host as joined, copies a request payload
 * into each invitee's game requests and then pushes notifications. Joining and leaving reread the
 * contest and then apply their change inside a database transaction, so concurrent joiners cannot
 * exceed the player limit. Starting turns the joined list into a new active game, while cancelling
 * marks the contest cancelled and refunds every joined player. All coin movements go through the
 * debit and refund helpers at the end, which use transactions on the user's coins node.
 */
package com.telrorix.king.utils.social;

import com.telrorix.king.models.Transaction;
import com.telrorix.king.models.social.InAppNotification;
import com.telrorix.king.utils.Constants;
import com.telrorix.king.utils.FirebaseHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CustomContestHelper {

    /**
     * The private constructor blocks instantiation, because every member is static.
     */
    private CustomContestHelper() {}

    /**
     * Carries success plus a message to show; on a successful start the message is the new game
     * id, and a successful debit passes a null message.
     */
    public interface SimpleCallback {
        void onDone(boolean success, String message);
    }

    /**
     * Reports the pushed contest key on success; on any failure the contest id is null and the
     * message says why.
     */
    public interface CreateCallback {
        void onResult(boolean success, String contestId, String message);
    }

    public static void createAndInvite(String matchType, int maxPlayers, int entryFee, int prize,
                                       boolean freePlay, List<String> invitedFriendUids,
                                       CreateCallback cb) {
        // Falls back to a target score of 100 and the "classic" play mode.
        createAndInvite(matchType, maxPlayers, entryFee, prize, freePlay,
                100, "classic", invitedFriendUids, cb);
    }

    /** Default-playMode overload. */
    public static void createAndInvite(String matchType, int maxPlayers, int entryFee, int prize,
                                       boolean freePlay, int targetScore,
                                       List<String> invitedFriendUids,
                                       CreateCallback cb) {
        // Passes "classic" as the play mode; the target score is taken from the caller.
        createAndInvite(matchType, maxPlayers, entryFee, prize, freePlay, targetScore,
                "classic", invitedFriendUids, cb);
    }

    /**
     * Full create call. Both {@code targetScore} and {@code playMode} propagate
     * into the contest doc and the game-request payload so every player who
     * joins ends up at the same match configuration.
     */
    public static void createAndInvite(String matchType, int maxPlayers, int entryFee, int prize,
                                       boolean freePlay, int targetScore, String playMode,
                                       List<String> invitedFriendUids,
                                       CreateCallback cb) {
        // Every path below needs the signed-in uid, both as host and as the account charged; with
        // no uid nothing is written.
        final String myUid = FirebaseHelper.uid();
        if (myUid == null) {
            if (cb != null) cb.onResult(false, null, "Login required");
            return;
        }
        // A contest needs at least two seats, the host plus one more; a maxPlayers of 0 or 1 is
        // rejected before any coins move.
        if (matchType == null || maxPlayers < 2) {
            if (cb != null) cb.onResult(false, null, "Invalid contest");
            return;
        }
        // Both values go through the shared sanitizers, so the contest doc and the invite payload
        // always carry the same normalised configuration.
        final int finalTarget = Constants.sanitizeTarget(targetScore);
        final String finalPlayMode = Constants.sanitizePlayMode(playMode);

        // The invite list is copied, so later changes the caller makes to its own list do not
        // reach the asynchronous callbacks; a null list becomes empty, which skips the invite
        // step.
        final List<String> safeInvites = invitedFriendUids == null
                ? new ArrayList<>() : new ArrayList<>(invitedFriendUids);

        // No coins move when freePlay is set or the fee is zero or negative; a freePlay contest
        // with a positive fee still skips the debit.
        if (freePlay || entryFee <= 0) {
            doCreateInDb(myUid, matchType, maxPlayers, entryFee, prize, freePlay,
                    finalTarget, finalPlayMode, safeInvites, cb);
            return;
        }

        // Paid contest — debit host first
        debitEntryFee(myUid, entryFee, (paid, why) -> {
            // The debit failed, either because the write did not land or because the coins were
            // too few, so the reason is passed through and nothing is created.
            if (!paid) {
                if (cb != null) cb.onResult(false, null, why);
                return;
            }
            // The ENTRY ledger record is written only after the debit has committed, and before
            // the contest write is attempted.
            FirebaseHelper.addTransaction(new Transaction("ENTRY", entryFee, "SUCCESS",
                    "Custom contest (" + matchType.toUpperCase(Locale.ROOT) + ")"));
            // The callback is wrapped so that a failed contest write hands the host's fee back
            // through refundCoins before the caller hears the result.
            doCreateInDb(myUid, matchType, maxPlayers, entryFee, prize, freePlay,
                    finalTarget, finalPlayMode, safeInvites, (ok, contestId, msg) -> {
                if (!ok) {
                    // refund the host
                    refundCoins(myUid, entryFee, "Custom contest creation failed");
                }
                // The caller gets the inner result unchanged, whether it succeeded or failed.
                if (cb != null) cb.onResult(ok, contestId, msg);
            });
        });
    }

    /**
     * Reads the host's profile, builds the contest doc with the host already in joined, writes it,
     * and then fans out invites. The callback fires exactly once per call: on the failed contest
     * write, on the empty invite list, or after the invite update completes.
     */
    private static void doCreateInDb(String myUid, String matchType, int maxPlayers,
                                     int entryFee, int prize, boolean freePlay,
                                     int targetScore, String playMode,
                                     List<String> invitedFriendUids,
                                     CreateCallback cb) {
        // A failed or empty profile read does not block creation; the name falls back to "Host"
        // and the photo to an empty string.
        FirebaseHelper.user(myUid).get().addOnCompleteListener(t -> {
            String name = (t.isSuccessful() && t.getResult() != null)
                    ? t.getResult().child("name").getValue(String.class) : "Host";
            // The profile read can succeed while the name field is missing, so null is replaced
            // here as well.
            if (name == null) name = "Host";
            String photo = (t.isSuccessful() && t.getResult() != null)
                    ? t.getResult().child("photoUrl").getValue(String.class) : "";
            if (photo == null) photo = "";

            // push() makes a unique key on the client, so the id is known before anything is
            // written and can seed the game code.
            DatabaseReference ref = SocialHelper.customContests().push();
            String contestId = ref.getKey();
            long now = System.currentTimeMillis();
            // 300000 ms gives the contest five minutes from the client's clock before it expires.
            long expiresAt = now + 300000L;

            // Produces a six-digit code derived from the new key and the current time; see
            // buildNumericCode for the range.
            String gameCode = buildNumericCode(contestId, now);

            Map<String, Object> doc = new HashMap<>();
            doc.put("contestId", contestId);
            doc.put("hostUid", myUid);
            doc.put("hostName", name);
            doc.put("hostPhoto", photo);
            doc.put("matchType", matchType);
            doc.put("maxPlayers", maxPlayers);
            doc.put("entryFee", entryFee);
            doc.put("prize", prize);
            doc.put("freePlay", freePlay);
            // Persist the chosen board length AND rule-mode so every joiner can
            // read it and start the match at the exact same configuration.
            doc.put("targetScore", targetScore);
            doc.put("playMode", playMode);
            // createdAt is the server's timestamp here, while the copy sent to invitees uses the
            // local `now`.
            doc.put("createdAt", ServerValue.TIMESTAMP);
            doc.put("expiresAt", expiresAt);
            doc.put("status", "OPEN");
            doc.put("gameCode", gameCode);
            // With this flag true, joinContest admits anyone who reaches the contest, invited or
            // not, as long as a seat is free.
            doc.put("publicCodeJoin", true); // allow anyone with code to join (if not full)

            Map<String, Object> invited = new HashMap<>();
            // Duplicate uids in the list collapse into one map key.
            for (String u : invitedFriendUids) invited.put(u, true);
            doc.put("invited", invited);

            Map<String, Object> joined = new HashMap<>();
            Map<String, Object> hostInfo = new HashMap<>();
            hostInfo.put("name", name);
            hostInfo.put("photo", photo);
            hostInfo.put("ts", now);
            // Because the host is written into joined at creation, the host takes one of the
            // maxPlayers seats. For example, a maxPlayers of 2 leaves a single seat for a joiner.
            joined.put(myUid, hostInfo);
            doc.put("joined", joined);

            // These effectively-final copies let the nested completion lambdas use the profile
            // values, since the local variables are reassigned above.
            final String hostName = name;
            final String hostPhoto = photo;

            // Invites go out only after the contest node exists, so a request never points at a
            // contest that was not written.
            ref.setValue(doc).addOnCompleteListener(t2 -> {
                if (!t2.isSuccessful()) {
                    if (cb != null) cb.onResult(false, null, "Failed to create contest");
                    return;
                }

                // With no invitees the flow ends here, and the success message differs from the
                // invite path.
                if (invitedFriendUids.isEmpty()) {
                    if (cb != null) cb.onResult(true, contestId, "Contest created");
                    return;
                }

                Map<String, Object> updates = new HashMap<>();
                // One shared map serves as the value for every invitee path; it holds the same
                // fields as the contest doc, minus the invited and joined maps.
                Map<String, Object> requestBase = new HashMap<>();
                requestBase.put("contestId", contestId);
                requestBase.put("hostUid", myUid);
                requestBase.put("hostName", hostName);
                requestBase.put("hostPhoto", hostPhoto);
                requestBase.put("matchType", matchType);
                requestBase.put("maxPlayers", maxPlayers);
                requestBase.put("entryFee", entryFee);
                requestBase.put("prize", prize);
                requestBase.put("freePlay", freePlay);
                requestBase.put("targetScore", targetScore);
                requestBase.put("playMode", playMode);
                requestBase.put("createdAt", now);
                requestBase.put("expiresAt", expiresAt);
                requestBase.put("status", "OPEN");
                requestBase.put("gameCode", gameCode);
                requestBase.put("publicCodeJoin", true);

                // Each key is an absolute path from the root, so a single updateChildren call
                // writes every invitee's request in one multi-path update.
                for (String friendUid : invitedFriendUids) {
                    updates.put("/users/" + friendUid + "/gameRequests/" + contestId, requestBase);
                }

                // The listener does not read the update's outcome: notifications are pushed and
                // the success callback fires once the update completes.
                FirebaseHelper.root().updateChildren(updates).addOnCompleteListener(u -> {
                    // The loop runs over the list, not over the map, so a uid listed twice gets
                    // two notifications.
                    for (String friendUid : invitedFriendUids) {
                        InAppNotification n = new InAppNotification("GAME_REQUEST",
                                "Game invite from " + hostName,
                                "Tap Social → Game Requests or use code " + gameCode,
                                myUid, hostName, hostPhoto);
                        // The notification carries the contest key, which lets its receiver find
                        // both the contest and the matching game request.
                        n.contestId = contestId;
                        SocialHelper.pushNotification(friendUid, n);
                    }
                    if (cb != null) cb.onResult(true, contestId, "Invites sent");
                });
            });
        });
    }

    /**
     * Validates against a fresh read of the contest, then loads the joiner's profile, debits the
     * fee when it is a paid contest, and finally adds the joiner inside a transaction that
     * rechecks status, permission and capacity. If the transaction does not commit, any fee
     * already taken is refunded.
     */
    public static void joinContest(String contestId, SimpleCallback cb) {
        final String myUid = FirebaseHelper.uid();
        if (myUid == null) { if (cb != null) cb.onDone(false, "Login required"); return; }

        // The contest id is used as given; a missing contest, a failed read and an absent node all
        // produce the same "Contest not found" result.
        SocialHelper.customContest(contestId).get().addOnCompleteListener(t -> {
            if (!t.isSuccessful() || t.getResult() == null || !t.getResult().exists()) {
                if (cb != null) cb.onDone(false, "Contest not found"); return;
            }
            DataSnapshot snap = t.getResult();

            String status = snap.child("status").getValue(String.class);
            // Only the exact status "OPEN" is accepted here, so a missing status counts as closed.
            if (status == null || !"OPEN".equals(status)) {
                if (cb != null) cb.onDone(false, "Contest closed"); return;
            }

            Boolean invited = snap.child("invited").child(myUid).getValue(Boolean.class);
            Boolean publicCodeJoin = snap.child("publicCodeJoin").getValue(Boolean.class);
            // An explicit true under invited/{uid} or a true publicCodeJoin grants entry; a
            // missing or false value for both denies it.
            boolean canJoin = Boolean.TRUE.equals(invited) || Boolean.TRUE.equals(publicCodeJoin);
            if (!canJoin) {
                if (cb != null) cb.onDone(false, "You are not invited"); return;
            }

            // Already joined? succeed without re-charging.
            if (snap.child("joined").child(myUid).exists()) {
                // A repeat join succeeds without charging again, and it clears any pending request
                // for this contest.
                SocialHelper.gameRequestsOf(myUid).child(contestId).removeValue();
                if (cb != null) cb.onDone(true, "Joined"); return;
            }

            Integer entryFeeO = snap.child("entryFee").getValue(Integer.class);
            // A missing fee reads as 0 and a missing freePlay as false, so a contest without a fee
            // field never triggers a debit.
            int entryFee = entryFeeO == null ? 0 : entryFeeO;
            Boolean freePlayO = snap.child("freePlay").getValue(Boolean.class);
            boolean freePlay = freePlayO != null && freePlayO;

            // The profile is read so the joined entry carries a display name and photo, with
            // "Player" and an empty string as fallbacks.
            FirebaseHelper.user(myUid).get().addOnCompleteListener(u -> {
                String name = (u.isSuccessful() && u.getResult() != null)
                        ? u.getResult().child("name").getValue(String.class) : "Player";
                String photo = (u.isSuccessful() && u.getResult() != null)
                        ? u.getResult().child("photoUrl").getValue(String.class) : "";
                if (name == null) name = "Player";
                if (photo == null) photo = "";

                // These final copies exist so the transaction handler and the debit lambda, which
                // run later, can read the values.
                final String fName = name;
                final String fPhoto = photo;
                final int fFee = entryFee;
                final boolean fFree = freePlay;

                // Step 1 — transactionally mutate joined/{myUid}. If the contest
                // is full, closed or no longer joinable, the transaction aborts
                // and no writes happen.
                final boolean[] txnAlreadyJoined = {false};
                // One-element arrays let the anonymous handler record why it aborted; onComplete
                // reads them to choose the failure message.
                final boolean[] txnFull = {false};
                final boolean[] txnClosed = {false};
                final boolean[] txnInvited = {false};

                // Wrapped in a Runnable so the same join runs either directly for free contests or
                // from inside the debit callback for paid ones.
                Runnable atomicJoinWithRefundOnFail = () -> {
                    SocialHelper.customContest(contestId)
                            .runTransaction(new com.google.firebase.database.Transaction.Handler() {
                        @Override
                        public com.google.firebase.database.Transaction.Result doTransaction(MutableData md) {
                            // A transaction handler may first run against a null local value;
                            // returning success lets the database rerun it with the server data.
                            // If the node is really gone, the commit leaves nothing, and the
                            // !exists() check below treats that as a failure.
                            if (md.getValue() == null) return com.google.firebase.database.Transaction.success(md);
                            String st = md.child("status").getValue(String.class);
                            // The status and permission checks are repeated on the transactional
                            // data, because the contest may have closed or changed between the
                            // first read and this write.
                            if (st == null || !"OPEN".equals(st)) {
                                txnClosed[0] = true; return com.google.firebase.database.Transaction.abort();
                            }
                            Boolean curInvited = md.child("invited").child(myUid).getValue(Boolean.class);
                            Boolean curPublic  = md.child("publicCodeJoin").getValue(Boolean.class);
                            boolean allowed = Boolean.TRUE.equals(curInvited)
                                    || Boolean.TRUE.equals(curPublic);
                            if (!allowed) { txnInvited[0] = true; return com.google.firebase.database.Transaction.abort(); }

                            MutableData joinedNode = md.child("joined");
                            // A joiner already present is left untouched; the flag routes
                            // onComplete straight to the success path.
                            if (joinedNode.hasChild(myUid)) {
                                // Already in — treat as success but we know nothing changed
                                txnAlreadyJoined[0] = true;
                                return com.google.firebase.database.Transaction.success(md);
                            }
                            Integer maxP = md.child("maxPlayers").getValue(Integer.class);
                            // With no maxPlayers stored, capacity defaults to two.
                            if (maxP == null) maxP = 2;
                            long cur = 0;
                            // Counts every joined entry, including the host. For example, with
                            // maxPlayers 4 and three entries, cur is 3 and the join proceeds; with
                            // four entries, cur is 4 and the transaction aborts as full.
                            for (MutableData ch : joinedNode.getChildren()) cur++;
                            if (cur >= maxP) {
                                txnFull[0] = true; return com.google.firebase.database.Transaction.abort();
                            }
                            // The new entry has the same name, photo and ts shape the host entry
                            // gets at creation, which startContest later reads into the player
                            // list.
                            MutableData joinerEntry = joinedNode.child(myUid);
                            joinerEntry.child("name").setValue(fName);
                            joinerEntry.child("photo").setValue(fPhoto);
                            joinerEntry.child("ts")
                                    .setValue(System.currentTimeMillis());
                            return com.google.firebase.database.Transaction.success(md);
                        }

                        @Override
                        public void onComplete(DatabaseError error,
                                               boolean committed,
                                               DataSnapshot snap) {
                            // The already-joined case is checked first, so it reports success even
                            // though the transaction wrote nothing new.
                            if (txnAlreadyJoined[0]) {
                                SocialHelper.gameRequestsOf(myUid).child(contestId).removeValue();
                                if (cb != null) cb.onDone(true, "Joined"); return;
                            }
                            // An abort, an error or a vanished contest all land here.
                            if (!committed || snap == null || !snap.exists()) {
                                // Join write didn't land — refund the entry fee if we debited.
                                if (!fFree && fFee > 0) {
                                    // Adds the fee back with its own transaction on the coins
                                    // node, treating missing coins as zero; this path records the
                                    // refund through FirebaseHelper.addTransaction rather than
                                    // refundCoins.
                                    FirebaseHelper.user(myUid).child("coins")
                                            .runTransaction(new com.google.firebase.database.Transaction.Handler() {
                                        @Override
                                        public com.google.firebase.database.Transaction.Result doTransaction(MutableData md) {
                                            Long c = md.getValue(Long.class);
                                            if (c == null) c = 0L;
                                            md.setValue(c + fFee);
                                            return com.google.firebase.database.Transaction.success(md);
                                        }
                                        @Override public void onComplete(DatabaseError e, boolean b, DataSnapshot d2) { }
                                    });
                                    FirebaseHelper.addTransaction(new Transaction(
                                            "REFUND", fFee, "SUCCESS", "Join failed — refund"));
                                }
                                // Reasons are chosen in a fixed order: full, closed, not invited,
                                // then the database error text, then a generic retry message when
                                // there is no error text.
                                String why = txnFull[0] ? "Contest is full"
                                        : txnClosed[0] ? "Contest closed"
                                        : txnInvited[0] ? "You are not invited"
                                        : (error == null || error.getMessage() == null || error.getMessage().trim().isEmpty()
                                            ? "Couldn't join — please try again"
                                            : error.getMessage());
                                if (cb != null) cb.onDone(false, why);
                                return;
                            }
                            // Step 3 — side-effects only after atomic write succeeded
                            SocialHelper.gameRequestsOf(myUid).child(contestId).removeValue();
                            if (cb != null) cb.onDone(true, "Joined! Entering waiting room…");
                        }
                    });
                };

                // Step 2 — debit BEFORE the atomic join. If the join then fails,
                // the refund block above compensates. On insufficient funds we
                // stop without joining.
                if (!fFree && fFee > 0) {
                    // The fee is taken before the transaction, so a successful join is always
                    // already paid; insufficient coins or a failed debit stop the flow before the
                    // contest is touched.
                    debitEntryFee(myUid, fFee, (paid, why) -> {
                        if (!paid) {
                            if (cb != null) cb.onDone(false, why); return;
                        }
                        FirebaseHelper.addTransaction(new Transaction(
                                "ENTRY", fFee, "SUCCESS", "Custom contest join"));
                        atomicJoinWithRefundOnFail.run();
                    });
                } else {
                    // Free contests, and contests with a zero fee, go straight to the
                    // transactional join.
                    atomicJoinWithRefundOnFail.run();
                }
            });
        });
    }

    /**
     * Handles both roles. A host leaving cancels the whole contest, while any other player is
     * removed from joined by a transaction and gets the entry fee back.
     */
    public static void leaveContest(String contestId, SimpleCallback cb) {
        String myUid = FirebaseHelper.uid();
        if (myUid == null || contestId == null) {
            if (cb != null) cb.onDone(false, "Login required"); return;
        }
        SocialHelper.customContest(contestId).get().addOnCompleteListener(t -> {
            if (!t.isSuccessful() || t.getResult() == null || !t.getResult().exists()) {
                if (cb != null) cb.onDone(false, "Contest missing"); return;
            }
            DataSnapshot snap = t.getResult();
            String hostUid = snap.child("hostUid").getValue(String.class);
            // The host cannot simply leave; the request is passed to cancelContest, which refunds
            // every joined player.
            if (hostUid != null && hostUid.equals(myUid)) {
                cancelContest(contestId, cb);
                return;
            }
            // Only allow leaving if you actually joined
            if (!snap.child("joined").child(myUid).exists()) {
                // Someone who never joined gets an error and no refund.
                if (cb != null) cb.onDone(false, "You haven't joined"); return;
            }
            String status = snap.child("status").getValue(String.class);
            // Unlike joining, a missing status is allowed through here; any other status except
            // OPEN blocks leaving.
            if (status != null && !"OPEN".equals(status)) {
                if (cb != null) cb.onDone(false, "Contest already started"); return;
            }
            Integer feeO = snap.child("entryFee").getValue(Integer.class);
            Boolean freeO = snap.child("freePlay").getValue(Boolean.class);
            int fee = feeO == null ? 0 : feeO;
            boolean free = freeO != null && freeO;

            // Set only when this transaction actually removed the entry, so a refund is paid only
            // for a real removal.
            final boolean[] removed = {false};
            SocialHelper.customContest(contestId).runTransaction(new com.google.firebase.database.Transaction.Handler() {
                @Override
                public com.google.firebase.database.Transaction.Result doTransaction(MutableData md) {
                    // The flag is reset at the start of every run, because the database may rerun
                    // the handler, and only the final run should decide.
                    removed[0] = false;
                    if (md.getValue() == null) return com.google.firebase.database.Transaction.success(md);
                    String st = md.child("status").getValue(String.class);
                    // A started, cancelled or missing contest, or a player who is no longer
                    // listed, commits unchanged with the flag still false.
                    if (st != null && !"OPEN".equals(st)) return com.google.firebase.database.Transaction.success(md);
                    if (!md.child("joined").hasChild(myUid)) return com.google.firebase.database.Transaction.success(md);
                    // Setting the child to null deletes that player's entry.
                    md.child("joined").child(myUid).setValue(null);
                    removed[0] = true;
                    return com.google.firebase.database.Transaction.success(md);
                }
                @Override
                public void onComplete(DatabaseError error, boolean committed, DataSnapshot leaveSnap) {
                    // A commit with no removal is reported as a failure, so a double leave cannot
                    // refund twice.
                    boolean ok = committed && removed[0];
                    if (ok && !free && fee > 0) {
                        refundCoins(myUid, fee, "Left custom contest");
                    }
                    if (cb != null) cb.onDone(ok,
                            ok ? "Left — entry refunded" : "Failed");
                }
            });
        });
    }

    /**
     * Removes only this user's pending request; the contest, including its invited map, is not
     * changed.
     */
    public static void declineGameRequest(String contestId, SimpleCallback cb) {
        String myUid = FirebaseHelper.uid();
        if (myUid == null || contestId == null) {
            if (cb != null) cb.onDone(false, "Login required");
            return;
        }
        // The result mirrors the delete task: "Declined" on success, "Failed" otherwise.
        SocialHelper.gameRequestsOf(myUid).child(contestId).removeValue().addOnCompleteListener(t -> {
            if (cb != null) cb.onDone(t.isSuccessful(), t.isSuccessful() ? "Declined" : "Failed");
        });
    }

    /**
     * Host-only. Builds a new active game from the contest's joined players, then in one
     * multi-path update marks the contest STARTED with a link to the game and clears invitees'
     * requests. If that update fails, the game node is deleted again.
     */
    public static void startContest(String contestId, SimpleCallback cb) {
        String myUid = FirebaseHelper.uid();
        if (myUid == null) { if (cb != null) cb.onDone(false, "Login required"); return; }

        SocialHelper.customContest(contestId).get().addOnCompleteListener(t -> {
            if (!t.isSuccessful() || t.getResult() == null || !t.getResult().exists()) {
                if (cb != null) cb.onDone(false, "Contest missing"); return;
            }
            DataSnapshot snap = t.getResult();
            String hostUid = snap.child("hostUid").getValue(String.class);
            // Only the stored hostUid may start; a contest without a hostUid cannot be started.
            if (hostUid == null || !hostUid.equals(myUid)) {
                if (cb != null) cb.onDone(false, "Only host can start"); return;
            }
            String status = snap.child("status").getValue(String.class);
            // A missing status counts as open here, as it does in leaveContest.
            if (status != null && !"OPEN".equals(status)) {
                if (cb != null) cb.onDone(false, "Already started"); return;
            }
            String matchType = snap.child("matchType").getValue(String.class);
            Integer entryFeeO = snap.child("entryFee").getValue(Integer.class);
            Integer prizeO = snap.child("prize").getValue(Integer.class);
            Boolean freeO = snap.child("freePlay").getValue(Boolean.class);
            Integer targetO = snap.child("targetScore").getValue(Integer.class);
            // A missing target score falls back to 100 before it is sanitized.
            int target = Constants.sanitizeTarget(targetO == null
                    ? 100 : targetO);
            String gameCode = snap.child("gameCode").getValue(String.class);

            List<Map<String, Object>> players = new ArrayList<>();
            List<String> userUids = new ArrayList<>();
            // Players are listed in the snapshot's child order, and that index becomes the
            // player's key in the per-player maps built below.
            for (DataSnapshot ds : snap.child("joined").getChildren()) {
                String uid = ds.getKey();
                String n = ds.child("name").getValue(String.class);
                String p = ds.child("photo").getValue(String.class);
                Map<String, Object> pl = new HashMap<>();
                pl.put("uid", uid);
                // Missing names and photos fall back to "Player" and an empty string; every player
                // starts human, with score 0.
                pl.put("name", n == null ? "Player" : n);
                pl.put("photoUrl", p == null ? "" : p);
                pl.put("isBot", false);
                pl.put("score", 0);
                players.add(pl);
                userUids.add(uid);
            }
            // At least two joined entries are needed, counting the host.
            if (players.size() < 2) {
                if (cb != null) cb.onDone(false, "Need at least 2 players to start"); return;
            }

            // push() gives the game id before the write, so the id can be stored on the contest
            // and sent in the notifications.
            DatabaseReference gRef = FirebaseHelper.activeGames().push();
            String gameId = gRef.getKey();
            Map<String, Object> gmap = new HashMap<>();
            gmap.put("matchType", matchType);
            gmap.put("contestId", contestId);
            gmap.put("entryFee", entryFeeO == null ? 0 : entryFeeO);
            gmap.put("prize", prizeO == null ? 0 : prizeO);
            // The same sanitized value is stored under both target and targetScore.
            gmap.put("target", target);
            gmap.put("targetScore", target);
            gmap.put("playMode", Constants.sanitizePlayMode(snap.child("playMode").getValue(String.class)));
            Map<String, Object> initialTurnScore = new HashMap<>();
            // An idx of -1 means no turn has scored yet.
            initialTurnScore.put("idx", -1);
            initialTurnScore.put("score", 0);
            gmap.put("turnScore", initialTurnScore);
            gmap.put("freePlay", freeO != null && freeO);
            gmap.put("createdAt", ServerValue.TIMESTAMP);
            gmap.put("status", "STARTED");
            gmap.put("hasHumans", true);
            gmap.put("players", players);
            gmap.put("isCustom", true);
            gmap.put("gameCode", gameCode == null ? "" : gameCode);
            gmap.put("hostUid", hostUid);

            Map<String, Object> chances = new HashMap<>();
            Map<String, Object> elims = new HashMap<>();
            Map<String, Object> leftFlags = new HashMap<>();
            // Keys "0" to "n-1" match the positions in the players list. For example, three
            // players give three chances each under keys "0", "1" and "2".
            for (int i = 0; i < players.size(); i++) {
                chances.put(String.valueOf(i), 3);
                elims.put(String.valueOf(i), false);
                leftFlags.put(String.valueOf(i), false);
            }
            gmap.put("chancesLeft", chances);
            gmap.put("eliminated", elims);
            gmap.put("leftGame", leftFlags);

            // The game is written first; the contest is switched to STARTED only after the game
            // node exists.
            gRef.setValue(gmap).addOnCompleteListener(g -> {
                if (!g.isSuccessful()) { if (cb != null) cb.onDone(false, "Failed to start"); return; }

                Map<String, Object> updates = new HashMap<>();
                // Status and gameId change in the same update as the request removals, so either
                // all of them land or none do.
                updates.put("/customContests/" + contestId + "/status", "STARTED");
                updates.put("/customContests/" + contestId + "/gameId", gameId);
                // Clear invites
                for (DataSnapshot inv : snap.child("invited").getChildren()) {
                    String invUid = inv.getKey();
                    if (invUid == null) continue;
                    // A null value in updateChildren deletes that path, which removes each
                    // invitee's pending request.
                    updates.put("/users/" + invUid + "/gameRequests/" + contestId, null);
                }
                FirebaseHelper.root().updateChildren(updates).addOnCompleteListener(u -> {
                    if (!u.isSuccessful()) {
                        // Rolls the game back if the contest could not be marked STARTED, so no
                        // orphan game is left behind for a contest that is still OPEN.
                        gRef.removeValue();
                        if (cb != null) cb.onDone(false, "Failed to start"); return;
                    }
                    for (String u2 : userUids) {
                        // The host gets no notification, because the host made this call.
                        if (u2.equals(myUid)) continue;
                        InAppNotification n = new InAppNotification("GAME_STARTED",
                                "Match starting!",
                                "Your custom contest is starting now • code " + (gameCode == null ? "" : gameCode),
                                myUid, "Host", "");
                        // The GAME_STARTED notification puts the game id, not the contest id, into
                        // its contestId field.
                        n.contestId = gameId;
                        SocialHelper.pushNotification(u2, n);
                    }
                    // On success the message slot carries the game id.
                    if (cb != null) cb.onDone(true, gameId);
                });
            });
        });
    }

    /**
     * Host-only. A transaction switches an open contest to CANCELLED, the fee is then refunded to
     * everyone in the committed joined list, including the host, and finally invitees' pending
     * requests are removed.
     */
    public static void cancelContest(String contestId, SimpleCallback cb) {
        String myUid = FirebaseHelper.uid();
        if (myUid == null) { if (cb != null) cb.onDone(false, "Login required"); return; }

        SocialHelper.customContest(contestId).get().addOnCompleteListener(t -> {
            if (!t.isSuccessful() || t.getResult() == null || !t.getResult().exists()) {
                if (cb != null) cb.onDone(false, "Contest missing"); return;
            }
            DataSnapshot snap = t.getResult();
            String hostUid = snap.child("hostUid").getValue(String.class);
            // Only the stored host may cancel; a contest without a hostUid cannot be cancelled.
            if (hostUid == null || !hostUid.equals(myUid)) {
                if (cb != null) cb.onDone(false, "Only host can cancel"); return;
            }
            String status = snap.child("status").getValue(String.class);
            // Contests that have started or were already cancelled are refused here, before the
            // transaction runs.
            if (status != null && !"OPEN".equals(status)) {
                if (cb != null) cb.onDone(false, "Already started"); return;
            }
            Integer feeO = snap.child("entryFee").getValue(Integer.class);
            Boolean freeO = snap.child("freePlay").getValue(Boolean.class);
            int fee = feeO == null ? 0 : feeO;
            boolean free = freeO != null && freeO;

            final boolean[] cancelled = {false};
            SocialHelper.customContest(contestId).runTransaction(new com.google.firebase.database.Transaction.Handler() {
                @Override
                public com.google.firebase.database.Transaction.Result doTransaction(MutableData md) {
                    // The flag is reset on every run, so it reflects only the run the database
                    // finally commits.
                    cancelled[0] = false;
                    if (md.getValue() == null) return com.google.firebase.database.Transaction.success(md);
                    String st = md.child("status").getValue(String.class);
                    if (st != null && !"OPEN".equals(st)) return com.google.firebase.database.Transaction.success(md);
                    // Joined entries are left in place, because the refund loop below reads them
                    // from the committed snapshot.
                    md.child("status").setValue("CANCELLED");
                    cancelled[0] = true;
                    return com.google.firebase.database.Transaction.success(md);
                }
                @Override
                public void onComplete(DatabaseError error, boolean committed, DataSnapshot cancelSnap) {
                    // Refunds need a committed transition from OPEN; a contest that was already
                    // closed commits unchanged and is reported as a failure.
                    if (!committed || !cancelled[0] || cancelSnap == null) {
                        if (cb != null) cb.onDone(false, "Failed"); return;
                    }
                    // Refund every joined player
                    if (!free && fee > 0) {
                        // The committed snapshot is used, so anyone who joined or left between the
                        // first read and the transaction is refunded correctly.
                        for (DataSnapshot ds : cancelSnap.child("joined").getChildren()) {
                            String uid = ds.getKey();
                            if (uid == null) continue;
                            refundCoins(uid, fee, "Custom contest cancelled");
                        }
                    }
                    Map<String, Object> updates = new HashMap<>();
                    // The status is written again in the same update as the request removals.
                    updates.put("/customContests/" + contestId + "/status", "CANCELLED");
                    // Invitees come from the first read, not from the transactional snapshot.
                    for (DataSnapshot inv : snap.child("invited").getChildren()) {
                        String invUid = inv.getKey();
                        if (invUid == null) continue;
                        updates.put("/users/" + invUid + "/gameRequests/" + contestId, null);
                    }
                    FirebaseHelper.root().updateChildren(updates).addOnCompleteListener(u -> {
                        if (cb != null) cb.onDone(u.isSuccessful(),
                                u.isSuccessful() ? "Contest cancelled — entries refunded" : "Failed");
                    });
                }
            });
        });
    }

    /**
     * Takes the fee from the user's coins in one transaction. The callback says whether it was
     * taken, and otherwise why not: the write did not land, or the coins were too few.
     */
    private static void debitEntryFee(String uid, int fee, SimpleCallback cb) {
        // Records whether the last run found too few coins, so onComplete can tell "too few coins"
        // apart from a committed debit.
        final boolean[] insufficient = {false};
        FirebaseHelper.user(uid).child("coins").runTransaction(new com.google.firebase.database.Transaction.Handler() {
            @Override
            public com.google.firebase.database.Transaction.Result doTransaction(MutableData md) {
                Long c = md.getValue(Long.class);
                // A missing coins node counts as 0, so any positive fee is then insufficient.
                long coins = c == null ? 0 : c;
                insufficient[0] = coins < fee;
                // With too few coins the value is left as it is. For example, coins 50 and fee 80
                // leave 50; coins 120 and fee 80 write 40.
                if (!insufficient[0]) md.setValue(coins - fee);
                // Success is returned even when nothing changed, so committed alone does not mean
                // the fee was taken; the flag settles that.
                return com.google.firebase.database.Transaction.success(md);
            }
            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot coinSnap) {
                // Not committed is checked first and reported as a network error; committed with
                // the flag set means too few coins; otherwise the debit landed.
                if (!committed) cb.onDone(false, "Network error — try again");
                else if (insufficient[0]) cb.onDone(false, "Insufficient coins — recharge first");
                else cb.onDone(true, null);
            }
        });
    }

    /**
     * Adds coins in a transaction and, only after that commits, writes a REFUND ledger entry under
     * the user's transactions with the given note.
     */
    private static void refundCoins(String uid, int amount, String note) {
        // A null uid or a non-positive amount is ignored, so free contests never reach the
        // database through this path.
        if (uid == null || amount <= 0) return;
        FirebaseHelper.user(uid).child("coins").runTransaction(new com.google.firebase.database.Transaction.Handler() {
            @Override
            public com.google.firebase.database.Transaction.Result doTransaction(MutableData md) {
                Long c = md.getValue(Long.class);
                // A missing coins node is treated as 0, so the refund sets coins to exactly the
                // amount.
                if (c == null) c = 0L;
                md.setValue(c + amount);
                return com.google.firebase.database.Transaction.success(md);
            }
            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                // With no commit, no ledger entry is written, so the ledger never shows a refund
                // whose coins were not added.
                if (committed) {
                    DatabaseReference txn = FirebaseHelper.user(uid).child("transactions").push();
                    Map<String, Object> m = new HashMap<>();
                    m.put("type", "REFUND");
                    m.put("amount", amount);
                    m.put("status", "SUCCESS");
                    m.put("note", note);
                    m.put("date", System.currentTimeMillis());
                    txn.setValue(m);
                }
            }
        });
    }

    /**
     * Turns a seed string and a time into a six-digit numeric code.
     */
    private static String buildNumericCode(String seed, long now) {
        int h = seed == null ? 0 : Math.abs(seed.hashCode());
        // The remainder modulo 900000 lies between 0 and 899999, and adding 100000 puts the result
        // between 100000 and 999999. For example, with h = 5 and now = 1,000,000: now % 900000 is
        // 100000, 5 ^ 100000 is 100005, and 100005 + 100000 gives 200005.
        int n = Math.abs((h ^ (int)(now % 900_000)) % 900_000) + 100_000;
        // The %06d pattern with Locale.US keeps the digits ASCII; the zero padding matters only
        // for values under six digits.
        return String.format(Locale.US, "%06d", n);
    }
}
