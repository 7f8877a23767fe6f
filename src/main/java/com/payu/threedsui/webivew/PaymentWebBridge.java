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
    public String gatewayResponse;
    public boolean success;
    public CountDownTimer timer;
    public String merchantResponse;

    public final Activity activity;

    public PaymentWebBridge(Activity activity) {
        this.activity = activity;
    }

    public static final void cancelAndFinish(PaymentWebBridge bridge) {

        Activity activity1 = bridge.activity;

        if (activity1 != null) {

            Activity activity2 = bridge.activity;

            if (true ^ activity2.isFinishing()) {

                Activity activity3 = bridge.activity;

                if (true ^ activity3.isDestroyed()) {
                    Intent data = new Intent();
                    Toast.makeText(bridge.activity, "User cancelled it, please verify with your server.", 0).show();
                    // the flow screen is started without a result listener: the merchant hears the cancel here
                    if (ThreeDsSdk.INSTANCE.getCallback() != null) {
                        ThreeDsSdk.INSTANCE.getCallback().onPaymentCancel(true);
                    }
                    Activity activity4 = bridge.activity;
                    if (activity4 != null) {
                        activity4.setResult(0, data);
                    }
                    Activity activity5 = bridge.activity;
                    if (activity5 != null) {
                        activity5.finish();
                    }
                }
            }
        }
    }

    public static final void reportResultAndFinish(PaymentWebBridge bridge) {


        Activity activity1 = bridge.activity;

        if (activity1 != null) {

          Activity activity2 = bridge.activity;

            if (true ^ activity2.isFinishing()) {

                Activity activity3 = bridge.activity;

                if (true ^ activity3.isDestroyed()) {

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

                    Activity activity4 = bridge.activity;
                    if (activity4 != null) {
                        activity4.finish();
                    }
                }
            }
        }
    }


    private static final void reportTimeout(PaymentWebBridge bridge) {
        Activity activity1 = bridge.activity;

        if (activity1 != null) {

            Activity activity2 = bridge.activity;
            if (true ^ activity2.isFinishing()) {

                Activity activity3 = bridge.activity;

                if (true ^ activity3.isDestroyed()) {
                    bridge.cancelTimerAndReport();
                }
            }
        }
    }

    public final void startCancelTimer() {

        final long cancelTimerWaitTime = ThreeDsSdk.INSTANCE.getConfig().getTimeoutConfig().getCancelTimerWaitTime();

        this.timer = new CountDownTimer(cancelTimerWaitTime, 1000L) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {

                Activity activity2 = PaymentWebBridge.this.activity;

                if (activity2 != null) {

                    Activity activity3 = PaymentWebBridge.this.activity;
                    if (true ^ activity3.isFinishing()) {

                        Activity activity4 = PaymentWebBridge.this.activity;

                        if (true ^ activity4.isDestroyed()) {

                            final PaymentWebBridge bridge = PaymentWebBridge.this;

                            Activity activity = PaymentWebBridge.this.activity;
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public final void run() {
                                        reportTimeout(bridge);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        };
        ((CountDownTimer) this.timer).start();
    }

    public final void cancelTimerAndReport() {
        CountDownTimer countDownTimer = this.timer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        Activity activity1 = this.activity;

        if (activity1 != null) {

            Activity activity2 = this.activity;

            if (true ^ activity2.isFinishing()) {
                Activity activity3 = this.activity;

                if (true ^ activity3.isDestroyed()) {
                    Activity activity = this.activity;
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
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
    public final void onFailure(String str) {
        this.merchantResponse = str;
        startCancelTimer();
    }

    @JavascriptInterface
    public final void onPayuFailure(String gatewayResponse) {
        if (this.activity != null) {
            this.success = false;
            this.gatewayResponse = gatewayResponse;
            startCancelTimer();
        }
    }

    @JavascriptInterface
    public final void onCancel(String str) {


        Activity activity1 = this.activity;

        if (activity1 != null) {

            Activity activity2 = this.activity;

            if (true ^ activity2.isFinishing()) {

                Activity activity3 = this.activity;
                if (true ^ activity3.isDestroyed()) {

                    final PaymentWebBridge bridge = PaymentWebBridge.this;

                    Activity activity = this.activity;
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public final void run() {
                                cancelAndFinish(bridge);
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

    @JavascriptInterface
    public final void onSuccess(String str) {
        this.merchantResponse = str;
        this.success = true;
        startCancelTimer();
    }
}
