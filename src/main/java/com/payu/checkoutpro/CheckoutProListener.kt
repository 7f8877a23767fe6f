package com.payu.checkoutpro

import com.payu.threedsbase.interfaces.listeners.ResultCallback

/** The merchant app's side of the checkout: its hash generator and the payment's outcome. */
interface CheckoutProListener {
    /** Asks for the hashes named in params; the app answers through resultCallback.onHashGenerated. */
    fun generateHash(params: HashMap<String, String>, resultCallback: ResultCallback)

    /**
     * response is nullable; receivers check for null and for its type.
     */
    fun onPaymentSuccess(response: Any?)

    fun onPaymentFailure(response: Any?)

    /**
     * isTxnInitiated separates a cancel after the transaction started from one before it.
     */
    fun onPaymentCancel(isTxnInitiated: Boolean)

    fun onError(errorCode: Int, errorMessage: String?)
}
