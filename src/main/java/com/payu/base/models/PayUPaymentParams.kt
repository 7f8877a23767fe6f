package com.payu.base.models

/** The merchant's payment, as it starts the checkout. */
class PayUPaymentParams {
    /** Whether the payment goes to the production gateway rather than the test one. */
    var isProduction: Boolean = false
    /**
     * Sent in every gateway command and hashed with it; an unset key is sent as an empty value.
     */
    var key: String? = null
    var transactionId: String? = null
    /**
     * A decimal string, sent as given: it is var1 of getPaymentOptions and the amount of the
     * payment.
     */
    var amount: String? = null
    var productInfo: String? = null
    var firstName: String? = null
    var email: String? = null
    var phone: String? = null
    var surl: String? = null
    var furl: String? = null
    /** The standing-instruction details (JSON) of a recurring payment; null for a one-time payment. */
    var siParams: String? = null
    var additionalParams: Map<String, Any?>? = null
}
