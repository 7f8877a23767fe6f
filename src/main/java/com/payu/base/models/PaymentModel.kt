package com.payu.base.models

/** A payment option with the step of the payment flow it is at. */
class PaymentModel : ParcelableModel() {
    /**
     * Without an option, updatePaymentState does nothing.
     */
    var paymentOption: PaymentOption? = null
    var paymentFlowState: PaymentFlowState? = null
}
