// Stand-in for Razorpay checkout, a payment service whose code is not served. It takes no payment:
// every checkout it opens answers unpaid, as Razorpay does when the customer cancels, by reporting
// onPaymentError (code 0) later on the main thread to the activity it was opened on. It never
// reports a success.
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Checkout {
    public static void preload(Context context) {
        // Nothing to preload: the stand-in shows no checkout page.
    }

    public void setKeyID(String keyId) {
        // Unused: the stand-in reaches no Razorpay account.
    }

    public void open(Activity activity, JSONObject options) throws JSONException {
        PaymentResultWithDataListener listener = (PaymentResultWithDataListener) activity;
        String orderId = options.getString("order_id");
        JSONObject error = new JSONObject()
            .put("code", "BAD_REQUEST_ERROR")
            .put("description", "Payment processing cancelled by user")
            .put("reason", "payment_cancelled")
            .put("metadata", new JSONObject().put("order_id", orderId));
        String response = new JSONObject().put("error", error).toString();
        PaymentData paymentData = new PaymentData(null, orderId, null);
        new Handler(Looper.getMainLooper())
            .post(() -> listener.onPaymentError(0, response, paymentData));
    }
}
