package com.payu.base.models

/** A merchant's note shown on the screens of the payment types it names. */
class CustomNote(val note: String, val paymentTypes: List<PaymentType>)
