package com.payu.base.models

/** Asks for a payment option's image, with the placeholder to show until (or unless) it arrives. */
class ImageParam(val paymentOption: PaymentOption?, val isFetchRequired: Boolean, val defaultDrawable: Int)
