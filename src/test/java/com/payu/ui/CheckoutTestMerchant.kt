package com.payu.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.PayUPaymentParams
import com.payu.checkoutpro.CheckoutPro
import com.payu.checkoutpro.CheckoutProListener
import com.payu.checkoutpro.vault.GlobalVaultSignIn
import com.payu.threeDS2.TestMerchant
import com.payu.threedsbase.interfaces.listeners.ResultCallback
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.ViewUtils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Plays the merchant app for the checkout's tests and examples: opens the checkout for a payment,
 * hashes with the test salt and records the outcome; with helpers to read and tap the screen.
 */
class CheckoutTestMerchant : CheckoutProListener {
    /**
     * One entry per listener callback, in arrival order, each led by its outcome.
     */
    val events = mutableListOf<String>()
    /** A hash name that this merchant answers wrongly. */
    var badHash: String? = null

    /**
     * Every value is hashed with the test salt except the one named by badHash, which gets a wrong
     * hash.
     */
    override fun generateHash(params: HashMap<String, String>, resultCallback: ResultCallback) =
        resultCallback.onHashGenerated(HashMap(params.mapValues { if (it.key == badHash) "bad" else TestMerchant.hash(it.value) }))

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

    /** After a test: no offer stays in force and the payer is signed out. */
    fun reset() {
        // These are static, so an offer chosen in one test would otherwise carry into the next.
        InternalConfig.selectedOfferInfo = null
        InternalConfig.userSelectedOfferInfo = null
        GlobalVaultSignIn.signOut(RuntimeEnvironment.getApplication())
    }

    /** Opens the checkout for a payment of the amount by the payer's phone, and returns its screen (its options, or its error). */
    fun open(amount: String = "500.00", phone: String = "9876543210", params: PayUPaymentParams.() -> Unit = {}): CheckoutActivity {
        TestMerchant.setUpGateway()
        // The one-click-a-second guard keeps the last click's time, which this test's clock may not have passed yet.
        MultipleClickHandler::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        // A bare activity stands in for the merchant app; CheckoutPro.open starts the checkout
        // from it.
        val merchantApp = Robolectric.buildActivity(Activity::class.java).setup().get()
        CheckoutPro.open(merchantApp, PayUPaymentParams().apply {
            key = TestMerchant.key
            // nanoTime keeps each transaction id distinct across opens.
            transactionId = "co" + System.nanoTime()
            this.amount = amount
            productInfo = "Running shoes"
            firstName = "Asha"
            email = "asha@example.com"
            this.phone = phone
            surl = "https://merchant.example/success"
            furl = "https://merchant.example/failure"
            // Runs last, so a caller can override any field set above.
            params()
        }, this)
        // Robolectric records started activities but does not launch them, so the checkout is
        // built from the intent the merchant app sent.
        val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, shadowOf(merchantApp).nextStartedActivity)
            .setup().get()
        // The identity check ignores a snackbar left over from an earlier checkout.
        waitFor { checkout.findViewById<View>(R.id.rlCheckoutOptions)?.visibility == View.VISIBLE || ViewUtils.snackBar?.context === checkout }
        return checkout
    }

    companion object {
        /** Runs the main looper, where gateway answers and layout passes arrive, until the condition holds. */
        fun waitFor(timeoutMillis: Long = 15000, condition: () -> Boolean) {
            // The timeout runs on the wall clock. Each round moves the looper clock 20 ms and
            // sleeps 10 ms, so work on other threads can post its answer.
            val end = System.currentTimeMillis() + timeoutMillis
            while (!condition() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(10)
            }
            // One more pass runs anything the final step posted; check then throws
            // IllegalStateException if the condition still fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            check(condition()) { "condition not met within $timeoutMillis ms" }
        }

        /** The option names a list shows. */
        fun names(activity: Activity, list: Int): List<String> {
            // Only rows laid out as children count, not every item the adapter holds.
            val recycler = activity.findViewById<RecyclerView>(list)!!
            return (0 until recycler.childCount).map { recycler.getChildAt(it).requireViewById<TextView>(R.id.tvOptionName).text.toString() }
        }

        /**
         * Throws NoSuchElementException when no shown row has the name.
         */
        fun tap(activity: Activity, list: Int, name: String) {
            val recycler = activity.findViewById<RecyclerView>(list)!!
            (0 until recycler.childCount).map { recycler.getChildAt(it) }
                .first { it.requireViewById<TextView>(R.id.tvOptionName).text == name }.performClick()
        }

        /** Installs an app that answers UPI payment links, under its label. */
        fun installUpiApp(label: String, packageName: String) {
            // The app gets a label and an activity filtering ACTION_VIEW, DEFAULT and the upi
            // scheme, so a query for upi links finds it.
            val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            pm.installPackage(android.content.pm.PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = android.content.pm.ApplicationInfo().apply {
                    this.packageName = packageName
                    nonLocalizedLabel = label
                }
            })
            val activity = android.content.ComponentName(packageName, "$packageName.PayActivity")
            pm.addActivityIfNotPresent(activity)
            pm.addIntentFilterForActivity(activity, android.content.IntentFilter(android.content.Intent.ACTION_VIEW).apply {
                addCategory(android.content.Intent.CATEGORY_DEFAULT)
                addDataScheme("upi")
            })
        }

        /**
         * Null when no payment mode list is on screen.
         */
        fun CheckoutActivity.list() = findViewById<RecyclerView>(R.id.nbRecyclerView)

        /** The texts of the rows of a payment mode's list screen. */
        fun CheckoutActivity.rows(): List<String> {
            val list = list() ?: return emptyList()
            return (0 until list.childCount).map { list.getChildAt(it) }.flatMap { row ->
                listOf(R.id.tvOptionName, R.id.tvSectionText, R.id.tvAddNewTitle).mapNotNull { row.findViewById<TextView>(it)?.text?.toString() }
            }
        }

        /**
         * Matches an option row or an add-new row by its title; throws if none shows the name.
         */
        fun CheckoutActivity.tapRow(name: String) {
            val list = list()!!
            (0 until list.childCount).map { list.getChildAt(it) }
                .first { row -> listOf(R.id.tvOptionName, R.id.tvAddNewTitle).any { row.findViewById<TextView>(it)?.text == name } }
                .performClick()
        }

        /** Chooses a row of the list and taps its Pay. */
        fun CheckoutActivity.pay(name: String) {
            tapRow(name)
            // Runs the looper once, so the chosen row can show its Pay button.
            waitFor { true }
            val list = list()!!
            (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tvOptionName)?.text == name }.requireViewById<Button>(R.id.btnBankPay).performClick()
        }

        /** Plays the UPI app that the checkout starts: answers its upi:// intent with the response, and returns the intent. */
        fun CheckoutActivity.answerUpiApp(response: String): Intent {
            waitFor { shadowOf(this).peekNextStartedActivity()?.scheme == "upi" }
            val app = shadowOf(this).nextStartedActivity
            shadowOf(this).receiveResult(app, Activity.RESULT_OK, Intent().putExtra("response", response))
            return app
        }

        /** Taps the wallet screen's Pay, which takes one tap a second (the clock starts near zero here). */
        fun CheckoutActivity.tapPay() {
            // Moving the looper clock one second gets past the one-click-a-second guard.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            findViewById<View>(R.id.btnPay)!!.performClick()
        }
    }
}
