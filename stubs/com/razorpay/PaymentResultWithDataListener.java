// Stand-in for Razorpay checkout's result listener (its code is not served): the callbacks that
// checkout reports a payment's result to on the activity it was opened on.
package com.razorpay;

public interface PaymentResultWithDataListener {
    void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData);

    void onPaymentError(int code, String response, PaymentData paymentData);
}
