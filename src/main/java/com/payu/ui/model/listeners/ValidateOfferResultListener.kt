/*
 * Receives an offer validation outcome; OtherPaymentOptionsAdapter goes on only when true.
 */
package com.payu.ui.model.listeners

interface ValidateOfferResultListener {
    fun onValidateOfferResponse(isValid: Boolean)
}
