/*
 * Drives the whole payment screen flow: ThreeDsSdk.startPayment from a host activity, then the
 * ThreeDsActivity it launches. The flow runs on the main looper until the RecordingCallback gets
 * an outcome or the 3DS1 web page opens. RecordingCallback answers every hash request with
 * TestMerchant.hash and turns each outcome into a string, so tests compare plain lists. Further
 * tests cover a screen rebuilt mid-payment, the fallback web page with its bridge and chrome
 * client, and the bridge's delayed reporting.
 */
package com.payu.threedsui

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.payu.threeDS2.TestMerchant
import com.payu.threeDS2.config.ThreeDS2Config
import com.payu.threedsbase.interfaces.listeners.ResultCallback
import com.payu.threedsui.webivew.PaymentWebBridge
import com.payu.threedsui.webivew.PaymentWebChromeClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** The merchant app's callback: hashes with the test salt, and records each outcome. */
class RecordingCallback : ThreeDsPaymentCallback {
    /**
     * One string per outcome, prefixed by its kind; the tests expect exactly one per payment.
     */
    val events = mutableListOf<String>()
    /**
     * The keys of every hash request in order, showing which requests were made and how often.
     */
    val hashesAsked = mutableListOf<String>()
    /** With holdPayment, the `payment` hash waits in heldPayment until the test answers it. */
    var holdPayment = false
    var heldPayment: (() -> Unit)? = null

    override fun optInPayment(params: HashMap<String, String>, resultCallback: ResultCallback) {
        hashesAsked += params.keys
        // The answer is a closure, so it can run now or later against the same resultCallback.
        val answer = { resultCallback.onHashGenerated(HashMap(params.mapValues { TestMerchant.hash(it.value) })) }
        if (holdPayment && "payment" in params) heldPayment = answer else answer()
    }

    override fun onPaymentSuccess(response: Any?) {
        events.add("success: $response")
    }

    override fun onPaymentFailure(response: Any?) {
        events.add("failure: $response")
    }

    override fun onPaymentCancel(isTxnInitiated: Boolean) {
        events.add("cancel: $isTxnInitiated")
    }

    override fun onError(errorCode: Int, errorMessage: String?) {
        events.add("error: $errorCode $errorMessage")
    }
}

@RunWith(RobolectricTestRunner::class)
class ThreeDsFlowTest {
    /**
     * JUnit makes a new test instance for each test, and pay clears the lists between payments
     * within one test.
     */
    private val callback = RecordingCallback()

    @Before
    fun setUp() = TestMerchant.setUpGateway()

    @After
    fun tearDown() = com.wibmo.threeds2.sdk.impl.a.markLicensedForTest(false)

    /**
     * Starts a payment for the card as the merchant app does, and runs the flow screen until it reports or retries;
     * with rebuild, the screen is rebuilt (as on turning it) once the payment is asked for.
     */
    private fun pay(card: String, fallback: Boolean = false, uiModes: List<String>? = null,
                    rebuild: Boolean = false): ThreeDsActivity {
        // Cleared so each payment's assertions see only its own events and hash requests.
        callback.events.clear()
        callback.hashesAsked.clear()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = ThreeDS2Config().apply {
            defaultProgressLoaderColor = "#1565C0"
            fallbackTo3DS1 = fallback
            // A null list leaves supportedUiModes null; a given list is copied into an ArrayList.
            supportedUiModes = uiModes?.let { ArrayList(it) }
        }
        ThreeDsSdk.startPayment(host, config, callback) {
            key = TestMerchant.key
            txnId = "flow" + System.nanoTime()
            amount = "250.00"
            productInfo = "Shoes"
            firstName = "Ravi"
            email = "ravi@example.com"
            surl = "https://merchant.example/success"
            furl = "https://merchant.example/failure"
            cardNumber = card
            cvv = "123"
            expiryMonth = "11"
            expiryYear = "2031"
        }
        // Robolectric only records the activity start, so the intent is taken from the host's
        // shadow and the flow screen is built and set up here.
        val flow = Robolectric.buildActivity(ThreeDsActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        var rebuildPending = rebuild
        val end = System.currentTimeMillis() + 20000
        // Stops at an outcome, at the 3DS1 WebView, or after 20 s. Each turn runs pending
        // main-looper work, then sleeps briefly while network calls progress.
        while (callback.events.isEmpty() && flow.get().webView() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Recreates the screen at most once, right after the payment hash is asked for, as a
            // configuration change would.
            if (rebuildPending && "payment" in callback.hashesAsked) flow.recreate().also { rebuildPending = false }
            Thread.sleep(10)
        }
        return flow.get()
    }

    /** The flow screen's layout: progress bar, status text and, once opened, the 3DS1 page. */
    private fun ThreeDsActivity.screen() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    /**
     * The third child exists only once the 3DS1 page is shown; otherwise getChildAt gives null and
     * as? keeps it null.
     */
    private fun ThreeDsActivity.webView() = screen().getChildAt(2) as? WebView

    @Test
    fun frictionlessCardIsAuthorizedOrDeclined() {
        com.wibmo.threeds2.sdk.impl.a.markLicensedForTest(true)
        val flow = pay("4012001037141112")
        // single() fails unless exactly one event was recorded, and the event text doubles as the
        // assertion message.
        assertTrue(callback.events.single(), callback.events.single().startsWith("success: "))
        assertEquals("E000", JSONObject(callback.events.single().removePrefix("success: "))
            .getJSONObject("metaData").getString("statusCode"))
        assertTrue(flow.isFinishing)

        // A card the gateway declines ends as onError with code 1, and the screen still finishes.
        assertTrue(pay("4319400000000000").isFinishing)
        assertEquals(listOf("error: 1 Transaction failed"), callback.events)
    }

    @Test
    fun aScreenRebuiltMidPaymentPaysOnce() {
        com.wibmo.threeds2.sdk.impl.a.markLicensedForTest(true)
        val flow = pay("4012001037141112", rebuild = true)
        // Even with the rebuild, each of the three hash requests is made once, so the new screen
        // does not start the payment again.
        assertEquals(listOf("getBinInfo", "payment", "authorize_payment"), callback.hashesAsked)
        assertTrue(callback.events.single(), callback.events.single().startsWith("success: "))
        assertTrue(flow.isFinishing)
    }

    @Test
    fun challengeOutcomesReachTheMerchant() {
        com.wibmo.threeds2.sdk.impl.a.markLicensedForTest(true)
        pay("4111111111111111")
        assertTrue(callback.events.single().startsWith("success: "))
        // In the default UI mode an alert dialog is still showing after success; the FULL_SCREEN
        // run that follows succeeds too.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        pay("4111111111111111", uiModes = listOf(ThreeDsFlowSession.FULL_SCREEN))
        assertTrue(callback.events.single().startsWith("success: "))

        // These two cards end their challenges as a failure with code 1 and as a cancel with the
        // transaction started.
        pay("5123456789012346")
        assertEquals(listOf("error: 1 Transaction failed"), callback.events)
        pay("5200000000000007")
        assertEquals(listOf("cancel: true"), callback.events)
    }

    @Test
    fun cardWithoutThreeDs2RetriesOn3Ds1OnlyWithFallback() {
        // Without fallback, the card ends with error 106. With fallback nothing is reported; the
        // 3DS1 page opens instead, with a PaymentWebBridge under BRIDGE_NAME and a
        // PaymentWebChromeClient.
        pay("4000000000000002")
        assertEquals(listOf("error: 106 Card is not supported on 3DS2.0 flow"), callback.events)

        val flow = pay("4000000000000002", fallback = true)
        assertTrue(callback.events.isEmpty())
        val webView = flow.webView()!!
        assertTrue(shadowOf(webView).getJavascriptInterface(ThreeDsActivity.BRIDGE_NAME) is PaymentWebBridge)
        assertTrue(shadowOf(webView).webChromeClient is PaymentWebChromeClient)

        // A host-lookup error from the page hides the progress bar and puts the error's
        // description into the status text.
        shadowOf(webView).webViewClient.onReceivedError(webView, null, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        shadowOf(Looper.getMainLooper()).idle()
        val status = flow.screen().getChildAt(1) as TextView
        assertTrue(status.isShown && !flow.screen().getChildAt(0).isShown)
        assertEquals("net::ERR_NAME_NOT_RESOLVED", status.text.toString())

        (shadowOf(webView).getJavascriptInterface(ThreeDsActivity.BRIDGE_NAME) as PaymentWebBridge).onCancel()
        shadowOf(Looper.getMainLooper()).idle()
        // A cancel through the bridge shows a toast, reports a cancel with the transaction
        // started, and finishes the screen.
        assertEquals("User cancelled it, please verify with your server.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("cancel: true"), callback.events)
        assertTrue(flow.isFinishing)
    }

    @Test
    fun refusedLicenceEndsTheFlowOrRetriesWithFallback() {
        // Without markLicensedForTest(true), the flow ends with the licence error. With fallback
        // it moves to the 3DS1 page after the payment hash and never asks for an authorize hash,
        // even across a rebuild.
        pay("4012001037141112")
        assertEquals(listOf("error: 1 Invalid SDK licence"), callback.events)

        assertTrue(pay("4012001037141112", fallback = true, rebuild = true).webView() != null)
        assertEquals(listOf("getBinInfo", "payment"), callback.hashesAsked)
        assertTrue(callback.events.isEmpty())
    }

    /** Robolectric's WebView loads nothing: this one records the urls posted to it. */
    @Implements(WebView::class)
    class PostRecordingWebView : ShadowWebView() {
        /**
         * Each url passed to postUrl, in order; the post body is not kept.
         */
        val posts = mutableListOf<String>()

        @Implementation
        protected fun postUrl(url: String, postData: ByteArray) {
            posts += url
        }
    }

    private fun ThreeDsActivity.posts() = Shadow.extract<PostRecordingWebView>(webView()!!).posts

    @Test
    @Config(shadows = [PostRecordingWebView::class])
    fun aScreenRebuiltWhileThePagesHashIsPendingPostsItsOwnPageOnce() {
        // The payment hash is held back so the rebuild happens while the page still waits for it.
        callback.holdPayment = true
        val flow = pay("4000000000000002", fallback = true, rebuild = true)
        // Nothing is posted while the hash is pending, even after the rebuild.
        assertEquals(listOf<String>(), flow.posts())
        // Answering the held hash posts the payment page exactly once, on the rebuilt screen's
        // WebView.
        callback.heldPayment!!()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("getBinInfo", "payment"), callback.hashesAsked)
        assertEquals(listOf("https://test.gateway.example/_payment"), flow.posts())
        (shadowOf(flow.webView()!!).getJavascriptInterface(ThreeDsActivity.BRIDGE_NAME) as PaymentWebBridge).onSuccess("ok")
        // Idles past the bridge's reporting delay. The outcome then carries the page's answer as
        // merchantResponse, with payUResponse null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100))
        assertEquals(listOf("success: " + mapOf("merchantResponse" to "ok", "payUResponse" to null)), callback.events)
        assertTrue(flow.isFinishing)
    }

    @Test
    fun webBridgeReportsThePageResultAfterTheCancelTimer() {
        // The bridge reports through ThreeDsSdk's callback and config, so both are set directly,
        // with no payment started.
        ThreeDsSdk.callback = callback
        // With a 2000 ms timeout the bridge reports nothing at first; 2100 ms of looper time later
        // the success arrives and the activity finishes.
        ThreeDsSdk.config = ThreeDsUiConfig(TimeoutConfig(2000L))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bridge = PaymentWebBridge(activity)
        bridge.onSuccess("merchant ok")
        assertTrue(callback.events.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals(listOf("success: " + mapOf("merchantResponse" to "merchant ok", "payUResponse" to null)), callback.events)
        assertTrue(activity.isFinishing)

        val failing = Robolectric.buildActivity(Activity::class.java).setup().get()
        // onPayuFailure puts the page's text under payUResponse, with merchantResponse null.
        PaymentWebBridge(failing).onPayuFailure("gateway declined")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals("failure: " + mapOf("merchantResponse" to null, "payUResponse" to "gateway declined"), callback.events.last())

        val chrome = PaymentWebChromeClient()
        val webView = WebView(activity)
        var confirmed = false
        // The chrome client handles before-unload itself and confirms it, so leaving the page is
        // not held by a prompt; onCreateWindow returns false, so no new window opens.
        assertTrue(chrome.onJsBeforeUnload(webView, "", "", JsResult { confirmed = it.result }))
        assertTrue(confirmed)
        assertFalse(chrome.onCreateWindow(webView, false, true, null))
    }
}
