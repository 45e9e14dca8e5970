/*
 * Hosts the Capacitor web bridge and receives Razorpay checkout results, passing each success or
 * error straight to RfgRazorpayPlugin's static handlers, which settle the pending JavaScript call.
 */
package com.solmetro.customer;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

public class MainActivity extends BridgeActivity implements PaymentResultWithDataListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the plugin is in the list the bridge is built from.
        registerPlugin(RfgRazorpayPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData) {
        RfgRazorpayPlugin.handlePaymentSuccess(razorpayPaymentId, paymentData);
    }

    @Override
    public void onPaymentError(int code, String response, PaymentData paymentData) {
        RfgRazorpayPlugin.handlePaymentError(code, response, paymentData);
    }
}
