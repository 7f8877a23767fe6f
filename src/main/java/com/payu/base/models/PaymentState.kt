package com.payu.base.models

/** The step a payment option needs before it can pay: a verified VPA or a verified mobile number. */
enum class PaymentState {
    VPAEligibility,
    MobileEligibility
}
