package com.telrorix.king.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thin wrapper over Google Play Billing for the consumable in-app coin SKUs:
 *   coins_49, coins_199, coins_299, coins_499, coins_999
 *
 * Two responsibilities:
 *   1. {@code queryPrice(productId, cb)} — fetch the formatted price for a SKU.
 *      Caches results.
 *   2. {@code launchPurchase(activity, coinAmount, callback)} — show Play's
 *      native purchase sheet, and only report success after Play delivers
 *      {@link PurchasesUpdatedListener#onPurchasesUpdated(BillingResult, List)}
 *      with a purchased token. Acknowledges (if needed) and consumes the purchase
 *      so it can be bought again.
 */
public final class BillingHelper {

    private static final String TAG = "BillingHelper";

    private static volatile BillingHelper INSTANCE;

    private final BillingClient client;
    private final Map<String, ProductDetails> productCache =
            new HashMap<>();

    /** Stash callback between launch + onPurchasesUpdated. */
    private PurchaseCallback pendingCallback;
    private long pendingAmount = 0;

    private final PurchasesUpdatedListener purchasesUpdatedListener = (br, purchases) -> {
        int code = br.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase p : purchases) handlePurchase(p);
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            failPending("Cancelled");
        } else {
            failPending("Purchase failed: " + br.getDebugMessage() + " (" + code + ")");
        }
    };

    private BillingHelper(Context ctx) {
        this.client = BillingClient.newBuilder(ctx.getApplicationContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        connect(null);
    }

    /** Lazy singleton — keeps one BillingClient alive across the process. */
    public static BillingHelper get(Context ctx) {
        if (INSTANCE == null) {
            synchronized (BillingHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingHelper(ctx);
                }
            }
        }
        return INSTANCE;
    }

    // ── Connection lifecycle ─────────────────────────────────────────────

    /** Connect to Play. Safe to call multiple times. */
    public void connect(Runnable onReady) {
        if (client.isReady()) {
            if (onReady != null) onReady.run();
            return;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(@NonNull BillingResult br) {
                Log.d(TAG, "Billing setup: " + br.getResponseCode());
                if (onReady != null && br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    onReady.run();
                }
            }
            @Override public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing disconnected — will retry on next call");
            }
        });
    }

    // ── Price query ──────────────────────────────────────────────────────

    /** Fires with the formatted price, or an error message. */
    public interface PriceQueryCallback {
        void onPrice(@NonNull String productId, @NonNull String formattedPrice, @NonNull String currencyCode);
        void onError(@NonNull String message);
    }

    /**
     * Queries the Play Store for the live price of one SKU.
     * Caches the ProductDetails so a subsequent launchPurchase() doesn't re-query.
     */
    public void queryPrice(@NonNull String productId, @NonNull PriceQueryCallback cb) {
        connect(() -> {
            QueryProductDetailsParams.Product p = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(p))
                    .build();
            client.queryProductDetailsAsync(params, (br, list) -> {
                if (br.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && list != null && !list.isEmpty()) {
                    ProductDetails pd = list.get(0);
                    productCache.put(productId, pd);
                    ProductDetails.OneTimePurchaseOfferDetails offer =
                            pd.getOneTimePurchaseOfferDetails();
                    if (offer != null && cb != null) {
                        cb.onPrice(productId, offer.getFormattedPrice(), offer.getPriceCurrencyCode());
                    } else if (cb != null) {
                        cb.onError("No offer details for " + productId);
                    }
                } else if (cb != null) {
                    cb.onError("Product not found: " + productId
                            + " — make sure it is published in Play Console");
                }
            });
        });
    }

    // ── Purchase flow ────────────────────────────────────────────────────

    public interface PurchaseCallback {
        /** Play confirmed purchase. Coins are safe to credit. */
        void onSuccess(@NonNull String purchaseToken, @NonNull String gpbProductId,
                       long coins, @NonNull String formattedPrice);
        /** Purchase failed, was cancelled or is pending. */
        void onFailure(@NonNull String reason);
    }

    /**
     * Show Play's native purchase sheet for the given amount.
     * The mapping amount→SKU is:
     *   up to 49  → coins_49
     *   up to 199 → coins_199
     *   up to 299 → coins_299
     *   up to 499 → coins_499
     *   above     → coins_999
     */
    public void launchPurchase(@NonNull Activity activity, long coinAmount,
                               @NonNull PurchaseCallback cb) {
        this.pendingCallback = cb;
        this.pendingAmount = coinAmount;
        final String gpbProductId = Constants.gpbProductFor(coinAmount);

        connect(() -> {
            // Use cached ProductDetails if we have it (set by queryPrice).
            ProductDetails cached = productCache.get(gpbProductId);
            if (cached != null) {
                doLaunch(activity, cached);
                return;
            }
            // Otherwise query first, then launch.
            QueryProductDetailsParams.Product p = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(gpbProductId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(p))
                    .build();
            client.queryProductDetailsAsync(params, (br, list) -> {
                if (br.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && list != null && !list.isEmpty()) {
                    ProductDetails pd = list.get(0);
                    productCache.put(gpbProductId, pd);
                    doLaunch(activity, pd);
                } else {
                    failPending("Product unavailable: " + gpbProductId);
                }
            });
        });
    }

    private void doLaunch(@NonNull Activity activity, @NonNull ProductDetails pd) {
        List<BillingFlowParams.ProductDetailsParams> products = new ArrayList<>();
        products.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(pd)
                .build());
        BillingFlowParams flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(products)
                .build();
        BillingResult br = client.launchBillingFlow(activity, flow);
        if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            failPending("Launch failed: " + br.getDebugMessage());
        }
    }

    private void handlePurchase(@NonNull Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            // A pending purchase is reported to the caller as a failure.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                failPending("Purchase pending — Play Store will retry");
            }
            return;
        }
        // Acknowledge first if needed, then consume.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            client.acknowledgePurchase(ack, ackResult -> consumePurchase(purchase));
        } else {
            consumePurchase(purchase);
        }
    }

    private void consumePurchase(@NonNull Purchase purchase) {
        ConsumeParams consume = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        client.consumeAsync(consume, (br, token) -> {
            if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // A failed consume is only logged; success is still reported.
                Log.w(TAG, "Consume failed: " + br.getDebugMessage());
            }
            notifySuccess(purchase);
        });
    }

    private void notifySuccess(@NonNull Purchase purchase) {
        if (pendingCallback == null) return;
        // Resolve which SKU this token corresponds to.
        List<String> ids = purchase.getProducts();
        String pid = ids.isEmpty() ? Constants.gpbProductFor(pendingAmount) : ids.get(0);
        long amount = Constants.coinsForGpbProduct(pid);
        if (amount == 0) amount = pendingAmount;   // unknown SKU: fall back to the requested amount

        String price = "";
        ProductDetails pd = productCache.get(pid);
        if (pd != null && pd.getOneTimePurchaseOfferDetails() != null) {
            price = pd.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        pendingCallback.onSuccess(purchase.getPurchaseToken(), pid, amount, price);
        pendingCallback = null;
        pendingAmount = 0;
    }

    private void failPending(@NonNull String msg) {
        if (pendingCallback != null) {
            pendingCallback.onFailure(msg);
            pendingCallback = null;
            pendingAmount = 0;
        }
    }

    public void releaseFor(@NonNull Activity a) {
        // No-op: the singleton survives the process.
    }
}
