package com.payu.base.models

/** The checkout's API layer, which the screens call for everything that talks to the gateway. */
abstract class BaseApiLayer {
    var payUPaymentParams: PayUPaymentParams? = null
}
