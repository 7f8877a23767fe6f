/*
 * Starts 3DS payments from a bare Robolectric activity and prints what each one produced. There
 * are three cards, and each runs once without and once with fallbackTo3DS1, giving six runs. Every
 * run gets a new config and a new RecordingCallback. The flow activity is built from the intent
 * that startPayment left on the merchant activity. The main looper is then pumped until the first
 * callback event arrives, a WebView appears, or 20 seconds pass.
 */
package com.payu.threedsui

import android.app.Activity
import android.os.Looper
import com.payu.threeDS2.TestMerchant
import com.payu.threeDS2.config.ThreeDS2Config
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Example: a merchant app pays with a frictionless card, a challenge card and a 3DS 1.x card through
 * the 3DS UI against the gateway stand-in, and prints every callback.
 * Run: mvn -B test -Dtest=ThreeDsUiExample
 */
@RunWith(RobolectricTestRunner::class)
class ThreeDsUiExample {

    @Test
    fun run() {
        // Runs before any payment so that every run below reaches a gateway that is already set
        // up.
        TestMerchant.setUpGateway()
        val merchantApp = Robolectric.buildActivity(Activity::class.java).setup().get()
        for ((label, card) in listOf("Frictionless card" to "4012001037141112",
            "Challenge card" to "4111111111111111", "3DS 1.x card" to "4000000000000002")) {
            for (fallback in listOf(false, true)) {
                // A new callback per run keeps events from an earlier run from ending this run's
                // wait at once.
                val callback = RecordingCallback()
                val config = ThreeDS2Config().apply {
                    defaultProgressLoaderColor = "#1565C0"
                    fallbackTo3DS1 = fallback
                }
                ThreeDsSdk.startPayment(merchantApp, config, callback) {
                    key = TestMerchant.key
                    txnId = "ui" + System.currentTimeMillis()
                    amount = "1200.00"
                    productInfo = "Jacket"
                    firstName = "Meera"
                    email = "meera@example.com"
                    surl = "https://merchant.example/success"
                    furl = "https://merchant.example/failure"
                    cardNumber = card
                    cvv = "123"
                    expiryMonth = "08"
                    expiryYear = "2029"
                }
                // The flow activity exists only once it is built here from the intent the merchant
                // activity started, so startPayment has to come first.
                val flow = Robolectric.buildActivity(ThreeDsActivity::class.java,
                    shadowOf(merchantApp).nextStartedActivity).setup().get()
                val end = System.currentTimeMillis() + 20000
                var page: android.webkit.WebView? = null
                while (callback.events.isEmpty() && page == null && System.currentTimeMillis() < end) {
                    // idle() runs the tasks queued on the main looper, and the sleep gives work
                    // off that thread time to post results.
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(10)
                    // Takes the WebView from index 2 of the content root's first child; if any
                    // other kind of view is there, page stays null and the loop keeps going.
                    page = (flow.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
                        as android.view.ViewGroup).getChildAt(2) as? android.webkit.WebView
                }
                val shown = if (page != null) "3DS1 page opened in a WebView below the status text" else "no page"
                println("$label $card, fallback $fallback: callbacks ${callback.events}; $shown")
            }
        }
    }
}
