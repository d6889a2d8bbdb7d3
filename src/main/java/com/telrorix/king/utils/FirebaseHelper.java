/*
 * Wraps the app's Firebase Realtime Database access for a player: path builders for users,
 * contests, matchmaking, active games and withdraw requests, plus balance, stats, bonus, referral,
 * top-up, transfer and withdraw operations. Operations on the current player first resolve the
 * Firebase Auth uid, and they return early or report failure when no one is signed in. Coin
 * balances and most counters change inside runTransaction handlers, so concurrent writers retry
 * against fresh data. History rows, notifications and requests are appended with push() from the
 * onComplete callbacks afterwards. Results reach callers through the small callback interfaces
 * declared at the end.
 */
package com.telrorix.king.utils;

import androidx.annotation.NonNull;

import com.telrorix.king.models.MatchHistory;
import com.telrorix.king.models.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Centralized Firebase access using plain Firebase Realtime Database ref paths.
 */
public class FirebaseHelper {

    /**
     * Wins needed per level step. Level is 1 + matchesWon / WINS_PER_LEVEL with integer division,
     * so 0–4 wins is level 1, 5–9 wins is level 2 and 12 wins is level 3. Both recomputeLevel and
     * onMatchWon use this formula.
     */
    public static final int WINS_PER_LEVEL = 5;

    /**
     * Each call returns the default app's shared database instance, so the helpers below keep no
     * reference of their own.
     */
    public static FirebaseDatabase db() { return FirebaseDatabase.getInstance(); }
    public static DatabaseReference root() { return db().getReference(); }

    /**
     * Returns the signed-in Firebase Auth user's uid, or null when signed out. The operations that
     * act on the current player call this first and stop on null.
     */
    public static String uid() {
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        return u != null ? u.getUid() : null;
    }

    /**
     * users/{uid} is the root of one player's data. Coins, freeCoins, stats, referral fields,
     * dailyBonus, transactions and matches all live under it.
     */
    public static DatabaseReference users() { return root().child("users"); }
    public static DatabaseReference user(String uid) { return users().child(uid); }
    /**
     * Builds the path from uid() without checking it, so call this only while a user is signed in.
     */
    public static DatabaseReference currentUser() { return user(uid()); }

    /**
     * matchType becomes a single path segment under contests, and matchmaking uses the same
     * pattern below.
     */
    public static DatabaseReference contests(String matchType) {
        return root().child("contests").child(matchType);
    }

    public static DatabaseReference matchmaking(String matchType) {
        return root().child("matchmaking").child(matchType);
    }

    public static DatabaseReference activeGames() {
        return root().child("activeGames");
    }

    /**
     * Shared list of withdraw requests keyed by push IDs. submitWithdrawRequest writes here only
     * after the coins have been deducted.
     */
    public static DatabaseReference publicWithdrawRequests() {
        return root().child("publicWithdrawRequests");
    }

    /**
     * Record a join signal so the referrer gets the small JOINED
     * notification and the referral counter increments. No coin change.
     */
    public static void recordReferralJoin(String referrerUid, String refereeUid) {
        // Missing uids and self-referral return without writing anything.
        if (referrerUid == null || refereeUid == null) return;
        if (referrerUid.equals(refereeUid)) return;
        // Appends a JOINED row to the referrer's referralHistory. bonus and rechargeAmount are
        // zero because joining pays nothing; creditTopup later appends EARNED rows to the same
        // list.
        DatabaseReference refUserRef = user(referrerUid);
        DatabaseReference histRef = refUserRef.child("referralHistory").push();
        java.util.Map<String, Object> hist = new java.util.HashMap<>();
        hist.put("referredUid", refereeUid);
        hist.put("date", System.currentTimeMillis());
        hist.put("bonus", 0L);
        hist.put("rechargeAmount", 0L);
        hist.put("status", "JOINED");
        histRef.setValue(hist);
        // The counter goes through a transaction so that two referees joining at once both count.
        // A missing counter starts at 0, so the first join stores 1. The outcome is ignored.
        refUserRef.child("referralCount").runTransaction(new Transaction.Handler() {
            @NonNull @Override
            public Transaction.Result doTransaction(@NonNull MutableData d) {
                Long c = d.getValue(Long.class);
                d.setValue((c == null ? 0L : c) + 1L);
                return Transaction.success(d);
            }
            @Override public void onComplete(DatabaseError e, boolean c, DataSnapshot s) {}
        });
        // A separate notification entry starts with shown=false. The history row, the counter and
        // the notification are three independent writes, so one can land without the others.
        DatabaseReference notifRef = referralNotifications(referrerUid).push();
        Map<String, Object> notif = new HashMap<>();
        notif.put("type", "JOINED");
        notif.put("refereeUid", refereeUid);
        notif.put("date", System.currentTimeMillis());
        notif.put("shown", false);
        notifRef.setValue(notif);
    }

    /**
     * Per-referrer notification list. recordReferralJoin and creditTopup both write entries here
     * with shown=false.
     */
    public static DatabaseReference referralNotifications(String uid) {
        return root().child("referralNotifications").child(uid);
    }

    /**
     * Creates the user node on first login, otherwise fills in missing profile
     * fields. Safe to call repeatedly.
     */
    public static void ensureUser(FirebaseUser fu, SimpleCallback cb) {
        // fu must be non-null because its uid is read immediately. The whole users/{uid} node is
        // read once, and the result decides between creating the profile and patching it.
        DatabaseReference ref = user(fu.getUid());
        ref.get().addOnCompleteListener(t -> {
            if (t.isSuccessful() && t.getResult() != null) {
                DataSnapshot snap = t.getResult();
                String authName = (fu.getDisplayName() != null)
                        ? fu.getDisplayName()
                        : (fu.getEmail() != null ? fu.getEmail().split("@")[0] : "Player");
                String authEmail = fu.getEmail() == null ? "" : fu.getEmail();
                String authPhoto = fu.getPhotoUrl() == null ? "" : fu.getPhotoUrl().toString();

                // Presence may reach users/{uid} before this runs; a node with no coins has no profile yet.
                if (!snap.child("coins").exists()) {
                    User u = new User(fu.getUid(), authName, authEmail, authPhoto);
                    // setValue replaces users/{uid}; the presence already written there is put back.
                    Object presence = snap.child("presence").getValue();
                    // The callback reports only whether the profile write succeeded; the presence
                    // rewrite is not awaited.
                    ref.setValue(u).addOnCompleteListener(x -> {
                        if (presence != null) ref.child("presence").setValue(presence);
                        if (cb != null) cb.onDone(x.isSuccessful());
                    });
                    // Returning here means the patch path below runs only for an existing profile
                    // that already has coins.
                    return;
                }

                String existingName = snap.child("name").getValue(String.class);
                String existingEmail = snap.child("email").getValue(String.class);
                String existingPhoto = snap.child("photoUrl").getValue(String.class);

                // A field is patched only when it is missing or blank in the database and
                // non-blank from Auth. A name, email or photo already stored is therefore never
                // overwritten by Auth values.
                Map<String, Object> patch = new HashMap<>();
                if ((existingName == null || existingName.trim().isEmpty()) && !authName.trim().isEmpty()) {
                    patch.put("name", authName);
                }
                if ((existingEmail == null || existingEmail.trim().isEmpty()) && !authEmail.trim().isEmpty()) {
                    patch.put("email", authEmail);
                }
                if ((existingPhoto == null || existingPhoto.trim().isEmpty()) && !authPhoto.trim().isEmpty()) {
                    patch.put("photoUrl", authPhoto);
                }

                // A blank or missing stored uid is restored from Auth in the same patch.
                String existingUid = snap.child("uid").getValue(String.class);
                if (existingUid == null || existingUid.trim().isEmpty()) {
                    patch.put("uid", fu.getUid());
                }

                // With nothing to patch, the callback fires true at once and no write is made,
                // which keeps repeated calls to a single read.
                if (patch.isEmpty()) {
                    if (cb != null) cb.onDone(true);
                } else {
                    ref.updateChildren(patch).addOnCompleteListener(x -> {
                        if (cb != null) cb.onDone(x.isSuccessful());
                    });
                }
                return;
            }
            // Reached when the read fails or yields no snapshot. The profile is left untouched and
            // the callback gets false.
            if (cb != null) cb.onDone(false);
        });
    }

    /**
     * Add or deduct coins (atomic). Prevents going negative.
     * Returns new balance via callback. delta can be positive (add) or negative (deduct).
     */
    public static void changeCoins(long delta, CoinCallback cb) {
        String uid = uid();
        // Signed out reports false with balance 0 immediately, without touching the database.
        if (uid == null) { if (cb != null) cb.onResult(false, 0); return; }
        DatabaseReference ref = user(uid).child("coins");
        // Firebase may run doTransaction more than once, first with a cached or null value and
        // again with the server value. The handler therefore computes only from d.
        ref.runTransaction(new Transaction.Handler() {
            @NonNull @Override public Transaction.Result doTransaction(@NonNull MutableData d) {
                Long c = d.getValue(Long.class);
                // A missing coins field counts as 0 for credits. For a debit, the node is
                // committed unchanged and the field stays absent.
                if (c == null) {
                    if (delta < 0) return Transaction.success(d);  // nothing to deduct
                    c = 0L;
                }
                long next = c + delta;
                // Aborting keeps the balance from going negative. With 30 coins, delta -50 gives
                // -20 and aborts, so committed is false and the callback reports false.
                if (next < 0) return Transaction.abort();
                d.setValue(next);
                return Transaction.success(d);
            }
            @Override public void onComplete(DatabaseError e, boolean c, DataSnapshot s) {
                // Reports the value held in the snapshot, or 0 when the snapshot has none.
                long v = (s != null && s.getValue(Long.class) != null) ? s.getValue(Long.class) : 0L;
                if (cb != null) cb.onResult(c && e == null, v);
            }
        });
    }

    /**
     * BONUS-COINS variant — same as changeCoins().
     */
    public static void changeBonusCoins(long delta, CoinCallback cb) {
        // Delegates to changeCoins, so it changes the same cash coins field with the same rules.
        changeCoins(delta, cb);
    }

    /**
     * FREE-COINS variant. Same shape as changeCoins but operates on the
     * 'freeCoins' field. Aborts instead of going negative.
     */
    public static void changeFreeCoins(long delta, CoinCallback cb) {
        String uid = uid();
        if (uid == null) { if (cb != null) cb.onResult(false, 0); return; }
        // Same rules as changeCoins, applied to users/{uid}/freeCoins. No user returns false with
        // 0, a missing field counts as 0 for credits, and a result below zero aborts.
        DatabaseReference ref = user(uid).child("freeCoins");
        ref.runTransaction(new Transaction.Handler() {
            @NonNull @Override public Transaction.Result doTransaction(@NonNull MutableData d) {
                Long c = d.getValue(Long.class);
                if (c == null) {
                    if (delta < 0) return Transaction.success(d);  // nothing to deduct
                    c = 0L;
                }
                long next = c + delta;
                if (next < 0) return Transaction.abort();
                d.setValue(next);
                return Transaction.success(d);
            }
            @Override public void onComplete(DatabaseError e, boolean c, DataSnapshot s) {
                long v = (s != null && s.getValue(Long.class) != null) ? s.getValue(Long.class) : 0L;
                if (cb != null) cb.onResult(c && e == null, v);
            }
        });
    }

    /**
     * Deduct ENTRY FEE from freeCoins in a single atomic transaction.
     * Aborts if the free balance is too small.
     * callback: (success, newFreeCoins, unused, unused).
     */
    public static void spendFreeEntryFee(long amount, EntryFeeCallback cb) {
        String uid = uid();
        if (uid == null) {
            if (cb != null) cb.onResult(false, 0, 0, 0);
            return;
        }
        // A zero or negative fee succeeds without touching the database, and the callback then
        // reports a balance of 0 rather than the stored one.
        if (amount <= 0) {
            if (cb != null) cb.onResult(true, 0, 0, 0);
            return;
        }
        DatabaseReference ref = user(uid).child("freeCoins");
        ref.runTransaction(new Transaction.Handler() {
            @NonNull @Override public Transaction.Result doTransaction(@NonNull MutableData d) {
                Long c = d.getValue(Long.class);
                // A null value commits unchanged. If the stored field really is absent, the
                // s.getValue() check in onComplete turns this into a failure, so a player with no
                // freeCoins field cannot pay.
                if (c == null) return Transaction.success(d);
                long next = c - amount;
                // Example: 20 free coins and a fee of 25 give -5, so the transaction aborts and
                // nothing is deducted.
                if (next < 0) return Transaction.abort();
                d.setValue(next);
                return Transaction.success(d);
            }
            @Override public void onComplete(DatabaseError e, boolean success, DataSnapshot s) {
                long newFree = 0;
                if (s != null) {
                    Long r = s.getValue(Long.class);
                    newFree = r == null ? 0 : r;
                }
                // Success needs a committed transaction, no error and a non-null stored value.
                // This method always passes 0 for the last two callback values.
                if (cb != null) cb.onResult(success && e == null && s != null && s.getValue() != null, newFree, 0, 0);
            }
        });
    }

    /**
     * Same flow as spendFreeEntryFee but against the cash coins field. A fee of zero or less
     * succeeds with no write, and a missing balance or a fee above it fails. Otherwise the fee is
     * deducted atomically and the new balance is passed as newReal.
     */
    public static void spendEntryFee(long amount, EntryFeeCallback cb) {
        String uid = uid();
        if (uid == null) {
            if (cb != null) cb.onResult(false, 0, 0, 0);
            return;
        }
        if (amount <= 0) {
            if (cb != null) cb.onResult(true, 0, 0, 0);
            return;
        }

        DatabaseReference ref = user(uid).child("coins");
        ref.runTransaction(new Transaction.Handler() {
            @NonNull @Override public Transaction.Result doTransaction(@NonNull MutableData d) {
                Long c = d.getValue(Long.class);
                if (c == null) return Transaction.success(d);
                long next = c - amount;
                if (next < 0) return Transaction.abort();
                d.setValue(next);
                return Transaction.success(d);
            }
            @Override public void onComplete(DatabaseError e, boolean success, DataSnapshot s) {
                long newReal = 0;
                if (s != null) {
                    Long r = s.getValue(Long.class);
                    newReal = r == null ? 0 : r;
                }
                if (cb != null) cb.onResult(success && e == null && s != null && s.getValue() != null, newReal, 0, 0);
            }
        });
    }

    /**
     * Appends a history row for the signed-in user and does nothing when signed out.
     */
    public static void addTransaction(com.telrorix.king.models.Transaction txn) {
        String uid = uid();
        if (uid == null) return;
        addTransactionForUid(uid, txn);
    }

    /**
     * push() creates a new time-ordered key under transactions, so rows accumulate instead of
     * overwriting each other. A null uid or txn is ignored.
     */
    public static void addTransactionForUid(String uid, com.telrorix.king.models.Transaction txn) {
        if (uid == null || txn == null) return;
        user(uid).child("transactions").push().setValue(txn);
    }

    /**
     * Appends a match record under users/{uid}/matches with a push key, and is skipped silently
     * when signed out.
     */
    public static void addMatchHistory(MatchHistory mh) {
        String uid = uid();
        if (uid == null) return;
        user(uid).child("matches").push().setValue(mh);
    }

    /* ---------------- STATS (atomic increments) ---------------- */

    public static void incrementStat(String field, long delta) {
        // Atomically adds delta to the field named by field, used as given as a path under
        // users/{uid}. A missing field starts at 0, and the result is not reported.
        String uid = uid();
        if (uid == null) return;
        user(uid).child(field).runTransaction(new Transaction.Handler() {
            @NonNull @Override public Transaction.Result doTransaction(@NonNull MutableData d) {
                Long c = d.getValue(Long.class);
                if (c == null) c = 0L;
                d.setValue(c + delta);
                return Transaction.success(d);
            }
            @Override public void onComplete(DatabaseError e, boolean c, DataSnapshot s) {}
        });
    }

    public static void recomputeWinRate(long totalMatches, long matchesWon) {
        String uid = uid();
        // A total of zero or less returns before the division, so no rate is written.
        if (uid == null || totalMatches <= 0) return;
        // Example: 7 wins of 9 matches gives 77.777…; times 10 is 777.77, which rounds to 778, and
        // dividing by 10 stores 77.8.
        double rate = (matchesWon * 100.0) / totalMatches;
        // round to 1 decimal
        rate = Math.round(rate * 10) / 10.0;
        user(uid).child("winRate").setValue(rate);
    }

    public static void recomputeLevel(long matchesWon) {
        String uid = uid();
        if (uid == null) return;
        // Written with a plain setValue rather than a transaction. For example, 12 wins stores 1 +
        // 12/5 = 3.
        long newLevel = 1 + (matchesWon / WINS_PER_LEVEL);
        user(uid).child("level").setValue(newLevel);
    }

    /**
     * Win-handler: increments matchesWon, recomputes level.
     * Callback returns: (matchesWon, level, leveledUp)
     */
    public static void onMatchWon(LevelUpCallback cb) {
        String uid = uid();
        // Signed out returns without ever calling the callback.
        if (uid == null) return;
        DatabaseReference ref = user(uid);
        // Only matchesWon is incremented atomically. The level is derived from the committed count
        // and written afterwards with a plain setValue.
        ref.child("matchesWon").runTransaction(new Transaction.Handler() {
            @NonNull @Override public Transaction.Result doTransaction(@NonNull MutableData d) {
                Long c = d.getValue(Long.class);
                d.setValue((c == null ? 0L : c) + 1L);
                return Transaction.success(d);
            }
            @Override public void onComplete(DatabaseError e, boolean committed, DataSnapshot s) {
                Long w = s == null ? null : s.getValue(Long.class);
                // An uncommitted, failed or empty result returns silently, so the callback is not
                // called in those cases.
                if (!committed || e != null || w == null) return;
                long newWon = w;
                // The old level comes from the count before this win. newWon 10 gives old 1 + 9/5
                // = 2 and new 1 + 10/5 = 3, so leveledUp is true; newWon 7 gives 2 and 2, so it is
                // false.
                long oldLvl = 1 + ((newWon - 1) / WINS_PER_LEVEL);
                long newLvl = 1 + (newWon / WINS_PER_LEVEL);
                ref.child("level").setValue(newLvl);
                if (cb != null) cb.onResult(newWon, newLvl, newLvl > oldLvl);
            }
        });
    }

    public static void transferCoins(String fromUid, String toUid, long amount, TransferCallback cb) {
        // Null or equal uids and non-positive amounts are rejected before any database access.
        if (fromUid == null || toUid == null || fromUid.equals(toUid) || amount <= 0) {
            if (cb != null) cb.onResult(false, 0, 0, "Invalid transfer");
            return;
        }
        // Two separate transactions run here: the sender is debited, then the receiver is credited
        // from the debit's onComplete. They are not one atomic unit, so the credit starts only
        // after the debit commits.
        DatabaseReference fromRef = user(fromUid).child("coins");
        fromRef.runTransaction(new Transaction.Handler() {
            @NonNull @Override public Transaction.Result doTransaction(@NonNull MutableData d) {
                Long from = d.getValue(Long.class);
                // A null read commits unchanged, and the f == null check in onComplete turns a
                // truly missing sender balance into a failure.
                if (from == null) return Transaction.success(d);
                // Example: a sender with 20 and an amount of 30 aborts, so the callback gets false
                // with the message INSUFFICIENT.
                if (from < amount) return Transaction.abort();

                d.setValue(from - amount);
                return Transaction.success(d);
            }

            @Override
            public void onComplete(DatabaseError e, boolean committed, DataSnapshot s) {
                Long f = s == null ? null : s.getValue(Long.class);
                long fromBalance = f == null ? 0 : f;
                // Any debit failure stops here, before the receiver is touched.
                if (!committed || e != null || f == null) {
                    if (cb != null) cb.onResult(false, fromBalance, 0,
                            e != null ? e.getMessage() : "INSUFFICIENT");
                    return;
                }
                user(toUid).child("coins").runTransaction(new Transaction.Handler() {
                    @NonNull @Override public Transaction.Result doTransaction(@NonNull MutableData d) {
                        Long to = d.getValue(Long.class);
                        // A missing receiver balance starts at 0, so the receiver ends with
                        // exactly amount.
                        d.setValue((to == null ? 0L : to) + amount);
                        return Transaction.success(d);
                    }

                    @Override
                    public void onComplete(DatabaseError e2, boolean committed2, DataSnapshot s2) {
                        boolean ok = committed2 && e2 == null;
                        // If the credit fails, the amount goes back to the sender through a
                        // separate transaction, and the reported sender balance becomes the
                        // debited value plus amount. Example: 100 drops to 70 on a 30 debit, and a
                        // failed credit reports 100.
                        if (!ok) addToLong(fromRef, amount);
                        Long t = s2 == null ? null : s2.getValue(Long.class);
                        long toBalance = t == null ? 0 : t;
                        if (cb != null) cb.onResult(ok, ok ? fromBalance : fromBalance + amount, toBalance,
                                e2 != null ? e2.getMessage() : (ok ? "SUCCESS" : "INSUFFICIENT"));
                    }
                });
            }
        });
    }

    /* ---------------- SIGNUP BONUS (atomic, one-time) ---------------- */

    /**
     * Call after successful login. Grants cash coins as the one-time
     * signup gift, but only if this user has never claimed it before.
     * Atomic — double-clicks or re-firing on app restart cannot give the
     * bonus twice.
     */
    public static void grantSignupBonusIfEligible(SignupBonusCallback cb) {
        String uid = uid();
        // Signed out reports false with balance 0 without touching the database.
        if (uid == null) { if (cb != null) cb.onResult(false, 0); return; }
        DatabaseReference ref = user(uid);
        // The transaction covers the whole users/{uid} node, so the claimed flag and the coin
        // credit are read and written together. A claimed flag already true aborts.
        ref.runTransaction(new Transaction.Handler() {
            // newBalance is reassigned on every doTransaction run, so onComplete sees the last
            // run's figure. now is fixed once per call, so retries share one timestamp.
            long newBalance = 0;
            final long now = System.currentTimeMillis();

            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData d) {
                Boolean claimed = d.child("signupBonusClaimed").getValue(Boolean.class);
                if (claimed != null && claimed) {
                    return Transaction.abort();
                }

                Long real = d.child("coins").getValue(Long.class);
                if (real == null) real = 0L;
                // Credits 2 cash coins; a missing coins field counts as 0, so the result is 2.
                newBalance = real + 2;
                d.child("coins").setValue(newBalance);

                d.child("signupBonusClaimed").setValue(true);
                // The pending-popup flag is set together with the claim and nothing in this method
                // clears it.
                d.child("signupBonusPopupPending").setValue(true);
                d.child("signupBonusAwardedAt").setValue(now);
                return Transaction.success(d);
            }

            @Override
            public void onComplete(DatabaseError e, boolean committed, DataSnapshot s) {
                // Prefers the coins value in the snapshot and falls back to the handler's computed
                // balance when the snapshot lacks it.
                long balance = newBalance;
                if (s != null) {
                    Long v = s.child("coins").getValue(Long.class);
                    if (v != null) balance = v;
                }
                // The SIGNUP history row is written only after a successful commit, so an aborted
                // repeat claim adds no row.
                if (committed && e == null) {
                    addTransaction(new com.telrorix.king.models.Transaction(
                            "SIGNUP",
                            2L,
                            "SUCCESS",
                            "One time signup bonus"
                    ));
                }
                if (cb != null) cb.onResult(committed && e == null, balance);
            }
        });
    }

    /* ---------------- DAILY BONUS (backend-safe claim) ---------------- */

    /**
     * Claims the next day in the 7-day cycle only if the user is currently eligible.
     * The reward is credited to cash coins.
     */
    public static void claimDailyBonus(DailyBonusCallback cb) {
        String uid = uid();
        // Signed out reports false with zeros for day, balance and next time.
        if (uid == null) { if (cb != null) cb.onResult(false, 0, 0, 0); return; }
        DatabaseReference ref = user(uid);
        // The transaction covers the whole user node so that coins and the dailyBonus fields
        // change together in one commit.
        ref.runTransaction(new Transaction.Handler() {
            // claimedDay, newBalance and nextEligibleAt are set during doTransaction runs and read
            // in onComplete. now is fixed once per claim.
            int claimedDay = 0;
            long newBalance = 0;
            long nextEligibleAt = 0;
            final long now = System.currentTimeMillis();

            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData d) {
                Long real = d.child("coins").getValue(Long.class);
                if (real == null) real = 0L;

                MutableData dailyNode = d.child("dailyBonus");
                Long streak = dailyNode.child("streakCount").getValue(Long.class);
                Long next = dailyNode.child("nextEligibleAt").getValue(Long.class);

                long streakCount = streak == null ? 0L : streak;
                long nextAt = next == null ? 0L : next;

                // Still inside the wait: the transaction aborts and keeps the stored
                // nextEligibleAt in the handler so the callback can report when the next claim
                // opens.
                if (nextAt > now) {
                    nextEligibleAt = nextAt;
                    return Transaction.abort();
                }

                // A completed cycle restarts at day 1 once the next claim is due.
                long effectiveClaimed = (streakCount >= 7 && nextAt > 0 && now >= nextAt) ? 0L : streakCount;

                // The day to award is capped at 7. streakCount 3 gives day 4, and streakCount 7
                // with a past nextEligibleAt resets to 0 and gives day 1. streakCount 7 with
                // nextEligibleAt 0 stays 7 and gives min(7, 8) = 7.
                claimedDay = (int) Math.min(7L, effectiveClaimed + 1L);
                // Every day pays 1 cash coin regardless of the day number. The next claim opens
                // DAY_MS after this claim, not at a calendar boundary, and a late claim continues
                // the streak because no rule here resets it.
                newBalance = real + 1;
                nextEligibleAt = now + DAY_MS;

                d.child("coins").setValue(newBalance);

                dailyNode.child("lastClaimAt").setValue(now);
                dailyNode.child("streakCount").setValue(claimedDay);
                dailyNode.child("nextEligibleAt").setValue(nextEligibleAt);
                // streakCount stores the day just claimed, and cycleCompleted is true once that
                // day reaches 7.
                dailyNode.child("cycleCompleted").setValue(claimedDay >= 7);
                return Transaction.success(d);
            }

            @Override
            public void onComplete(DatabaseError e, boolean committed, DataSnapshot s) {
                // Values from the snapshot win when present. Otherwise the handler fields are
                // used, which an abort sets to the stored nextEligibleAt.
                long balance = newBalance;
                long next = nextEligibleAt;
                if (s != null) {
                    Long v = s.child("coins").getValue(Long.class);
                    Long n = s.child("dailyBonus").child("nextEligibleAt").getValue(Long.class);
                    if (v != null) balance = v;
                    if (n != null) next = n;
                }
                // Only a committed claim writes the BONUS history row that carries the day number.
                if (committed && e == null) {
                    addTransaction(new com.telrorix.king.models.Transaction(
                            "BONUS",
                            1L,
                            "SUCCESS",
                            "Day " + claimedDay + " daily reward"
                    ));
                }
                if (cb != null) cb.onResult(committed && e == null, claimedDay, balance, next);
            }
        });
    }

    /* ---------------- WITHDRAW ---------------- */

    /**
     * Submit a withdraw request.
     *
     *  - Step 1 (atomic transaction on /users/{uid}): deduct coins and bump
     *    today's withdrawn-amount counter, enforcing the ₹100 minimum and the
     *    ₹2000 daily limit.
     *  - Step 2: write the request to /publicWithdrawRequests/{requestKey}.
     *
     * Callback args: (success, finalRealBal, todayTotalWithdrawn, requestKey, message)
     */
    public static void submitWithdrawRequest(long amount,
                                              String method,
                                              Map<String, Object> details,
                                              WithdrawCallback cb) {
        String uid = uid();
        if (uid == null) {
            if (cb != null) cb.onResult(false, 0, 0, null, "Login required");
            return;
        }
        // The ₹100 minimum is checked before any database work. The ₹2000 daily cap is checked
        // inside the transaction because it depends on stored fields.
        if (amount < 100) {
            if (cb != null) cb.onResult(false, 0, 0, null, "Minimum ₹100 required");
            return;
        }
        // The day key is computed once before the transaction, so every retry compares against the
        // same day.
        long today = todayKey();
        DatabaseReference userRef = user(uid);
        // Hold these for the onComplete callback so the UI shows the right numbers.
        final long[] finalBal = {0, 0};
        // Arrays let the anonymous handler pass values to onComplete. finalBal holds the new
        // balance and today's total, and reason holds the rejection text.
        final String[] reason = {""};

        userRef.runTransaction(new Transaction.Handler() {
            @NonNull @Override
            public Transaction.Result doTransaction(@NonNull MutableData d) {
                // Read every field needed.
                Long real = d.child("coins").getValue(Long.class);
                Long lastDay = d.child("lastWithdrawDay").getValue(Long.class);
                Long todayAmt = d.child("todayWithdrawnAmount").getValue(Long.class);
                // reason is cleared at the start of each run, so a rejection from an earlier run
                // on stale data does not survive a retry that passes.
                reason[0] = "";
                // A null balance commits unchanged with a reason set, and onComplete reports that
                // as a failure. If the server holds a different value, Firebase reruns the
                // handler, which clears the reason again.
                if (real == null) {
                    reason[0] = "Not enough coins — add money to withdraw more.";
                    return Transaction.success(d);
                }
                long realC = real == null ? 0L : real;
                long ld = lastDay == null ? 0L : lastDay;
                // Today's usage counts only when lastWithdrawDay equals today's key; a different
                // day resets it to 0. Example: 1500 used today plus a request of 600 gives 2100 >
                // 2000 and aborts, while the same request on a new day passes.
                long todayUsed = (ld != today || todayAmt == null) ? 0L : todayAmt;

                boolean okToProceed = (realC >= amount) && (todayUsed + amount <= 2000);

                if (realC < amount) {
                    reason[0] = "Not enough coins — add money to withdraw more.";
                    return Transaction.abort();
                }
                if (todayUsed + amount > 2000) {
                    reason[0] = "Daily withdraw limit ₹2000 reached";
                    return Transaction.abort();
                }

                long newReal = realC - amount;
                long newToday = todayUsed + amount;

                // The balance, the daily total and the day key are written in one commit, so the
                // cap and the deduction cannot drift apart.
                d.child("coins").setValue(newReal);
                d.child("todayWithdrawnAmount").setValue(newToday);
                d.child("lastWithdrawDay").setValue(today);

                finalBal[0] = newReal;
                finalBal[1] = newToday;
                return Transaction.success(d);
            }

            @Override
            public void onComplete(DatabaseError e, boolean committed, DataSnapshot s) {
                // Any abort, error or non-empty reason means failure. The reason text takes
                // priority over the Firebase message or the generic text.
                if (!committed || e != null || !reason[0].isEmpty()) {
                    if (cb != null) cb.onResult(false, 0, 0, null,
                            reason[0].isEmpty()
                                    ? (e == null ? "Withdraw failed" : e.getMessage())
                                    : reason[0]);
                    return;
                }

                // Coins deducted. Now publish the request.
                DatabaseReference pubRef = publicWithdrawRequests().push();

                // The request stores the uid, amount, method, PENDING status, creation time and
                // the caller's details map as given.
                Map<String, Object> req = new HashMap<>();
                req.put("uid", uid);
                req.put("amount", amount);
                req.put("method", method);
                req.put("status", "PENDING");
                req.put("createdAt", System.currentTimeMillis());
                req.put("details", details);

                // On success, the push key is handed to the callback as the request id. If the
                // write fails, the deduction and the daily total are reversed by two separate
                // transactions and the callback reports failure.
                pubRef.setValue(req).addOnCompleteListener(x -> {
                    if (x.isSuccessful()) {
                        if (cb != null) cb.onResult(true, finalBal[0], finalBal[1],
                                pubRef.getKey(), "OK");
                        return;
                    }
                    addToLong(userRef.child("coins"), amount);
                    addToLong(userRef.child("todayWithdrawnAmount"), -amount);
                    if (cb != null) cb.onResult(false, 0, 0, null, "Withdraw failed");
                });
            }
        });
    }

    /**
     * An unconditional atomic add used for refunds. A missing value starts at 0, no bound is
     * enforced and the result is not reported.
     */
    private static void addToLong(DatabaseReference ref, long delta) {
        ref.runTransaction(new Transaction.Handler() {
            @NonNull @Override public Transaction.Result doTransaction(@NonNull MutableData d) {
                Long c = d.getValue(Long.class);
                d.setValue((c == null ? 0L : c) + delta);
                return Transaction.success(d);
            }
            @Override public void onComplete(DatabaseError e, boolean c, DataSnapshot s) {}
        });
    }

    /**
     * Builds a day key in the device's default time zone as year × 1000 + day of year, so day 45
     * of year Y gives Y×1000+45. DAY_OF_YEAR stays below 1000, so keys from different years never
     * collide.
     */
    private static long todayKey() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        return c.get(java.util.Calendar.YEAR) * 1000L + c.get(java.util.Calendar.DAY_OF_YEAR);
    }

    /**
     * Credit a successful top-up. Adds the recharge amount to COINS,
     * bumps the topupCount/totalRecharged counters and writes an ADD
     * transaction to the user's history. If a referrer is linked and the
     * amount qualifies, referral bonuses are awarded to the user (inside
     * the user's transaction) and to the referrer (after it commits).
     */
    public static void creditTopup(long amount, String gateway, String externalRef, String displayNote,
                                    TopupCallback cb) {
        String uid = uid();
        // A non-positive amount and a signed-out user both fail with the same message before any
        // write.
        if (uid == null || amount <= 0) {
            if (cb != null) cb.onResult(false, 0, 0, "Login required");
            return;
        }

        DatabaseReference userRef = user(uid);

        // The userRef-level transaction computes the user's new coin total
        // and the referrer UID we need to pay. The referrer payout is written
        // separately once this transaction has committed.
        userRef.runTransaction(new Transaction.Handler() {
            // These handler fields carry values from the last doTransaction run into onComplete;
            // each run reassigns them from that run's data.
            long finalCoins = 0;
            long refereeReward = 0;
            long referrerReward = 0;
            String referrerUid = null;
            boolean firstRecharge = false;

            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData d) {
                Long c = d.child("coins").getValue(Long.class);
                long coins = c == null ? 0 : c;

                Long tc = d.child("topupCount").getValue(Long.class);
                long topupCount = tc == null ? 0 : tc;

                Long tr = d.child("totalRecharged").getValue(Long.class);
                long totalRecharged = tr == null ? 0 : tr;

                // referredBy and referralRewardClaimed are read in the same transaction as the
                // coins, so the reward decision and the credit commit together.
                referrerUid = d.child("referredBy").getValue(String.class);
                Boolean refAwardedB = d.child("referralRewardClaimed").getValue(Boolean.class);
                boolean alreadyRewardedReferee = refAwardedB != null && refAwardedB;

                firstRecharge = (topupCount == 0);
                refereeReward  = 0;
                referrerReward = 0;
                // Rewards need a non-empty referrer and an amount of at least 49. A first referred
                // top-up of 50 gives the user 5 and the referrer 10, and one of 100 gives 10 and
                // 10. Any later qualifying top-up gives 10 and 10, and 40 gives nothing.
                if (referrerUid != null && !referrerUid.isEmpty() && amount >= 49) {
                    if (!alreadyRewardedReferee) {
                        if (amount == 50) {
                            refereeReward = 5; referrerReward = 10;
                        } else {
                            refereeReward = 10; referrerReward = 10;
                        }
                    } else {
                        refereeReward = 10; referrerReward = 10;
                    }
                }

                // Example: 200 coins and a top-up of 100 with a fresh referral give 200 + 100 + 10
                // = 310.
                long newCoins = coins + amount + refereeReward;
                d.child("coins").setValue(newCoins);
                d.child("topupCount").setValue(topupCount + 1);
                d.child("totalRecharged").setValue(totalRecharged + amount);
                // Any user-side reward sets referralRewardClaimed, and referralEarned accumulates
                // the user's own referral bonuses.
                if (refereeReward > 0) {
                    d.child("referralRewardClaimed").setValue(true);
                    Long earnedSoFar = d.child("referralEarned").getValue(Long.class);
                    d.child("referralEarned").setValue(
                            (earnedSoFar == null ? 0 : earnedSoFar) + refereeReward);
                }

                finalCoins = newCoins;
                return Transaction.success(d);
            }

            @Override
            public void onComplete(DatabaseError e, boolean committed, DataSnapshot s) {
                // A failed commit writes no history and pays no referrer.
                if (!committed || e != null) {
                    if (cb != null) cb.onResult(false, 0, 0,
                            e == null ? "Top-up commit failed" : e.getMessage());
                    return;
                }

                // Main recharge transaction for the wallet history.
                String note = (displayNote != null && !displayNote.isEmpty())
                        ? displayNote
                        : "Add Money via " + (gateway == null ? "GATEWAY" : gateway);
                com.telrorix.king.models.Transaction txn =
                        new com.telrorix.king.models.Transaction("ADD", amount, "SUCCESS", note);
                // A non-null externalRef is appended to the note after a bullet, giving for
                // example "Add Money via GATEWAY • ref".
                if (externalRef != null) {
                    txn.note = note + " • " + externalRef;
                }
                addTransactionForUid(uid, txn);

                // The user's referral bonus gets its own REF_BONUS row, separate from the ADD row.
                if (refereeReward > 0) {
                    com.telrorix.king.models.Transaction refTxn = new com.telrorix.king.models.Transaction(
                            "REF_BONUS", refereeReward, "SUCCESS",
                            "Referral bonus on top-up of ₹" + amount);
                    addTransactionForUid(uid, refTxn);
                }

                // Referrer cut, written outside the user transaction. Only done
                // when the referrer is set AND the referrer cut is non-zero.
                if (referrerUid != null && referrerReward > 0) {
                    String referrerUidF  = referrerUid;
                    long   referrerRewardF = referrerReward;
                    boolean firstRechargeF = firstRecharge;
                    // The referrer's coins and referralEarnedTotal rise through separate
                    // transactions whose results are ignored. The history row, the wallet row and
                    // the EARNED notification are plain writes, so none of them is atomic with the
                    // user's credit or with each other.
                    DatabaseReference refRef = user(referrerUid);
                    refRef.child("coins").runTransaction(new Transaction.Handler() {
                        @NonNull @Override
                        public Transaction.Result doTransaction(@NonNull MutableData d) {
                            Long c = d.getValue(Long.class);
                            d.setValue((c == null ? 0 : c) + referrerRewardF);
                            return Transaction.success(d);
                        }
                        @Override
                        public void onComplete(DatabaseError e, boolean ok, DataSnapshot s) {}
                    });
                    refRef.child("referralEarnedTotal").runTransaction(new Transaction.Handler() {
                        @NonNull @Override
                        public Transaction.Result doTransaction(@NonNull MutableData d) {
                            Long c = d.getValue(Long.class);
                            d.setValue((c == null ? 0 : c) + referrerRewardF);
                            return Transaction.success(d);
                        }
                        @Override
                        public void onComplete(DatabaseError e, boolean ok, DataSnapshot s) {}
                    });
                    // Detailed history row.
                    DatabaseReference histRef = refRef.child("referralHistory").push();
                    java.util.Map<String, Object> hist = new java.util.HashMap<>();
                    hist.put("referredUid", uid);
                    hist.put("date", System.currentTimeMillis());
                    hist.put("bonus", referrerRewardF);
                    hist.put("rechargeAmount", amount);
                    hist.put("status", "EARNED");
                    histRef.setValue(hist);
                    com.telrorix.king.models.Transaction refrTxn = new com.telrorix.king.models.Transaction(
                            "REF_BONUS", referrerRewardF, "SUCCESS",
                            "Referral earnings — friend recharged ₹" + amount);
                    addTransactionForUid(referrerUidF, refrTxn);
                    DatabaseReference notifRef = referralNotifications(referrerUidF).push();
                    Map<String, Object> notif = new HashMap<>();
                    notif.put("type", "EARNED");
                    notif.put("refereeUid", uid);
                    notif.put("bonus", referrerRewardF);
                    notif.put("rechargeAmount", amount);
                    notif.put("date", System.currentTimeMillis());
                    notif.put("shown", false);
                    notifRef.setValue(notif);
                }

                // Reports the user's coins from the committed run and the user's referral bonus,
                // without waiting for the referrer writes.
                if (cb != null) cb.onResult(true, finalCoins, refereeReward, "OK");
            }
        });
    }

    /** Result callback for signup bonus. */
    public interface SignupBonusCallback {
        /**
         * awarded is false when signed out, when the bonus was already claimed, or on error.
         * newBalance is 0 when signed out.
         */
        void onResult(boolean awarded, long newBalance);
    }

    public interface DailyBonusCallback {
        /**
         * newStreak is the day just claimed, from 1 to 7, and is 0 when signed out. nextEligibleAt
         * is in epoch milliseconds.
         */
        void onResult(boolean awarded, int newStreak, long newBalance, long nextEligibleAt);
    }

    /** Awards bonus coins to the cash `coins` field and records a transaction. */
    public static void creditBonusCoins(long bonus, String bonusType, String displayNote, SimpleCallback cb) {
        String uid = uid();
        // A non-positive bonus or a signed-out user reports false without writing.
        if (uid == null || bonus <= 0) {
            if (cb != null) cb.onDone(false);
            return;
        }
        DatabaseReference bcRef = user(uid).child("coins");
        bcRef.runTransaction(new Transaction.Handler() {
            @NonNull @Override
            public Transaction.Result doTransaction(@NonNull MutableData d) {
                Long c = d.getValue(Long.class);
                // The bonus is simply added with no bound, starting from 0 when coins is missing.
                d.setValue((c == null ? 0 : c) + bonus);
                return Transaction.success(d);
            }
            @Override
            public void onComplete(DatabaseError e, boolean committed, DataSnapshot s) {
                // History is written on commit. A null bonusType is recorded as BONUS, and a null
                // or empty note as "Bonus coins".
                if (committed) {
                    String note = (displayNote != null && !displayNote.isEmpty())
                            ? displayNote : "Bonus coins";
                    com.telrorix.king.models.Transaction txn = new com.telrorix.king.models.Transaction(
                            bonusType == null ? "BONUS" : bonusType,
                            bonus, "SUCCESS", note);
                    addTransactionForUid(uid, txn);
                }
                if (cb != null) cb.onDone(committed && e == null);
            }
        });
    }

    /* ---------------- callback interfaces ---------------- */

    public interface CoinCallback { void onResult(boolean ok, long newBalance); }
    /**
     * Both entry-fee methods always pass 0 for unusedA and unusedB.
     */
    public interface EntryFeeCallback { void onResult(boolean ok, long newReal, long unusedA, long unusedB); }
    public interface SimpleCallback { void onDone(boolean ok); }
    public interface LevelUpCallback { void onResult(long matchesWon, long level, boolean leveledUp); }
    /**
     * fromBalance is the sender's balance after the debit, or with the amount added back after a
     * refund. toBalance is the receiver's committed balance, or 0 when the transfer did not reach
     * it.
     */
    public interface TransferCallback { void onResult(boolean ok, long fromBalance, long toBalance, String message); }
    /**
     * refereeReward is the referral bonus added to the user's own coins in this top-up, or 0 if
     * none.
     */
    public interface TopupCallback { void onResult(boolean ok, long newCoins, long refereeReward, String message); }

    /**
     * (ok, realLeft, todayWithdrawnAfter, requestKey, message)
     *  - realLeft = the user's coin balance AFTER deduction
     *  - todayWithdrawnAfter = how much of the ₹2000 daily cap has been used
     *  - requestKey = the auto-generated request ID
     */
    public interface WithdrawCallback { void onResult(boolean ok, long realLeft,
                                                       long todayWithdrawnAfter, String requestKey,
                                                       String message); }

    /**
     * 86,400,000 ms. The daily bonus opens this long after the last claim.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
}
