/*
 * Runs a Razorpay wallet top-up in three stages that share one set of static fields. startPayment
 * records the callback, rupee amount and user id, then createOrder posts an order request to the
 * backend. handleOrderResponse parses the reply on the OkHttp thread and switches to the main
 * thread to open the checkout. The SDK's result, passed to handlePaymentSuccess or
 * handlePaymentError, then either posts a verification request or reports failure. Because the
 * pending payment lives in static fields, only one payment can be tracked at a time, and a second
 * startPayment replaces the first one's callback.
 */
package com.telrorix.king.utils;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.telrorix.king.R;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;

import java.io.IOException;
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
 * Razorpay Android helper.
 *
 * Creates an order on the backend, opens the Razorpay checkout on the main
 * thread, and verifies the payment with the backend afterwards.
 */
public final class RazorpayHelper {

    private static final String TAG = "RazorpayHelper";

    /** Result callback for a payment. */
    public interface PaymentCallback {
        /**
         * Called only after the verification reply parses as JSON and is judged verified. The
         * signature passed is the server's when the reply carries one, otherwise the SDK's.
         */
        void onSuccess(String transactionId, String orderId, String signature);
        void onFailure(String reason);
    }

    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    /**
     * Created lazily by http() and shared by the order and verification requests. It is volatile
     * so that the double-checked lock in http() hands a fully built client to other threads.
     */
    private static volatile OkHttpClient sHttpClient;

    /**
     * Pending-payment state. startPayment and handleOrderResponse write it, the SDK result
     * handlers and verifyPayment read it, and cleanup resets it. Several failure paths read
     * sCurrentCallback at the moment they run, so after a cleanup they have nothing to call.
     */
    private static PaymentCallback sCurrentCallback;
    private static long sCurrentAmount = 0;
    private static String sCurrentOrderId = null;
    private static String sCurrentUid = null;

    private RazorpayHelper() {}

    /* ── public API ────────────────────────────────────────────────────── */

    public static void preload(Application app) {
        try {
            // Any Throwable from the SDK preload is logged and swallowed, so a preload failure
            // never reaches the caller.
            Checkout.preload(app.getApplicationContext());
        } catch (Throwable t) {
            Log.w(TAG, "Razorpay preload failed", t);
        }
    }

    private static OkHttpClient http() {
        // Double-checked locking: the unsynchronized check skips the lock once the client exists.
        // The second check stops two threads that both saw null from building two clients.
        if (sHttpClient == null) {
            synchronized (RazorpayHelper.class) {
                if (sHttpClient == null) {
                    sHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .followRedirects(true)
                            .followSslRedirects(true)
                            .build();
                }
            }
        }
        return sHttpClient;
    }

    /**
     * Start a Razorpay payment.
     * @param activity   activity that hosts the checkout
     * @param amountInRupees plain rupee integer (NOT paise — converted later)
     * @param userEmail  prefilled hint
     * @param userPhone  prefilled hint
     * @param cb         callback for success / failure
     */
    public static void startPayment(Activity activity,
                                    long amountInRupees,
                                    String userEmail,
                                    String userPhone,
                                    PaymentCallback cb) {
        // These fields are recorded before createOrder because its async callbacks and the later
        // SDK result read them rather than parameters. sCurrentOrderId is only filled in once the
        // order reply arrives.
        sCurrentCallback = cb;
        sCurrentAmount   = amountInRupees;
        // The uid is read once here. A null uid becomes an empty string in both the order body and
        // the verification body.
        sCurrentUid      = FirebaseHelper.uid();

        Log.d(TAG, "🚀 startPayment: ₹" + amountInRupees + " for uid=" + sCurrentUid);
        createOrder(activity, amountInRupees, sCurrentUid, userEmail, userPhone);
    }

    /* ── createOrder ───────────────────────────────────────────────────── */

    private static void createOrder(final Activity activity,
                                    final long amountInRupees,
                                    final String uid,
                                    final String userEmail,
                                    final String userPhone) {
        try {
            JSONObject json = new JSONObject();
            // The amount is sent in whole rupees. The paise figure handed to checkout is worked
            // out from the reply in handleOrderResponse.
            json.put("amount",   amountInRupees);
            json.put("currency", "INR");
            // The same uid goes under both "uid" and "userId". When FirebaseHelper.uid() returned
            // null, both are empty strings.
            json.put("uid",      uid == null ? "" : uid);
            json.put("userId",   uid == null ? "" : uid);
            json.put("email",    userEmail == null ? "" : userEmail);
            json.put("phone",    userPhone == null ? "" : userPhone);
            json.put("source",   "android");

            String body = json.toString();
            Log.d(TAG, "📤 POST " + Constants.RZP_CREATE_ORDER_URL);
            Log.d(TAG, "📤 Body: " + body);

            Request req = new Request.Builder()
                    .url(Constants.RZP_CREATE_ORDER_URL)
                    .post(RequestBody.create(body, JSON))
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .addHeader("Accept", "application/json, text/plain, */*")
                    .addHeader("Accept-Language", "en-IN,en-US;q=0.9,en;q=0.8")
                    .addHeader("User-Agent", "DiceKingAndroid/1.0 (Android; OkHttp)")
                    .addHeader("X-Requested-With", "com.telrorix.king")
                    .addHeader("Origin", "https://payments.example")
                    .addHeader("Referer", "https://payments.example/")
                    .addHeader("Cache-Control", "no-cache")
                    .build();

            // enqueue runs these callbacks on an OkHttp worker thread, so every outcome shown to
            // the user goes through failOnMain or runOnUiThread.
            http().newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "❌ Network error: " + e.getMessage());
                    failOnMain(activity, "Network error: " + e.getMessage());
                }

                @Override public void onResponse(Call call, Response r) throws IOException {
                    // The whole body is read into a string before the status code is checked, so
                    // the logs always show what the server sent.
                    String text = r.body() != null ? r.body().string() : "";
                    int code = r.code();
                    Log.d(TAG, "📥 HTTP " + code);
                    Log.d(TAG, "📥 Body : " + text);

                    // A 403 or any 5xx gets a fixed message before any parsing. Every other code,
                    // including other 4xx codes and redirects that were not followed, is judged
                    // only by its body in handleOrderResponse.
                    if (code == 403) {
                        failOnMain(activity, "Payment server blocked the request (403). Please try again in a moment.");
                        return;
                    }
                    if (code >= 500) {
                        failOnMain(activity, "Payment server is busy (" + code + "). Please try again.");
                        return;
                    }
                    handleOrderResponse(activity, amountInRupees, userEmail, userPhone, code, text);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "❌ createOrder exception", e);
            failOnMain(activity, "Order error: " + e.getMessage());
        }
    }

    /* ── handleOrderResponse → openCheckout on MAIN thread ─────────────── */

    private static void handleOrderResponse(final Activity activity,
                                            final long amountInRupees,
                                            final String userEmail,
                                            final String userPhone,
                                            final int httpCode,
                                            String responseData) {
        // This runs on the OkHttp thread. Any exception from JSON parsing or JSON building is
        // turned into a "Parse error" failure on the main thread.
        if (responseData == null) responseData = "";
        try {
            // HTML instead of JSON means a server-side error page
            if (responseData.trim().startsWith("<")) {
                Log.e(TAG, "❌ Server returned HTML (likely 500)");
                failOnMain(activity, "Server error " + httpCode + " — try again later");
                return;
            }

            JSONObject json = new JSONObject(responseData);
            // Backend may report an error field
            if (json.has("error") && !json.optBoolean("success", false)) {
                String err = json.optString("error", "Order creation failed");
                Log.e(TAG, "❌ Backend error: " + err);
                failOnMain(activity, err);
                return;
            }

            // The camelCase key is tried first and the snake_case key second. An empty "orderId"
            // falls through to "order_id". If both are missing or empty, the order fails.
            String orderId = json.optString("orderId",  null);
            if (orderId == null || orderId.isEmpty()) orderId = json.optString("order_id", null);
            if (orderId == null || orderId.isEmpty()) {
                Log.e(TAG, "❌ orderId missing in response");
                failOnMain(activity, "Invalid server response (no orderId)");
                return;
            }
            // Stored so that handlePaymentSuccess can fall back to it when the SDK gives no
            // PaymentData.
            sCurrentOrderId = orderId;

            String razorpayKey = json.optString("key", json.optString("razorpay_key", "YOUR_RAZORPAY_KEY_ID"));
            int amountInPaise;
            // Razorpay expects amount in paise.
            if (json.has("amount")) {
                int srvAmt = json.optInt("amount", 0);
                // Server returns paise; trust it if it covers our rupee figure * 100
                if (srvAmt > 0 && srvAmt >= amountInRupees * 100 - 1) {
                    amountInPaise = srvAmt;
                } else {
                    amountInPaise = (int) (amountInRupees * 100);
                }
            } else {
                amountInPaise = (int) (amountInRupees * 100);
            }
            // Falls back to INR when the reply omits the currency. The value is passed unchanged
            // to the checkout options.
            final String currency = json.optString("currency", "INR");

            Log.d(TAG, "✅ Order ready: " + orderId + " | " + amountInPaise + " " + currency);

            // Copied into final locals so that the lambda below can capture them.
            final String fOrderId = orderId;
            final String fKey     = razorpayKey;
            final int    fAmount  = amountInPaise;

            // Checkout must be opened from the main thread.
            activity.runOnUiThread(() -> {
                // The order request can outlast the activity. If it is finishing or destroyed,
                // checkout is skipped and the state is cleared without calling the callback.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    Log.w(TAG, "⚠️ Activity already finishing — aborting checkout");
                    cleanup();
                    return;
                }
                openCheckout(activity, fKey, fOrderId, fAmount, currency, amountInRupees, userEmail, userPhone);
            });
        } catch (Exception e) {
            Log.e(TAG, "❌ handleOrderResponse parse error", e);
            failOnMain(activity, "Parse error: " + e.getMessage());
        }
    }

    /* ── openCheckout ──────────────────────────────────────────────────── */

    private static void openCheckout(Activity activity,
                                     String key, String orderId, int amountInPaise,
                                     String currency, long amountInRupees,
                                     String userEmail, String userPhone) {
        try {
            Checkout co = new Checkout();
            co.setKeyID(key);
            // Failures while setting the image are ignored, so a problem with the icon does not
            // stop checkout from opening.
            try { co.setImage(R.mipmap.ic_launcher); } catch (Throwable ignore) {}

            JSONObject opts = new JSONObject();
            opts.put("name",        "Dice King");
            opts.put("description", "Add " + amountInRupees + " coins to wallet");
            opts.put("currency",    currency);
            // The paise value from handleOrderResponse goes together with the backend's order id.
            // "description" instead shows the rupee figure as a coin count.
            opts.put("amount",      amountInPaise);
            opts.put("order_id",    orderId);
            opts.put("allow_rotation", false);

            JSONObject theme = new JSONObject();
            theme.put("color", "#FFD166");
            opts.put("theme", theme);

            JSONObject prefill = new JSONObject();
            // Empty or null contact details are left out. The prefill object is still sent even
            // when it ends up empty.
            if (userEmail != null && !userEmail.isEmpty()) prefill.put("email", userEmail);
            if (userPhone != null && !userPhone.isEmpty()) prefill.put("contact", userPhone);
            opts.put("prefill", prefill);

            JSONObject retry = new JSONObject();
            retry.put("enabled", true);
            retry.put("max_count", 1);
            opts.put("retry", retry);

            Log.d(TAG, "🚀 Opening Razorpay checkout with options: " + opts);
            // Reached on the main thread only, through the runOnUiThread in handleOrderResponse.
            co.open(activity, opts);
        } catch (Exception e) {
            Log.e(TAG, "❌ Razorpay open failed", e);
            // This already runs on the main thread, so the callback is invoked directly without
            // failOnMain.
            if (sCurrentCallback != null) {
                sCurrentCallback.onFailure("Checkout failed: " + e.getMessage());
            }
        }
    }

    /* ── called after the SDK reports success ─────────────────────────── */

    public static void handlePaymentSuccess(Activity activity, String razorpayPaymentId, PaymentData pdata) {
        Log.d(TAG, "✅ onPaymentSuccess: " + razorpayPaymentId);
        // With no pending callback, because it was never set or cleanup already ran, the reported
        // success is logged and dropped without verification.
        if (sCurrentCallback == null) return;
        // Captured here because the async verification path calls cleanup, which nulls the static
        // field. verifyPayment and its callbacks only use this local reference.
        PaymentCallback cb = sCurrentCallback;
        // The order id from PaymentData is preferred. If PaymentData or its order id is null, the
        // id stored from the order reply is used.
        String orderId = (pdata != null && pdata.getOrderId() != null)
                ? pdata.getOrderId()
                : sCurrentOrderId;
        // With no PaymentData the signature is an empty string. A null signature from PaymentData
        // is mapped to "" in verifyPayment.
        String signature = pdata != null ? pdata.getSignature() : "";
        verifyPayment(activity, razorpayPaymentId, orderId, signature, cb);
    }

    /**
     * Passes null PaymentData, so the order id comes from sCurrentOrderId and the signature is
     * sent empty.
     */
    public static void handlePaymentSuccess(Activity activity, String razorpayPaymentId) {
        // No orderId/signature available here
        handlePaymentSuccess(activity, razorpayPaymentId, null);
    }

    public static void handlePaymentError(Activity activity, int code, String description) {
        // The SDK's code and description are folded into one failure message, for example "Payment
        // failed: cancelled (0)". State is then reset even when no callback was pending.
        Log.e(TAG, "❌ onPaymentError code=" + code + " desc=" + description);
        if (sCurrentCallback != null) {
            sCurrentCallback.onFailure("Payment failed: " + description + " (" + code + ")");
        }
        cleanup();
    }

    /* ── verification ──────────────────────────────────────────────────── */

    private static void verifyPayment(Activity activity,
                                      String paymentId, String orderId,
                                      String signature, PaymentCallback cb) {
        try {
            // The ids and signature are sent under both Razorpay-style and plain keys, so the
            // backend can read either naming.
            JSONObject json = new JSONObject();
            // Razorpay-style snake_case keys
            json.put("razorpay_payment_id", paymentId);
            json.put("razorpay_order_id",   orderId);
            json.put("razorpay_signature",  signature == null ? "" : signature);
            // Mirrored with plain keys
            json.put("payment_id",  paymentId);
            json.put("order_id",    orderId);
            json.put("signature",   signature == null ? "" : signature);
            // uid and amount come from the state startPayment stored. The amount is the rupee
            // figure, not the paise figure used at checkout.
            json.put("uid",         sCurrentUid == null ? "" : sCurrentUid);
            json.put("userId",      sCurrentUid == null ? "" : sCurrentUid);
            json.put("amount",      sCurrentAmount);

            Log.d(TAG, "🔐 Verifying payment at: " + Constants.RZP_VERIFY_PAYMENT_URL);

            Request req = new Request.Builder()
                    .url(Constants.RZP_VERIFY_PAYMENT_URL)
                    .post(RequestBody.create(json.toString(), JSON))
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .addHeader("Accept", "application/json, text/plain, */*")
                    .addHeader("Accept-Language", "en-IN,en-US;q=0.9,en;q=0.8")
                    .addHeader("User-Agent", "DiceKingAndroid/1.0 (Android; OkHttp)")
                    .addHeader("X-Requested-With", "com.telrorix.king")
                    .addHeader("Origin", "https://payments.example")
                    .addHeader("Referer", "https://payments.example/")
                    .addHeader("Cache-Control", "no-cache")
                    .build();

            // Every outcome of this request, including a network failure, reaches cb on the main
            // thread and is followed by cleanup.
            http().newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "❌ Verify network error: " + e.getMessage());
                    activity.runOnUiThread(() -> {
                        // Verification unreachable: the payment cannot be confirmed
                        cb.onFailure("Payment verification failed: " + e.getMessage());
                        cleanup();
                    });
                }

                @Override public void onResponse(Call call, Response r) throws IOException {
                    String text = r.body() != null ? r.body().string() : "";
                    Log.d(TAG, "📥 Verify response: " + text);
                    boolean ok = true;
                    String sig = signature == null ? "" : signature;
                    try {
                        JSONObject jr = new JSONObject(text);
                        // When "verified" is present it decides the result. Otherwise "success"
                        // decides it.
                        ok = jr.optBoolean("verified", jr.optBoolean("success", true));
                        // A "signature" in the reply replaces the local one in what is handed to
                        // onSuccess.
                        sig = jr.optString("signature", sig);
                    } catch (Exception ignore) {
                        // A body that is not valid JSON, such as an HTML error page, counts as a
                        // failed verification.
                        ok = false;
                    }
                    boolean fOk = ok;
                    String  fSig = sig;
                    activity.runOnUiThread(() -> {
                        if (fOk) {
                            cb.onSuccess(paymentId, orderId, fSig);
                        } else {
                            cb.onFailure("Payment verification failed");
                        }
                        cleanup();
                    });
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "❌ verifyPayment exception", e);
            // Exceptions while building the request are also reported through runOnUiThread, so cb
            // always runs on the main thread.
            activity.runOnUiThread(() -> {
                cb.onFailure("Verify error: " + e.getMessage());
                cleanup();
            });
        }
    }

    /* ── helpers ───────────────────────────────────────────────────────── */

    private static void failOnMain(Activity activity, String msg) {
        // With a null activity there is no thread to post to, so nothing is reported and the state
        // is not reset.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // The callback is read when this runs on the main thread, not when failOnMain is
            // called.
            if (sCurrentCallback != null) sCurrentCallback.onFailure(msg);
            cleanup();
        });
    }

    private static void cleanup() {
        // Resets all four pending-payment fields. Requests already enqueued still complete, but
        // their callback lookups then find null.
        sCurrentCallback = null;
        sCurrentAmount   = 0;
        sCurrentOrderId  = null;
        sCurrentUid      = null;
    }
}
