// Stands in for Google Play Billing's purchase listener
// (com.android.billingclient.api.PurchasesUpdatedListener); the list is null when nothing was bought.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
