/*
 * Lets payment pages leave without a dialog: any beforeunload prompt is confirmed at once.
 * Requests to open a new window are refused by returning false.
 */
package com.payu.threedsui.webivew;

import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class PaymentWebChromeClient extends WebChromeClient {

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult jsResult) {
        // Confirming lets the navigation go ahead; returning true tells the WebView that the
        // client handled the prompt.
        if (jsResult != null) {
            jsResult.confirm();
        }
        return true;
    }

    @Override
    public boolean onCreateWindow(
            WebView view,
            boolean isDialog,
            boolean isUserGesture,
            Message resultMsg) {
        return false;
    }
}
