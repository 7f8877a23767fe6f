package com.payu.base.models

/** A set of offers chosen for the payment, by offer key. */
class SelectedOfferInfo {
    var offerMap: HashMap<String, OfferInfo>? = null
    var isValid: Boolean = false
    /**
     * makePayment uses the selected offers only once this is true.
     */
    var isValidated: Boolean = false
    var isSkuOffer: Boolean = false
    var isAutoApply: Boolean = false
    var failureReason: String? = null

    /** The instant discount the offers give on the option they were checked for; null when none applies. */
    var totalInstantDiscount: Double? = null
    /** The amount left to pay after the discount. */
    var totalDiscountedAmount: Double? = null
}
