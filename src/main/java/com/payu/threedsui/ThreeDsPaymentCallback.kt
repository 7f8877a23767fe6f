package com.payu.threedsui

import com.payu.threedsbase.interfaces.listeners.ResultCallback

/** The merchant app's side of a 3DS payment: its hash generator and the payment's outcome. */
interface ThreeDsPaymentCallback {
    /** Asks for the hashes named in params; the app answers through resultCallback.onHashGenerated. */
    fun optInPayment(params: HashMap<String, String>, resultCallback: ResultCallback)

    /**
     * The response's type depends on the step that ended the flow; it may be null.
     */
    fun onPaymentSuccess(response: Any?)

    fun onPaymentFailure(response: Any?)

    fun onPaymentCancel(isTxnInitiated: Boolean)

    fun onError(errorCode: Int, errorMessage: String?)
}
