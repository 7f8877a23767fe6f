/*
 * Receives a challenge outcome; PaymentListener extends it, routing onFailure here.
 */
package com.payu.threedsbase.interfaces.listeners

interface ChallengeListener {
    fun onSuccess(response: Any?)

    fun onError(errorCode: Int, errorMessage: String?)
}
