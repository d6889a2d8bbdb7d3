/*
 * Runs a PayPal payment as two backend calls around a browser visit. startCheckout posts the USD
 * amount to create-order. openApproval then opens the returned approval link and registers an
 * app-wide lifecycle listener. That listener's first resume or destroy of the host calls
 * captureOrder, which posts the order id to capture-order and turns the reply into onSuccess or
 * onFailure. Both requests share one lazily built OkHttpClient.
 */
package com.telrorix.king.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * PayPal checkout through the payment backend.
 *
 * Asks the backend for an order and its approval link, opens the link in the
 * browser, and when the host Activity resumes asks the backend to capture the
 * order. Only a COMPLETED capture counts as paid. Callbacks run on the main thread.
 */
public final class PayPalHelper {

    private static final String TAG = "PayPalHelper";

    private static final String CREATE_ORDER_URL =
            Constants.BACKEND_BASE_URL + "apicode/api/paypal/create-order.php";
    private static final String CAPTURE_ORDER_URL =
            Constants.BACKEND_BASE_URL + "apicode/api/paypal/capture-order.php";

    /** Result callback for a payment. */
    public interface PaymentCallback {
        /**
         * orderId is the backend's order and captureId the capture it reports; paidAmountUsd is
         * the reply's amount or, when that is absent, the amount sent at checkout.
         */
        void onSuccess(String orderId, String captureId, String paidAmountUsd);
        void onFailure(String reason);
    }

    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    private static volatile OkHttpClient sHttpClient;

    private PayPalHelper() {}

    private static OkHttpClient http() {
        // volatile lets the unlocked check see a fully built client, and the second check under
        // the lock stops two racing threads from building two; connect, read and write each wait
        // up to 30 seconds.
        if (sHttpClient == null) {
            synchronized (PayPalHelper.class) {
                if (sHttpClient == null) {
                    sHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return sHttpClient;
    }

    /** USD price of a rupee amount, two decimals, without the "$" sign. */
    public static String formatUsd(long amountInr) {
        // Locale.US keeps a dot as the decimal separator on every device, so the amount string
        // never picks up a comma; %.2f rounds the product to two places.
        return String.format(Locale.US, "%.2f", amountInr * Constants.COIN_TO_DOLLAR);
    }

    /**
     * Start a PayPal payment.
     * @param activity  activity that hosts the checkout; its next resume triggers the capture
     * @param amountInr plain rupee amount, charged in USD
     * @param email     payer hint for the backend
     * @param cb        callback for success / failure
     */
    public static void startCheckout(Activity activity, long amountInr, String email,
                                     PaymentCallback cb) {
        // Worked out once, sent to create-order and carried through to the capture step as the
        // fallback paid amount.
        final String amountUsd = formatUsd(amountInr);
        try {
            JSONObject json = new JSONObject();
            json.put("amount",   amountUsd);
            json.put("currency", "USD");
            json.put("email",    email == null ? "" : email);

            Request req = new Request.Builder()
                    .url(CREATE_ORDER_URL)
                    .post(RequestBody.create(json.toString(), JSON))
                    .addHeader("Accept", "application/json")
                    .build();

            // enqueue returns at once and OkHttp calls back on its own thread, which is why each
            // outcome below is posted to the main thread.
            http().newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "create-order network error: " + e.getMessage());
                    fail(activity, cb, "Network error: " + e.getMessage());
                }

                @Override public void onResponse(Call call, Response r) throws IOException {
                    // The body can be read only once, so it is kept as text; an empty or non-JSON
                    // body makes the parser throw and ends in the catch below.
                    String text = r.body() != null ? r.body().string() : "";
                    try {
                        JSONObject jr = new JSONObject(text);
                        String orderId = jr.optString("orderId", "");
                        String approveUrl = jr.optString("approvalUrl", "");
                        // All three must hold: HTTP 2xx, an orderId and an approvalUrl. The
                        // backend's error field is preferred, so a 500 with no error field reports
                        // "PayPal order failed (500)".
                        if (!r.isSuccessful() || orderId.isEmpty() || approveUrl.isEmpty()) {
                            fail(activity, cb, jr.optString("error", "PayPal order failed (" + r.code() + ")"));
                            return;
                        }
                        activity.runOnUiThread(() -> openApproval(activity, orderId, approveUrl, amountUsd, cb));
                    } catch (Exception e) {
                        fail(activity, cb, "PayPal order failed (" + r.code() + ")");
                    }
                }
            });
        } catch (Exception e) {
            fail(activity, cb, "Order error: " + e.getMessage());
        }
    }

    private static void openApproval(Activity activity, String orderId, String approveUrl,
                                     String amountUsd, PaymentCallback cb) {
        // A host that is already going away gets no browser and no capture, and the callback
        // reports a cancel directly, since this already runs on the main thread.
        if (activity.isFinishing() || activity.isDestroyed()) {
            cb.onFailure("Payment cancelled");
            return;
        }
        try {
            // If no app can handle the link, the exception is caught below and no listener is
            // registered, so no capture follows.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(approveUrl)));
        } catch (Exception e) {
            cb.onFailure("Could not open PayPal: " + e.getMessage());
            return;
        }
        // Capture once, when the user comes back to this activity.
        Application app = activity.getApplication();
        // The listener is registered only after the browser launch succeeds, and it sees every
        // Activity of the app, hence the identity checks against the host.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) {
                if (a != activity) return;
                // Unregistering first means a later resume, or the eventual destroy of the same
                // host, can't capture the same order a second time.
                app.unregisterActivityLifecycleCallbacks(this);
                captureOrder(activity, orderId, amountUsd, cb);
            }
            // A host destroyed while the user is still away triggers the one capture too, so the
            // order is still checked if the user never comes back to it.
            @Override public void onActivityDestroyed(Activity a) {
                if (a != activity) return;
                app.unregisterActivityLifecycleCallbacks(this);
                captureOrder(activity, orderId, amountUsd, cb);
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        });
    }

    private static void captureOrder(Activity activity, String orderId, String amountUsd,
                                     PaymentCallback cb) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);

            Request req = new Request.Builder()
                    .url(CAPTURE_ORDER_URL)
                    .post(RequestBody.create(json.toString(), JSON))
                    .addHeader("Accept", "application/json")
                    .build();

            http().newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "capture network error: " + e.getMessage());
                    fail(activity, cb, "Payment not confirmed: " + e.getMessage());
                }

                @Override public void onResponse(Call call, Response r) throws IOException {
                    String text = r.body() != null ? r.body().string() : "";
                    // These defaults hold when the reply lacks a field; paid falls back to the
                    // amount sent at checkout.
                    String status = "", captureId = "", paid = amountUsd;
                    try {
                        JSONObject jr = new JSONObject(text);
                        status = jr.optString("status", "");
                        captureId = jr.optString("captureId", "");
                        paid = jr.optString("amount", paid);
                    } catch (Exception ignore) {
                        status = "";
                    }
                    // Success needs HTTP 2xx, a status of exactly COMPLETED and a non-empty
                    // captureId. A 200 reply with status PENDING fails with "PayPal payment
                    // pending".
                    final boolean ok = r.isSuccessful() && "COMPLETED".equals(status) && !captureId.isEmpty();
                    final String fCaptureId = captureId, fPaid = paid, fStatus = status;
                    activity.runOnUiThread(() -> {
                        if (ok) cb.onSuccess(orderId, fCaptureId, fPaid);
                        else cb.onFailure(fStatus.isEmpty()
                                ? "PayPal payment not completed"
                                : "PayPal payment " + fStatus.toLowerCase(Locale.US));
                    });
                }
            });
        } catch (Exception e) {
            fail(activity, cb, "Capture error: " + e.getMessage());
        }
    }

    /**
     * Posting to the main thread gives callers failures from OkHttp threads on the same thread as
     * successes.
     */
    private static void fail(Activity activity, PaymentCallback cb, String msg) {
        activity.runOnUiThread(() -> cb.onFailure(msg));
    }
}
