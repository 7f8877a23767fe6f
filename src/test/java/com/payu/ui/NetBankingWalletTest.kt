/*
 * Robolectric tests for the screens reached from the options list: the bank list with its search,
 * the UPI list and the handoff to a UPI app, wallet number verification and payment, offers on
 * these screens, and EMI. Each test opens a checkout through CheckoutTestMerchant and moves
 * through the rows of the payment mode's list with tap, tapRow and pay. It then usually waits for
 * the one event the merchant records. openUpiList and openWallet give shared starting screens. The
 * helpers reach the WalletFragment on top, the amount text in the toolbar and the activity's
 * OfferViewModel.
 */
package com.payu.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.CheckoutTestMerchant.Companion.answerUpiApp
import com.payu.ui.CheckoutTestMerchant.Companion.installUpiApp
import com.payu.ui.CheckoutTestMerchant.Companion.names
import com.payu.ui.CheckoutTestMerchant.Companion.tap
import com.payu.ui.CheckoutTestMerchant.Companion.waitFor
import com.payu.ui.CheckoutTestMerchant.Companion.list
import com.payu.ui.CheckoutTestMerchant.Companion.pay
import com.payu.ui.CheckoutTestMerchant.Companion.rows
import com.payu.ui.CheckoutTestMerchant.Companion.tapPay
import com.payu.ui.CheckoutTestMerchant.Companion.tapRow
import com.payu.ui.view.fragments.WalletFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NetBankingWalletTest {
    /**
     * A new merchant for each test, because JUnit 4 creates a new instance per test. tearDown
     * clears the global offer and vault state.
     */
    private val merchant = CheckoutTestMerchant()

    @After
    fun tearDown() = merchant.reset()

    /**
     * With an offer in force, only the options it qualifies for are listed, so more than one row
     * shows the removal has taken effect.
     */
    private fun CheckoutActivity.removeOffer() {
        findViewById<View>(R.id.tvRemoveOfferButton)!!.performClick()
        waitFor { names(this, R.id.rv_other_options).size > 1 }
    }

    /**
     * Returns null whenever another screen is on top, which lets waits use it as a screen check.
     */
    private fun CheckoutActivity.wallet() = supportFragmentManager.findFragmentById(R.id.checkoutContainer) as? WalletFragment

    private fun CheckoutActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * If the first child is not a TextView, the safe call gives null and toString() gives "null".
     * The comparison then fails instead of throwing.
     */
    private fun CheckoutActivity.toolbar() = (findViewById<ViewGroup>(R.id.checkoutToolbar)!!.getChildAt(0) as? TextView)?.text.toString()

    @Test
    fun netBankingListsSearchesSelectsAndPays() {
        // The offer is left in force here, so net banking carries its discount.
        val checkout = merchant.open()
        tap(checkout, R.id.rv_other_options, "Net Banking")
        waitFor { checkout.rows().contains("All banks") }
        // The first three rows are a bank, the "All banks" section header and the first bank of
        // the full list.
        assertEquals(listOf("HDFC Bank", "All banks", "Kotak Mahindra Bank"), checkout.rows().take(3))
        // setQuery with submit false filters as the text changes. The wait checks that a matching
        // bank appears and a non-matching one disappears.
        checkout.list()!!.findViewById<androidx.appcompat.widget.SearchView>(R.id.svBanks)!!.setQuery("punjab", false)
        waitFor { checkout.rows().contains("Punjab National Bank") && !checkout.rows().contains("Kotak Mahindra Bank") }
        // pay selects the row and then taps the Pay button that the selected row shows.
        checkout.pay("Punjab National Bank")
        waitFor { merchant.events.isNotEmpty() }
        // 500.00 with the 10% offer gives 450.00 debited, and the offer key is posted with the
        // bank code.
        assertTrue("the auto-applied 10% off: " + merchant.events.single(), merchant.events.single()
            .contains("\"bankcode\":\"PNBB\",\"net_amount_debit\":\"450.00\",\"offer_key\":\"NB10\""))
        // The offer in force (10% off on net banking) takes its discount off the amount shown.
        waitFor { checkout.toolbar() == checkout.getString(R.string.payu_toolbar_amount, "450.00") }

        // Opening the bank list with no options shows a single row asking the payer to try another
        // payment.
        checkout.viewModel().openOptionList(arrayListOf(), com.payu.base.models.PaymentType.NB)
        waitFor { checkout.rows() == listOf(checkout.getString(R.string.payu_please_try_another_payment)) }
    }

    /** The UPI list, with the GPay app installed. */
    private fun openUpiList() = merchant.open().apply {
        // The offer is removed first, because with it in force UPI is not listed. The app is
        // installed before UPI is tapped, so the list includes it.
        removeOffer()
        installUpiApp("GPay", GPAY)
        tap(this, R.id.rv_other_options, "UPI")
        waitFor { rows().contains(getString(R.string.payu_pay_by_upi_id)) }
    }

    @Test
    fun upiListShowsInstalledAppsAndTheUpiIdRowWhichPaysGooglePayByPhone() {
        val checkout = openUpiList()
        // The installed app comes first in the list.
        assertEquals("GPay", checkout.rows().first())
        // takeIf gives null when the subtitle is hidden, so this also checks that it is visible.
        assertEquals(checkout.getString(R.string.payu_or_phone_number), checkout.list()!!.findViewById<TextView>(R.id.tvAddNewSubTitle)!!
            .takeIf { it.visibility == View.VISIBLE }?.text)
        checkout.tapRow(checkout.getString(R.string.payu_pay_by_upi_id))
        waitFor { checkout.wallet() != null }
        assertEquals(checkout.getString(R.string.payu_upi_id), checkout.text(R.id.tvPhoneNumberLabel))
        // A phone number typed into the UPI ID field shows the message for paying by phone.
        checkout.findViewById<EditText>(R.id.etPhone)!!.setText("9123456789")
        assertEquals(View.VISIBLE, checkout.findViewById<View>(R.id.rlGpayMessage)!!.visibility)
        checkout.findViewById<View>(R.id.tvVerifyNumber)!!.performClick()
        // The verified number is shown split into two groups of five digits with a hyphen.
        waitFor { checkout.text(R.id.tvVerifiedText) == checkout.getString(R.string.payu_verified, "91234-56789") }
        // tapPay first advances the clock by a second, so the one-tap-a-second guard lets the
        // click through.
        checkout.tapPay()
        waitFor { merchant.events.isNotEmpty() }
        assertTrue(merchant.events.single(), merchant.events.single().contains("\"bankcode\":\"TEZOMNI\""))
    }

    @Test
    fun upiAppIsStartedWithTheGatewaysLinkAndItsAnswerDecides() {
        val checkout = openUpiList()
        // Paying the app row starts the app. answerUpiApp replies with a failure response and
        // returns the intent that was started.
        checkout.pay("GPay")
        val app = checkout.answerUpiApp("txnId=T1&responseCode=ZD&Status=FAILURE")
        assertEquals(GPAY, app.`package`)
        assertTrue(app.dataString!!, app.dataString!!.startsWith("upi://pay?pa=") && app.dataString!!.contains("&am=500.00&"))
        waitFor { merchant.events.isNotEmpty() }
        // The app's failure response is passed on to the merchant as a failure event.
        assertTrue(merchant.events.single(), merchant.events.single().startsWith("failure: ") && "Status=FAILURE" in merchant.events.single())
    }

    /** PhonePe's wallet screen, for the payer's phone. */
    private fun openWallet(phone: String = "9876543210") = merchant.open(phone = phone).apply {
        removeOffer()
        tap(this, R.id.rv_other_options, "Wallets")
        waitFor { rows().contains("PhonePe") }
        pay("PhonePe")
        waitFor { wallet() != null }
    }

    @Test
    fun walletVerifiesTheMobileNumberAndPays() {
        val checkout = openWallet()
        // The wallet's field is labelled as a mobile number and prefilled with the payer's phone.
        // No number picker is requested when a number is present.
        assertEquals(checkout.getString(R.string.payu_mobile_number), checkout.text(R.id.tvPhoneNumberLabel))
        assertEquals("9876543210", checkout.text(R.id.etPhone))
        assertNull(shadowOf(checkout).lastIntentSenderRequest)
        checkout.findViewById<View>(R.id.tvVerifyNumber)!!.performClick()
        waitFor { checkout.text(R.id.tvVerifiedText) == checkout.getString(R.string.payu_verified, "98765-43210") }
        checkout.tapPay()
        waitFor { merchant.events.isNotEmpty() }
        // The wallet payment is posted with mode CASH.
        assertTrue(merchant.events.single().contains("\"mode\":\"CASH\""))
    }

    @Test
    fun walletWithNoNumberOpensOneNumberPickerAtATime() {
        val checkout = openWallet(phone = "")
        val phone = checkout.findViewById<View>(R.id.etPhone)!!
        // Focusing the empty field requests a number picker through an IntentSender.
        phone.requestFocus()
        val picker = shadowOf(checkout).lastIntentSenderRequest
        assertTrue(picker != null)
        phone.clearFocus()
        phone.requestFocus()
        // The identity check shows that focusing again did not make a new request while the first
        // picker is still open.
        assertTrue("no second picker while the first is open", shadowOf(checkout).lastIntentSenderRequest === picker)
    }

    @Test
    fun upiIdIsVerifiedBeforePaying() {
        val checkout = merchant.open()
        checkout.removeOffer()
        tap(checkout, R.id.rv_other_options, "UPI")
        waitFor { checkout.wallet() != null }
        // With no UPI app the list gives way to the UPI ID screen: back from it returns to the options.
        checkout.onBackPressed()
        // names throws if the options list is not attached yet, so the first wait makes sure it
        // exists.
        waitFor { checkout.findViewById<View>(R.id.rv_other_options) != null }
        waitFor { names(checkout, R.id.rv_other_options).contains("UPI") }
        tap(checkout, R.id.rv_other_options, "UPI")
        waitFor { checkout.wallet() != null }
        val input = checkout.findViewById<EditText>(R.id.etPhone)!!
        // An ID the check cannot resolve shows the invalid message and keeps Pay disabled.
        input.setText("asha@unknownbank")
        checkout.findViewById<View>(R.id.tvVerifyNumber)!!.performClick()
        waitFor { checkout.text(R.id.tvVerifiedText) == checkout.getString(R.string.payu_invalid_upi_id) }
        assertTrue(!checkout.findViewById<View>(R.id.btnPay)!!.isEnabled)
        // A valid ID verifies to its holder's name, after which Pay goes through.
        input.setText("asha.rao@okaxis")
        checkout.findViewById<View>(R.id.tvVerifyNumber)!!.performClick()
        waitFor { checkout.text(R.id.tvVerifiedText) == checkout.getString(R.string.payu_verified, "Asha Rao") }
        checkout.tapPay()
        waitFor { merchant.events.isNotEmpty() }
        assertTrue(merchant.events.single().startsWith("success: "))
    }

    @Test
    fun offersOnTheListAndTheWalletScreen() {
        // From 1000 below 2000 HDFC Bank's offer is in force beside net banking's; it does not apply to Kotak.
        val banks = merchant.open(amount = "1000.00")
        tap(banks, R.id.rv_other_options, "Net Banking")
        waitFor { banks.rows().contains("Kotak Mahindra Bank") }
        // Paying a bank that the offer in force excludes shows the snackbar and reports nothing to
        // the merchant.
        banks.pay("Kotak Mahindra Bank")
        waitFor { com.payu.ui.model.utils.ViewUtils.snackBar?.text == "Offer not applicable on this payment option" }
        assertTrue(merchant.events.isEmpty())

        // Below 100 the wallets' offer is in force.
        val checkout = merchant.open(amount = "50.00")
        tap(checkout, R.id.rv_other_options, "Wallets")
        waitFor { checkout.rows().contains("PhonePe") }
        checkout.pay("PhonePe")
        waitFor { checkout.wallet() != null }
        // 50.00 less the 10% wallet offer gives 45.00 in the toolbar. Removing the offer restores
        // 50.00.
        assertEquals("Flat 10% on wallets", checkout.text(R.id.tvOfferTitle))
        assertEquals(checkout.getString(R.string.payu_toolbar_amount, "45.00"), checkout.toolbar())
        checkout.findViewById<View>(R.id.tvRemoveOfferButton)!!.performClick()
        waitFor { checkout.findViewById<View>(R.id.changeOfferOption)!!.visibility == View.GONE }
        assertEquals(checkout.getString(R.string.payu_toolbar_amount, "50.00"), checkout.toolbar())

        val connectivity = checkout.getSystemService(android.net.ConnectivityManager::class.java)!!
        val network = connectivity.activeNetworkInfo
        // With no active network, Verify shows the no-internet snackbar instead of calling the
        // gateway.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        checkout.findViewById<View>(R.id.tvVerifyNumber)!!.performClick()
        assertEquals(checkout.getString(R.string.payu_no_internet_connection), com.payu.ui.model.utils.ViewUtils.snackBar?.text)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // After the network is restored, the connectivity broadcast clears the snackbar.
        checkout.sendBroadcast(android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { com.payu.ui.model.utils.ViewUtils.snackBar == null }
        // The removed offer stays removed: not back on the options, and neither posted nor charged.
        checkout.onBackPressed()
        waitFor { checkout.rows().contains("PhonePe") }
        checkout.onBackPressed()
        waitFor { checkout.findViewById<View>(R.id.rv_other_options) != null }
        // After going back twice to the options, the offer banner is still hidden.
        assertEquals(View.GONE, checkout.findViewById<View>(R.id.changeOfferOption)!!.visibility)
        tap(checkout, R.id.rv_other_options, "Wallets")
        waitFor { checkout.rows().contains("PhonePe") }
        checkout.pay("PhonePe")
        waitFor { checkout.wallet() != null }
        checkout.findViewById<View>(R.id.tvVerifyNumber)!!.performClick()
        waitFor { checkout.text(R.id.tvVerifiedText) == checkout.getString(R.string.payu_verified, "98765-43210") }
        checkout.tapPay()
        waitFor { merchant.events.isNotEmpty() }
        // The full 50.00 is debited and no offer key is posted.
        assertTrue(merchant.events.single(), "\"net_amount_debit\":\"50.00\"" in merchant.events.single() &&
            "offer_key" !in merchant.events.single())
    }

    @Test
    fun emiBankMovesToItsPaymentStepThroughTheApiLayer() {
        // The EMI option is listed at 3000.00.
        val checkout = merchant.open(amount = "3000.00")
        checkout.removeOffer()
        tap(checkout, R.id.rv_other_options, "EMI")
        waitFor { checkout.rows().contains("HDFC Bank") }
        checkout.tapRow("HDFC Bank")
        // Choosing the bank opens the payment form. Nothing has been reported to the merchant at
        // this point.
        waitFor { checkout.supportFragmentManager.findFragmentById(R.id.checkoutContainer) is com.payu.ui.view.fragments.PaymentFormFragment }
        assertTrue(merchant.events.isEmpty())
    }

    private companion object {
        /**
         * The package name the installed UPI app is registered under. The tests assert that the
         * app intent targets it.
         */
        const val GPAY = "com.google.android.apps.nbu.paisa.user"
    }

    /**
     * Activity-scoped, so the test and the checkout share the same OfferViewModel.
     */
    private fun CheckoutActivity.viewModel() =
        androidx.lifecycle.ViewModelProvider(this).get(com.payu.ui.viewmodel.OfferViewModel::class.java)
}
