// Stands in for Google Play Billing's purchase record (com.android.billingclient.api.Purchase).
// Only a test can cause one to be made (see BillingClient.setNextPurchasePurchasedForTests).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() {}
    }

    private final String purchaseToken;
    private final List<String> products;

    Purchase(String purchaseToken, List<String> products) {
        this.purchaseToken = purchaseToken;
        this.products = new ArrayList<>(products);
    }

    public int getPurchaseState() { return PurchaseState.PURCHASED; }

    /** New purchases are not yet acknowledged. */
    public boolean isAcknowledged() { return false; }

    public String getPurchaseToken() { return purchaseToken; }

    public List<String> getProducts() { return new ArrayList<>(products); }
}
