package com.payu.base.models

/** A card typed in by the payer: its number, expiry, CVV and name, and what its BIN told. */
class CardOption : PaymentOption() {
    /**
     * Typed-in fields that setCard copies into the payment; nameOnCard is sent only when it is not
     * empty.
     */
    var cardNumber: String? = null
    var expiryMonth: String? = null
    var expiryYear: String? = null
    var cvv: String? = null
    var nameOnCard: String? = null
    var cardBinInfo: CardBinInfo? = null
    /** The token of the saved card whose number this is, when it pays a saved card. */
    var cardToken: String? = null
}
