package com.payu.base.models

/** A set of offers chosen for the payment, by offer key. */
class SelectedOfferInfo {
    var offerMap: HashMap<String, OfferInfo>? = null
    var isValid: Boolean = false
    var isValidated: Boolean = false
    var isSkuOffer: Boolean = false
    var isAutoApply: Boolean = false
    var failureReason: String? = null
    /** The discount of the validated offers, and the amount left to pay. */
    var totalInstantDiscount: Double? = null
    var totalDiscountedAmount: Double? = null
}
