// Stands in for Google Play Billing's client (com.android.billingclient.api.BillingClient).
// There is no store here: it knows no product until a test adds one, and every purchase ends
// USER_CANCELED unless a test has set the next one to succeed. Nothing in the app can make a
// purchase paid. Listener calls are posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        private ProductType() {}
    }

    private static final Map<String, ProductDetails> PRODUCTS = new LinkedHashMap<>();
    private static boolean nextPurchasePurchased;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * The context is ignored, so no Play service is ever bound.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, while the library's builder records pending-purchase support through
         * this call.
         */
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }

    /** For tests only: makes the store list a one-time in-app product. */
    public static void addProductForTests(String productId, String formattedPrice, String currencyCode) {
        synchronized (PRODUCTS) {
            PRODUCTS.put(productId, new ProductDetails(productId, formattedPrice, currencyCode));
        }
    }

    /** For tests only: the next billing flow ends PURCHASED instead of USER_CANCELED (used once). */
    public static void setNextPurchasePurchasedForTests(boolean purchased) {
        synchronized (PRODUCTS) { nextPurchasePurchased = purchased; }
    }

    /** For tests only: forgets the added products and any purchase set to succeed. */
    public static void resetForTests() {
        synchronized (PRODUCTS) {
            PRODUCTS.clear();
            nextPurchasePurchased = false;
        }
    }

    public boolean isReady() { return ready; }

    /**
     * Connecting here always ends OK on a later main-looper turn, while the library's connection
     * can fail or drop.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (PRODUCTS) {
            for (QueryProductDetailsParams.Product p : params.products) {
                ProductDetails pd = PRODUCTS.get(p.productId);
                if (pd != null && ProductType.INAPP.equals(p.productType)) found.add(pd);
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(
                new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        boolean purchased;
        synchronized (PRODUCTS) {
            purchased = nextPurchasePurchased;
            nextPurchasePurchased = false;
        }
        if (purchased) {
            List<String> ids = new ArrayList<>();
            for (BillingFlowParams.ProductDetailsParams p : params.products) ids.add(p.details.productId);
            Purchase purchase = new Purchase(UUID.randomUUID().toString(), ids);
            main.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        } else {
            main.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        }
        // No purchase screen is shown: OK comes back at once, and the outcome reaches the app only
        // through the posted listener call.
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        // The token is never looked at, so any purchase, even an unknown one, is acknowledged OK,
        // unlike the store, which checks it.
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(
                new BillingResult(BillingResponseCode.OK, "")));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        main.post(() -> responseListener.onConsumeResponse(
                new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken));
    }
}
