/*
 * Object exposed to the payment web page through JavaScript. The failure and success calls record
 * merchantResponse, gatewayResponse and the success flag, then start a countdown. When it expires,
 * the outcome goes to the ThreeDsSdk callback and the activity finishes. Cancel skips the timer
 * and finishes at once with RESULT_CANCELED. Page calls arrive off the main thread, so every step
 * that touches the activity is posted with runOnUiThread, and each checks again that the activity
 * is not null, finishing or destroyed.
 */
package com.payu.threedsui.webivew;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.payu.threedsui.ThreeDsSdk;

import java.util.HashMap;
import java.util.Map;

public final class PaymentWebBridge {
    /**
     * Set only by onPayuFailure; otherwise null when the result is reported.
     */
    public String gatewayResponse;
    /**
     * True only after onSuccess, false after onPayuFailure. onFailure leaves it as it was, so
     * onFailure after onSuccess still reports success.
     */
    public boolean success;
    /**
     * Replaced by each startCancelTimer call; only the latest timer is the one
     * cancelTimerAndReport cancels.
     */
    public CountDownTimer timer;
    public String merchantResponse;

    public final Activity activity;

    public PaymentWebBridge(Activity activity) {
        this.activity = activity;
    }

    public static final void cancelAndFinish(PaymentWebBridge bridge) {

        if (bridge.activity != null) {

            if (!bridge.activity.isFinishing()) {

                if (!bridge.activity.isDestroyed()) {
                    // An empty Intent is sent back as the result data; the cancel carries no
                    // payload.
                    Intent data = new Intent();
                    Toast.makeText(bridge.activity, "User cancelled it, please verify with your server.", Toast.LENGTH_SHORT).show();
                    // the flow screen is started without a result listener: the merchant hears the cancel here
                    if (ThreeDsSdk.INSTANCE.getCallback() != null) {
                        ThreeDsSdk.INSTANCE.getCallback().onPaymentCancel(true);
                    }
                    if (bridge.activity != null) {
                        bridge.activity.setResult(Activity.RESULT_CANCELED, data);
                    }
                    if (bridge.activity != null) {
                        bridge.activity.finish();
                    }
                }
            }
        }
    }

    /**
     * Both maps carry keys merchantResponse and payUResponse, and either value may be null. After
     * onSuccess alone, payUResponse is null.
     */
    public static final void reportResultAndFinish(PaymentWebBridge bridge) {


        if (bridge.activity != null) {

            if (!bridge.activity.isFinishing()) {

                if (!bridge.activity.isDestroyed()) {

                    if (bridge.success) {

                        if (ThreeDsSdk.INSTANCE.getCallback() != null) {
                            Map map = new HashMap();
                            map.put("merchantResponse", bridge.merchantResponse);
                            map.put("payUResponse", bridge.gatewayResponse);
                            ThreeDsSdk.INSTANCE.getCallback().onPaymentSuccess(map);
                        }

                    } else {

                        ThreeDsSdk sdk = ThreeDsSdk.INSTANCE;
                        if (sdk.getCallback() != null) {
                            Map map2 = new HashMap();
                            map2.put("merchantResponse", bridge.merchantResponse);
                            map2.put("payUResponse", bridge.gatewayResponse);
                            sdk.getCallback().onPaymentFailure(map2);
                        }
                    }

                    if (bridge.activity != null) {
                        bridge.activity.finish();
                    }
                }
            }
        }
    }


    /**
     * Runs on the UI thread some time after the timer fired, so the activity state is checked
     * again before reporting.
     */
    private static final void reportTimeout(PaymentWebBridge bridge) {

        if (bridge.activity != null) {

            if (!bridge.activity.isFinishing()) {

                if (!bridge.activity.isDestroyed()) {
                    bridge.cancelTimerAndReport();
                }
            }
        }
    }

    public final void startCancelTimer() {

        // CountDownTimer takes milliseconds. onTick does nothing, so only expiry matters, after
        // this wait from the timeout config.
        final long cancelTimerWaitTime = ThreeDsSdk.INSTANCE.getConfig().getTimeoutConfig().getCancelTimerWaitTime();

        this.timer = new CountDownTimer(cancelTimerWaitTime, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                if (PaymentWebBridge.this.activity != null) {

                    if (!PaymentWebBridge.this.activity.isFinishing()) {

                        if (!PaymentWebBridge.this.activity.isDestroyed()) {

                            if (PaymentWebBridge.this.activity != null) {
                                PaymentWebBridge.this.activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public final void run() {
                                        reportTimeout(PaymentWebBridge.this);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        };
        this.timer.start();
    }

    /**
     * Public, so a caller can report at once without waiting. It cancels the timer first, so its
     * onFinish cannot report a second time, then posts the result report to the UI thread.
     */
    public final void cancelTimerAndReport() {
        CountDownTimer countDownTimer = this.timer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (this.activity != null) {

            if (!this.activity.isFinishing()) {

                if (!this.activity.isDestroyed()) {
                    if (this.activity != null) {
                        this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reportResultAndFinish(PaymentWebBridge.this);
                            }
                        });
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public final void onFailure(String response) {
        this.merchantResponse = response;
        startCancelTimer();
    }

    @JavascriptInterface
    public final void onPayuFailure(String gatewayResponse) {
        // Does nothing when the activity is null, so no state is recorded and no timer starts.
        if (this.activity != null) {
            this.success = false;
            this.gatewayResponse = gatewayResponse;
            startCancelTimer();
        }
    }

    @JavascriptInterface
    public final void onCancel(String response) {


        if (this.activity != null) {

            if (!this.activity.isFinishing()) {

                if (!this.activity.isDestroyed()) {

                    if (this.activity != null) {
                        this.activity.runOnUiThread(new Runnable() {

                            @Override
                            public final void run() {
                                cancelAndFinish(PaymentWebBridge.this);
                            }
                        });
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public final void onCancel() {
        onCancel("");
    }

    /**
     * Sets success before starting the timer, so the report sends onPaymentSuccess unless
     * onPayuFailure comes first.
     */
    @JavascriptInterface
    public final void onSuccess(String response) {
        this.merchantResponse = response;
        this.success = true;
        startCancelTimer();
    }
}
