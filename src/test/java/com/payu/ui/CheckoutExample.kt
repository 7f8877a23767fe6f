package com.payu.ui

import android.widget.TextView
import com.payu.ui.CheckoutTestMerchant.Companion.names
import com.payu.ui.CheckoutTestMerchant.Companion.tap
import com.payu.ui.CheckoutTestMerchant.Companion.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Example: a merchant app opens the checkout against the gateway stand-in, prints what the payment
 * options screen shows, removes the auto-applied offer, signs the payer in to see the saved options, and pays with a saved one.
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
    }
}
