package com.payu.base.models

/** A Sodexo meal card; fetchedStatus -1 until its details are fetched. */
class SodexoCardOption : PaymentOption() {
    var fetchedStatus = 0
    /**
     * Taken from the payment options' balance; null when the gateway gave none.
     */
    var balance: Double? = null
    /** The amount to load onto the card for this payment. */
    var loadAmount: String? = null
    /** The Sodexo card typed in on the card screen, which pays. */
    var card: CardOption? = null
}
