package com.payu.base.models

/** The merchant's payment options for this payment: every mode, the recommended ones and the offers. */
class CheckoutOptions(
    val paymentModes: ArrayList<PaymentMode>,
    val recommendedModes: ArrayList<PaymentMode>,
    val offers: ArrayList<OfferInfo>
)
