package com.payu.base.models

/** One payment mode on the checkout screen, with its options. */
class PaymentMode : ParcelableModel() {
    var name: String? = null
    var l1OptionSubText: String? = null
    /**
     * Read with PaymentType.valueOf, so the gateway's type must match a constant's name exactly.
     */
    var type: PaymentType? = null
    var optionDetail: ArrayList<PaymentOption>? = null
    /** Built from the options saved in the user's vault. */
    var isGlobalVaultPaymentMode = false
    /** Whether the offer the user chose applies to this mode. */
    var isOfferValid = false
}
