package com.payu.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.payu.ui.CheckoutTestMerchant.Companion.pay
import com.payu.ui.CheckoutTestMerchant.Companion.rows
import com.payu.ui.CheckoutTestMerchant.Companion.tapPay
import com.payu.ui.CheckoutTestMerchant.Companion.names
import com.payu.ui.CheckoutTestMerchant.Companion.tap
import com.payu.ui.CheckoutTestMerchant.Companion.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Example: a merchant app opens the checkout against the gateway stand-in, prints what the payment
 * options screen shows, removes the auto-applied offer, signs the payer in to see the saved options, and pays
 * with a saved one; then pays by net banking, a wallet (its mobile number verified) and a UPI ID.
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
        waitFor { merchant.events.isNotEmpty() }
        println("Paid with the saved HDFC Bank Debit Card: " + merchant.events)

        // Net banking, a wallet and a UPI ID, each on a new checkout.
        val netBanking = CheckoutTestMerchant()
        val nbCheckout = netBanking.open()
        tap(nbCheckout, R.id.rv_other_options, "Net Banking")
        waitFor { nbCheckout.rows().contains("Kotak Mahindra Bank") }
        println("Net banking list: " + nbCheckout.rows())
        nbCheckout.pay("Kotak Mahindra Bank")
        waitFor { netBanking.events.isNotEmpty() }
        println("Paid by net banking with Kotak Mahindra Bank: " + netBanking.events)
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
    }
}
