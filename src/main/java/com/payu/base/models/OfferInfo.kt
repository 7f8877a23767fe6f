package com.payu.base.models

/** One of the merchant's offers and the payment types and banks it applies to (any bank when none are named). */
class OfferInfo : ParcelableModel() {
    var offerKey: String? = null
    var title: String? = null
    var description: String? = null
    /**
     * When paying, an offer is kept only if this list holds the option's category; an empty
     * bankCodes means any bank.
     */
    var paymentTypes: ArrayList<String> = arrayListOf()
    var bankCodes: ArrayList<String> = arrayListOf()
    var isSkuOffer: Boolean = false
    var isAutoApply: Boolean = false
}
