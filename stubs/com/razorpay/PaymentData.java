// Stands in for the Razorpay SDK's payment details (com.razorpay.PaymentData).
package com.razorpay;

public class PaymentData {

    private final String orderId;
    private final String signature;

    public PaymentData(String orderId, String signature) {
        this.orderId = orderId;
        this.signature = signature;
    }

    public String getOrderId() { return orderId; }

    public String getSignature() { return signature; }
}
