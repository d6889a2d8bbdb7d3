// Stands in for the Razorpay Checkout SDK (com.razorpay.Checkout). There is no payment sheet here:
// open() always answers unpaid, posting onPaymentError to the Activity on the main thread when it
// implements PaymentResultWithDataListener. A test that pays first leaves the next sheet open
// (leaveNextOpenForTests) and then answers in the checkout's place.
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {

    /** The code the SDK gives when the user leaves the sheet without paying. */
    private static final int PAYMENT_CANCELED = 0;

    private static boolean leaveNextOpen;

    private String keyId;
    private int image;

    /** Nothing to warm up. */
    public static void preload(Context context) {}

    /** For tests only: the next sheet stays open and gives no answer (used once). */
    public static void leaveNextOpenForTests() { leaveNextOpen = true; }

    public void setKeyID(String keyId) { this.keyId = keyId; }

    public void setImage(int image) { this.image = image; }

    public void open(Activity activity, JSONObject options) {
        if (!(activity instanceof PaymentResultWithDataListener)) return;
        if (leaveNextOpen) { leaveNextOpen = false; return; }
        PaymentResultWithDataListener listener = (PaymentResultWithDataListener) activity;
        PaymentData data = new PaymentData(options.optString("order_id", null), null);
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onPaymentError(PAYMENT_CANCELED, "Payment cancelled", data));
    }
}
