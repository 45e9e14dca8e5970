/*
 * Tests that the activity's bridge carries the Razorpay plugin and that each JavaScript call to
 * its open method is answered through the bridge. Each test posts a message to the WebView's
 * JavaScript interface, waits for the plugin thread, and then runs the main looper one task at a
 * time to read back the scripts the bridge evaluates. Checkout here always answers unpaid with
 * code 0, later on the main thread, so success and other errors are driven by calling the
 * activity's listener methods directly. The helpers are used in order: open, then
 * awaitPluginThread before any listener call, then answers.
 */
package com.solmetro.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.razorpay.PaymentData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The bridge delivers each call result as a script with this prefix; answers() strips it and
     * the closing parenthesis to get the JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private MainActivity activity;
    private Bridge bridge;
    private ShadowWebView webView;

    @Before
    public void start() {
        // Robolectric has no WebView package; Capacitor checks its version before building.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setupActivity drives the activity through create and resume, so the bridge exists once
        // it returns.
        activity = Robolectric.setupActivity(MainActivity.class);
        bridge = activity.getBridge();
        // The shadow gives access to the registered JavaScript interface and to the last script
        // the WebView evaluated.
        webView = shadowOf(bridge.getWebView());
    }

    @Test
    public void startBuildsTheBridgeWithTheRazorpayPluginLoaded() {
        assertTrue(bridge.getPlugin("RfgRazorpay").getInstance() instanceof RfgRazorpayPlugin);
    }

    @Test
    public void openWithGoodDetailsOpensCheckoutWhichAnswersUnpaid() throws Exception {
        open("1", "{key:'rzp_test',orderId:'order_1',amount:50000,currency:'INR',name:'Example Lender',"
            + "description:'EMI 3',customerName:'Asha',contact:'9876543210',configId:'config_1'}");

        // The code arrives as the string "0" from checkout's onPaymentError(0, ...), and the
        // message carries checkout's JSON response as it was sent, which is why reason and
        // order_id are read out of it.
        JSONObject error = answers().get("1").getJSONObject("error");
        assertEquals("0", error.getString("code"));
        assertEquals("payment_cancelled", new JSONObject(error.getString("message"))
            .getJSONObject("error").getString("reason"));
        assertTrue(error.getString("message").contains("\"order_id\":\"order_1\""));
    }

    @Test
    public void openWithIncompleteDetailsIsRejectedWithoutCheckout() throws Exception {
        open("1", "{key:'rzp_test',orderId:'order_1'}");

        Map<String, JSONObject> answers = answers();
        // Had checkout opened, its later answer to call 1 would have replaced this one.
        assertEquals("Razorpay checkout details are incomplete.",
            answers.get("1").getJSONObject("error").getString("message"));
        assertEquals(1, answers.size());
    }

    @Test
    public void secondOpenWhileOneIsPendingIsRejectedAndTheFirstStillSettles() throws Exception {
        open("1", "{key:'rzp_test',orderId:'order_1',amount:50000}");
        open("2", "{key:'rzp_test',orderId:'order_2',amount:50000}");

        Map<String, JSONObject> answers = answers();
        assertEquals("A Razorpay payment is already open.",
            answers.get("2").getJSONObject("error").getString("message"));
        // The first call is still settled by checkout's unpaid answer, so success is false rather
        // than missing.
        assertFalse(answers.get("1").getBoolean("success"));
    }

    @Test
    public void successResolvesThePendingCallOnce() throws Exception {
        open("1", "{key:'rzp_test',orderId:'order_1',amount:50000}");
        // Waiting here lets the plugin finish opening checkout, so the call is pending when
        // onPaymentSuccess runs.
        awaitPluginThread();
        // Razorpay's part: the stand-in never pays, so the test reports the success itself.
        activity.onPaymentSuccess("pay_arg", new PaymentData("pay_1", "order_1", "sig_1"));

        // The stand-in's own unpaid answer comes after and changes nothing.
        JSONObject answer = answers().get("1");
        assertTrue(answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals("pay_1", data.getString("razorpay_payment_id"));
        assertEquals("order_1", data.getString("razorpay_order_id"));
        assertEquals("sig_1", data.getString("razorpay_signature"));

        // A second open is accepted once the first has settled.
        open("2", "{key:'rzp_test',orderId:'order_2',amount:50000}");
        awaitPluginThread();
        // With null payment data, the id passed as the argument becomes the payment id and no
        // order id is set.
        activity.onPaymentSuccess("pay_arg", null);
        data = answers().get("2").getJSONObject("data");
        assertEquals("pay_arg", data.getString("razorpay_payment_id"));
        assertNull(data.opt("razorpay_order_id"));
    }

    @Test
    public void errorWithNoResponseTextRejectsWithTheDefaultMessage() throws Exception {
        open("1", "{key:'rzp_test',orderId:'order_1',amount:50000}");
        awaitPluginThread();
        // An empty response string takes the default message, and the numeric code comes back as
        // the string "2".
        activity.onPaymentError(2, "", null);

        JSONObject error = answers().get("1").getJSONObject("error");
        assertEquals("Payment was not completed.", error.getString("message"));
        assertEquals("2", error.getString("code"));
    }

    /** Posts the plugin call to the bridge as Capacitor's JavaScript does. */
    private void open(String callbackId, String options) throws Exception {
        MessageHandler handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", callbackId)
            .put("pluginId", "RfgRazorpay").put("methodName", "open")
            .put("options", new JSONObject(options)).toString());
    }

    private void awaitPluginThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch is counted down on the bridge's plugin thread, so tasks queued before it run
        // first; the assert fails if 10 seconds pass.
        bridge.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Runs the main thread task by task and collects what the bridge sends back, by callback id. */
    private Map<String, JSONObject> answers() throws Exception {
        awaitPluginThread();
        Map<String, JSONObject> answers = new HashMap<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = webView.getLastEvaluatedJavascript();
        // The loop ends when the main looper has no queued task left, including checkout answers
        // posted to it.
        while (!main.isIdle()) {
            main.runOneTask();
            String js = webView.getLastEvaluatedJavascript();
            // The same reference means the task evaluated no new script.
            if (js != last && js.startsWith(FROM_NATIVE)) {
                // For example, "window.Capacitor.fromNative({...})" is cut from the end of the
                // prefix up to the last character, leaving "{...}".
                JSONObject answer = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
                // A later answer for the same callback id replaces the earlier one, so the map
                // keeps the last answer for each id.
                answers.put(answer.getString("callbackId"), answer);
            }
            last = js;
        }
        return answers;
    }
}
