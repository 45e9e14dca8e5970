/*
 * Exposes a JavaScript-callable "RfgRazorpay" plugin that opens Razorpay Checkout and later
 * settles the same call with the payment outcome. load stores the instance in a static field, and
 * open keeps the pending call in activeCall. The activity's Razorpay callbacks reach the static
 * handlers, which read both fields, clear activeCall, then resolve or reject. Only one checkout
 * can be pending at a time, and a result that arrives with no pending call is dropped.
 */
package com.solmetro.customer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;

import org.json.JSONObject;

@CapacitorPlugin(name = "RfgRazorpay")
public class RfgRazorpayPlugin extends Plugin {
    /**
     * Static so that the activity, which has no plugin reference, can reach the instance through
     * the static handlers; set in load and never cleared.
     */
    private static RfgRazorpayPlugin activePlugin;
    /**
     * Non-null while a checkout is open and awaiting its result.
     */
    private PluginCall activeCall;

    @Override
    public void load() {
        activePlugin = this;
        Checkout.preload(getContext().getApplicationContext());
    }

    @PluginMethod
    public void open(PluginCall call) {
        // A second open while one is pending is rejected, and the pending call is left untouched.
        if (activeCall != null) {
            call.reject("A Razorpay payment is already open.");
            return;
        }

        String key = call.getString("key", "");
        String orderId = call.getString("orderId", "");
        String currency = call.getString("currency", "INR");
        String name = call.getString("name", "Example Lender");
        String description = call.getString("description", "EMI payment");
        String customerName = call.getString("customerName", "");
        String contact = call.getString("contact", "");
        String configId = call.getString("configId", "");
        // getInt yields null when amount is absent, which the check below rejects.
        Integer amount = call.getInt("amount");

        // For example, amount 0 or an empty orderId rejects at once, without touching activeCall.
        if (key.isEmpty() || orderId.isEmpty() || amount == null || amount <= 0) {
            call.reject("Razorpay checkout details are incomplete.");
            return;
        }

        try {
            // Set before opening so a result callback can find the call; the catch resets it so a
            // failed start does not block later opens.
            activeCall = call;
            Checkout checkout = new Checkout();
            checkout.setKeyID(key);

            JSONObject options = new JSONObject();
            options.put("key", key);
            options.put("order_id", orderId);
            options.put("amount", amount);
            options.put("currency", currency);
            options.put("name", name);
            options.put("description", description);
            options.put("theme.color", "#00664f");
            if (!configId.isEmpty()) {
                options.put("config_id", configId);
            }

            // Prefill is always sent, as an empty object when neither name nor contact was given.
            JSONObject prefill = new JSONObject();
            if (!customerName.isEmpty()) {
                prefill.put("name", customerName);
            }
            if (!contact.isEmpty()) {
                prefill.put("contact", contact);
            }
            options.put("prefill", prefill);

            // Only card, netbanking and UPI are offered.
            JSONObject method = new JSONObject();
            method.put("card", true);
            method.put("netbanking", true);
            method.put("upi", true);
            method.put("wallet", false);
            method.put("paylater", false);
            method.put("emi", false);
            options.put("method", method);

            JSONObject retry = new JSONObject();
            retry.put("enabled", true);
            retry.put("max_count", 4);
            options.put("retry", retry);

            checkout.open(getActivity(), options);
        } catch (Exception error) {
            activeCall = null;
            call.reject("Razorpay checkout could not start.");
        }
    }

    public static void handlePaymentSuccess(String razorpayPaymentId, PaymentData paymentData) {
        RfgRazorpayPlugin plugin = activePlugin;
        if (plugin == null || plugin.activeCall == null) return;

        PluginCall call = plugin.activeCall;
        plugin.activeCall = null;
        JSObject response = new JSObject();
        // Prefers the id inside paymentData and falls back to the callback argument; order id and
        // signature become null when paymentData is null.
        String paymentId = paymentData != null && paymentData.getPaymentId() != null
            ? paymentData.getPaymentId()
            : razorpayPaymentId;
        response.put("razorpay_payment_id", paymentId);
        response.put("razorpay_order_id", paymentData != null ? paymentData.getOrderId() : null);
        response.put("razorpay_signature", paymentData != null ? paymentData.getSignature() : null);
        call.resolve(response);
    }

    public static void handlePaymentError(int code, String response, PaymentData paymentData) {
        RfgRazorpayPlugin plugin = activePlugin;
        if (plugin == null || plugin.activeCall == null) return;

        PluginCall call = plugin.activeCall;
        plugin.activeCall = null;
        // A null or empty response gets a default message; the numeric code is passed as a string
        // error code, such as 2 becoming "2".
        String message = response != null && !response.isEmpty()
            ? response
            : "Payment was not completed.";
        call.reject(message, String.valueOf(code));
    }
}
