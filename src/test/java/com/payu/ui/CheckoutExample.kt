package com.payu.ui

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.shadows.ShadowDialog
import com.payu.checkoutpro.vault.GlobalVaultSignIn
import com.payu.ui.CheckoutTestMerchant.Companion.answerUpiApp
import com.payu.ui.CheckoutTestMerchant.Companion.pay
import com.payu.ui.CheckoutTestMerchant.Companion.rows
import com.payu.ui.CheckoutTestMerchant.Companion.tapPay
import com.payu.ui.CheckoutTestMerchant.Companion.tapRow
import com.payu.ui.CheckoutTestMerchant.Companion.names
import com.payu.ui.CheckoutTestMerchant.Companion.tap
import com.payu.ui.CheckoutTestMerchant.Companion.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Example: a merchant app opens the checkout against the gateway stand-in, prints what the payment
 * options screen shows, removes the auto-applied offer, signs the payer in to see the saved options, and pays with a saved
 * card (typing the rest of its number); pays by net banking (charged with the auto-applied offer's discount), a wallet
 * (its mobile number verified), a UPI ID, a UPI app (started with the gateway's link; its answer decides), Pay Later (its
 * sheet verifies the mobile number) and EMI (the bank's form: card, mobile, PAN, tenure); then enters cards on the card
 * screen digit by digit: a bad number, a past expiry and a short CVV keep Pay disabled with their message, and a new
 * Visa card pays with the card's convenience fee. Each payment prints what the gateway charged (net_amount_debit).
 * Run: mvn -B test -Dtest=CheckoutExample
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutExample {

    @Test
    fun run() {
        val merchant = CheckoutTestMerchant()
        val checkout = merchant.open()
        println("Offer banner: " + checkout.findViewById<TextView>(R.id.tvOfferTitle)!!.text)
        println("Recommended: " + names(checkout, R.id.rvrecommendedoptions))
        println("Other payment options: " + names(checkout, R.id.rv_other_options))
        checkout.findViewById<TextView>(R.id.tvRemoveOfferButton)!!.performClick()
        waitFor { names(checkout, R.id.rv_other_options).size > 1 }
        println("After removing the offer, other payment options: " + names(checkout, R.id.rv_other_options))
        println("Recommended: " + names(checkout, R.id.rvrecommendedoptions))
        tap(checkout, R.id.rvrecommendedoptions, checkout.getString(R.string.payu_unlock_saved_option))
        waitFor { names(checkout, R.id.rv_quick_options).isNotEmpty() }
        println("Saved options of " + checkout.findViewById<TextView>(R.id.tvGlobalVaultPhoneNumber)!!.text + ": "
            + names(checkout, R.id.rv_quick_options))
        tap(checkout, R.id.rv_quick_options, "HDFC Bank Debit Card")
        waitFor { checkout.findViewById<View>(R.id.last4digitCards)?.isShown == true }
        println("Saved card screen: the rest of the number before " + checkout.text(R.id.last4digitCards))
        checkout.pay(R.id.etAddCardGv, "438628100005", "1230", "123")
        waitFor { merchant.events.isNotEmpty() }
        println("Paid with the saved HDFC Bank Debit Card: " + merchant.events)
        GlobalVaultSignIn.signOut(checkout)

        // Net banking with the auto-applied offer in force, a wallet and a UPI ID, each on a new checkout.
        val netBanking = CheckoutTestMerchant()
        val nbCheckout = netBanking.open()
        tap(nbCheckout, R.id.rv_other_options, "Net Banking")
        waitFor { nbCheckout.rows().contains("Kotak Mahindra Bank") }
        println("Net banking list: " + nbCheckout.rows())
        nbCheckout.pay("Kotak Mahindra Bank")
        waitFor { netBanking.events.isNotEmpty() }
        println("Paid by net banking with Kotak Mahindra Bank, charged with the offer's discount: " + netBanking.events)
        for ((mode, input) in listOf("Wallets" to null, "UPI" to "asha.rao@okaxis")) {
            val payer = CheckoutTestMerchant()
            val screen = payer.open()
            screen.requireViewById<View>(R.id.tvRemoveOfferButton).performClick()
            waitFor { names(screen, R.id.rv_other_options).contains(mode) }
            tap(screen, R.id.rv_other_options, mode)
            if (mode == "Wallets") {
                waitFor { screen.rows().contains("PhonePe") }
                screen.pay("PhonePe")
            }
            waitFor { screen.findViewById<TextView>(R.id.etPhone) != null }
            input?.let { screen.requireViewById<EditText>(R.id.etPhone).setText(it) }
            screen.requireViewById<View>(R.id.tvVerifyNumber).performClick()
            waitFor { screen.requireViewById<View>(R.id.tvVerifiedText).visibility == View.VISIBLE }
            println("$mode: " + screen.requireViewById<TextView>(R.id.etPhone).text + ", "
                + screen.requireViewById<TextView>(R.id.tvVerifiedText).text)
            screen.tapPay()
            waitFor { payer.events.isNotEmpty() }
            println("Paid by $mode: " + payer.events)
        }

        // A UPI app: the checkout starts it with the gateway's upi://pay link, and the app's answer decides the payment.
        CheckoutTestMerchant.installUpiApp("PhonePe", "com.phonepe.app")
        val upiMerchant = CheckoutTestMerchant()
        val upi = upiMerchant.open()
        upi.requireViewById<View>(R.id.tvRemoveOfferButton).performClick()
        waitFor { names(upi, R.id.rv_other_options).contains("UPI") }
        tap(upi, R.id.rv_other_options, "UPI")
        waitFor { upi.rows().contains("PhonePe") }
        println("UPI list: " + upi.rows())
        upi.pay("PhonePe")
        val app = upi.answerUpiApp("txnId=PP1&responseCode=00&Status=SUCCESS&txnRef=PP1")
        println("UPI app started: " + app.`package` + " with " + app.dataString + ", which answers Status=SUCCESS")
        waitFor { upiMerchant.events.isNotEmpty() }
        println("Paid by the UPI app: " + upiMerchant.events)

        // Pay Later: its sheet verifies the payer's mobile number, and Proceed pays.
        val payLater = CheckoutTestMerchant()
        val bnpl = payLater.open()
        bnpl.requireViewById<View>(R.id.tvRemoveOfferButton).performClick()
        waitFor { names(bnpl, R.id.rv_other_options).contains("Pay Later") }
        tap(bnpl, R.id.rv_other_options, "Pay Later")
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnProceedToPay)?.isEnabled == true }
        val sheet = ShadowDialog.getLatestDialog()
        println("Pay Later sheet: " + sheet.requireViewById<TextView>(R.id.tvBnplTitle).text + ", "
            + sheet.requireViewById<TextView>(R.id.tvPhoneAndUPI).text)
        sheet.requireViewById<View>(R.id.btnProceedToPay).performClick()
        waitFor { payLater.events.isNotEmpty() }
        println("Paid by Pay Later: " + payLater.events)

        // EMI: the bank's form takes the card, mobile, PAN and tenure, then pays.
        val emiMerchant = CheckoutTestMerchant()
        val emi = emiMerchant.open(amount = "3000.00")
        emi.requireViewById<View>(R.id.tvRemoveOfferButton).performClick()
        waitFor { names(emi, R.id.rv_other_options).contains("EMI") }
        tap(emi, R.id.rv_other_options, "EMI")
        waitFor { emi.rows().contains("HDFC Bank") }
        emi.tapRow("HDFC Bank")
        waitFor { emi.findViewById<View>(R.id.etPanNumber) != null }
        emi.requireViewById<EditText>(R.id.et_add_card).setText("4012001234567002")
        emi.requireViewById<EditText>(R.id.etPanNumber).setText("ABCDE1234F")
        emi.requireViewById<View>(R.id.rlEmiTenure).performClick()
        waitFor { (ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.rvEmiTenures)?.childCount ?: 0) > 0 }
        ShadowDialog.getLatestDialog().requireViewById<RecyclerView>(R.id.rvEmiTenures).getChildAt(0).performClick()
        waitFor { emi.requireViewById<View>(R.id.btnPay).isEnabled }
        println("EMI form: " + emi.requireViewById<TextView>(R.id.etMobileNumber).text + ", "
            + emi.requireViewById<TextView>(R.id.tvEmiTenureValue).text)
        emi.requireViewById<View>(R.id.btnPay).performClick()
        waitFor { emiMerchant.events.isNotEmpty() }
        println("Paid by EMI: " + emiMerchant.events)

        val cardMerchant = CheckoutTestMerchant()
        val cards = cardMerchant.open()
        cards.findViewById<TextView>(R.id.tvRemoveOfferButton)!!.performClick()
        waitFor { names(cards, R.id.rv_other_options).size > 1 }
        tap(cards, R.id.rv_other_options, "Credit / Debit Cards")
        waitFor { cards.findViewById<View>(R.id.et_add_card) != null }
        for ((number, expiry, cvv) in listOf(Triple("4012001234567003", "1230", "123"), Triple("4012001234567002", "0120", "123"),
                Triple("4012001234567002", "1230", "12"))) {
            cards.pay(R.id.et_add_card, number, expiry, cvv)
            cards.findViewById<View>(R.id.etNameOnCard)!!.requestFocus()
            val message = listOf(R.id.tvOfferText, R.id.tvErrorExpiry, R.id.tvErrorCvv).filter { cards.findViewById<View>(it)!!.isShown }
            println("Card $number, expiry $expiry, CVV $cvv: Pay enabled ${cards.findViewById<View>(R.id.btnPay)!!.isEnabled}, "
                + message.joinToString { cards.text(it) })
        }
        cards.pay(R.id.et_add_card, "4012001234567002", "1230", "123")
        println("Typed digit by digit: " + cards.text(R.id.et_add_card) + ", " + cards.text(R.id.etExpiry))
        waitFor { cardMerchant.events.isNotEmpty() }
        println("Paid with a new Visa card, charged with its convenience fee: " + cardMerchant.events)
    }

    private fun CheckoutActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Types the card's number, expiry and CVV digit by digit, and taps Pay when it is enabled. */
    private fun CheckoutActivity.pay(numberField: Int, number: String, expiry: String, cvv: String) {
        listOf(numberField to number, R.id.etExpiry to expiry, R.id.etCvv to cvv).forEach { (id, text) ->
            findViewById<EditText>(id)!!.text.clear()
            text.forEach { findViewById<EditText>(id)!!.text.append(it) }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        findViewById<View>(R.id.btnPay)!!.takeIf { it.isEnabled }?.performClick()
    }
}
