package com.payu.threedsbase.interfaces.listeners

/** Receives a 3DS step's result, and is asked for the hashes the step needs. */
interface PaymentListener : ChallengeListener {
    /**
     * Defaults to onError with the same arguments, so implementers need only override onError.
     */
    fun onFailure(errorCode: Int, errorMessage: String?) = onError(errorCode, errorMessage)

    fun generateHash(params: HashMap<String, String>, resultCallback: ResultCallback)
}
