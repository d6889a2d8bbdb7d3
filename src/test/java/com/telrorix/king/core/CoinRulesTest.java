/*
 * Checks two FirebaseHelper coin operations on a freshly made account. A debit larger than the
 * balance is refused and changes nothing, while a top-up credits the coins and writes one ADD row
 * to the transactions list.
 */
package com.telrorix.king.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DataSnapshot;
import com.telrorix.king.TestSupport;
import com.telrorix.king.utils.FirebaseHelper;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/** FirebaseHelper's coin rules, which every paid job rests on. */
public class CoinRulesTest extends TestSupport {

    /**
     * get() completes on the main looper, so idle(100) runs it; the result is null if it hasn't
     * finished by then.
     */
    private static DataSnapshot read(com.google.firebase.database.DatabaseReference ref) {
        AtomicReference<DataSnapshot> out = new AtomicReference<>();
        ref.get().addOnCompleteListener(t -> out.set(t.getResult()));
        idle(100);
        return out.get();
    }

    @Test
    public void debitPastTheBalanceIsRefused() {
        String uid = account("Ravi", "ravi@example.com");
        long start = read(FirebaseHelper.user(uid).child("coins")).getValue(Long.class);
        boolean[] ok = {true};
        // Asks for one coin more than is held, for example -101 against a balance of 100.
        FirebaseHelper.changeCoins(-(start + 1), (done, balance) -> ok[0] = done);
        idle(100);
        assertFalse(ok[0]);
        // The refused debit must leave the stored balance exactly as it was.
        assertEquals(start, (long) read(FirebaseHelper.user(uid).child("coins")).getValue(Long.class));
    }

    @Test
    public void topUpCreditsCoinsAndWritesItsLedgerRow() {
        String uid = account("Meena", "meena@example.com");
        long start = read(FirebaseHelper.user(uid).child("coins")).getValue(Long.class);
        boolean[] ok = {false};
        FirebaseHelper.creditTopup(100, "RAZORPAY", "pay_1", null, (done, coins, reward, msg) -> ok[0] = done);
        idle(500);
        assertTrue(ok[0]);
        assertEquals(start + 100, (long) read(FirebaseHelper.user(uid).child("coins")).getValue(Long.class));
        DataSnapshot rows = read(FirebaseHelper.user(uid).child("transactions"));
        // Exactly one row is expected: the new account starts with no transactions, and the top-up
        // adds just one.
        assertEquals(1, rows.getChildrenCount());
        DataSnapshot row = rows.getChildren().iterator().next();
        assertEquals("ADD", row.child("type").getValue(String.class));
        assertEquals(100L, (long) row.child("amount").getValue(Long.class));
    }
}
