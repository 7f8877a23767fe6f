package com.payu.base.models

/** The step a payment option needs before it can pay: a verified VPA or mobile number, or an EMI card's tenure. */
enum class PaymentState {
    /**
     * Any other state, or none, makes updatePaymentState pay at once.
     */
    VPAEligibility,
    MobileEligibility,
    CardTenureEligibility
}
