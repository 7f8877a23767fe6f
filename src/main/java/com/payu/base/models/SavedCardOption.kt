package com.payu.base.models

/** A card saved in the user's vault: its masked number, and the token that pays with it. */
class SavedCardOption : PaymentOption() {
    var cardNumber: String? = null
    /**
     * Pays in place of the card number and names the card when it is deleted from the vault.
     */
    var cardToken: String? = null
}
