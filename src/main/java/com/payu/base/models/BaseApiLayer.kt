package com.payu.base.models

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.calculateEmi.CalculateEmiRequest

/** The checkout's API layer, which the screens call for everything that talks to the gateway or the app. */
abstract class BaseApiLayer {
    /**
     * Set by CheckoutPro.open before the checkout activity starts; every gateway call reads the
     * merchant key and amount from it.
     */
    var payUPaymentParams: PayUPaymentParams? = null
    /**
     * Set together with payUPaymentParams; a default BaseConfig is used when the merchant gives
     * none.
     */
    var config: BaseConfig? = null
    /** The checkout's host screen, while it is open. */
    var hostActivity: FragmentActivity? = null

    /** Fetches the merchant's payment options for this payment; a null result comes with the error message. */
    abstract fun fetchPaymentOptions(onResult: (CheckoutOptions?, String?) -> Unit)

    /** Fetches the options saved for the signed-in user; an empty list when none are saved or nobody is signed in. */
    abstract fun fetchSavedOptions(context: Context, onResult: (ArrayList<PaymentMode>) -> Unit)

    /** Signs the payer (by the payment's phone number) in to the saved-options vault. */
    abstract fun loginGlobalVault(context: Context, onResult: (Boolean) -> Unit)

    /**
     * Signs the payer out of the saved-options vault.
     */
    abstract fun logoutGlobalVault(context: Context)

    /** Removes a saved option from the signed-in user's vault. */
    abstract fun deleteSavedOption(context: Context, option: PaymentOption, onResult: (Boolean) -> Unit)

    /**
     * Moves an option to the next step of its payment flow: the screen that step needs, under the
     * toolbar given (the amount with the option's charges); a step with no screen of its own pays.
     */
    abstract fun updatePaymentState(model: PaymentModel, toolbar: View?)

    /** Verifies a UPI ID (isVpa) or an account's mobile number for an option: valid, with the payer's name or masked number. */
    abstract fun verifyPaymentInput(option: PaymentOption, input: String, isVpa: Boolean, onResult: (Boolean, String?) -> Unit)

    /** Pays with the option; the outcome goes to the merchant's callback and the checkout closes. */
    abstract fun makePayment(paymentOption: PaymentOption)

    /**
     * Delivers a payment option's image with its placeholder; when no fetch is needed or the
     * option has no image URL, only the placeholder is delivered.
     */
    abstract fun getImageForPaymentOption(param: ImageParam, listener: OnFetchImageListener)

    /**
     * Back from a checkout screen: to the previous screen, or out of the checkout when no screen
     * is left.
     */
    abstract fun onBackPressed(fragment: Fragment)

    /** An app that the checkout started for a result (a UPI app paying) has answered. */
    abstract fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    /** Looks up a card's BIN (its first 6 digits): scheme, type, category, issuing bank, whether it is down, its EMI banks. */
    abstract fun fetchCardBinInfo(bin: String, onResult: (CardBinInfo?, String?) -> Unit)

    /** The EMI tenures (an EMIOption each) that the banks offer for the amount; null with the error. */
    abstract fun calculateEmi(request: CalculateEmiRequest, onResult: (ArrayList<PaymentOption>?, String?) -> Unit)

    /** Checks an offer for a payment type and bank: the instant discount it gives, or null with the reason it does not apply. */
    abstract fun fetchOfferDiscount(offer: OfferInfo, paymentType: String?, bankCode: String?, onResult: (Double?, String?) -> Unit)

    /** Fetches the image at the URL; the listener gets it on the main thread. */
    abstract fun getBitmapImageFormURL(url: String, listener: OnFetchImageListener)
}
