// Stands in for the Razorpay SDK's result callback (com.razorpay.PaymentResultWithDataListener),
// implemented by the Activity passed to Checkout.open.
package com.razorpay;

public interface PaymentResultWithDataListener {
    void onPaymentSuccess(String paymentId, PaymentData paymentData);
    void onPaymentError(int code, String description, PaymentData paymentData);
}
