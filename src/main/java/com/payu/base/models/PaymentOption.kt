package com.payu.base.models

/** One option of a payment mode: a bank, wallet, app or card; otherParams holds what paying with it needs. */
open class PaymentOption : ParcelableModel() {
    var bankName: String = ""
    var paymentType: PaymentType? = null
    var otherParams: Any? = null
    var bankDown = false
    var subText: String? = null
    var phoneNumber: String? = null
    var imageUrl: String? = null
}
