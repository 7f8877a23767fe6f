package com.payu.base.models

/** The merchant's payment, as it starts the checkout. */
class PayUPaymentParams {
    var additionalParams: Map<String, Any?>? = null
}
