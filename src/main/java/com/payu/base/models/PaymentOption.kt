package com.payu.base.models

/** One option of a payment mode: a bank, wallet, app or card; otherParams holds what paying with it needs. */
open class PaymentOption : ParcelableModel() {
    /**
     * Set from the option's title; empty until then.
     */
    var bankName: String = ""
    var paymentType: PaymentType? = null
    /**
     * A HashMap from ParamsFactory holding the pg code and bank code, which makePayment and the
     * verification calls read.
     */
    var otherParams: Any? = null
    var bankDown = false
    var subText: String? = null
    var phoneNumber: String? = null
    var imageUrl: String? = null
    /** The convenience fee and its GST that paying with this option adds to the amount. */
    var additionalCharge: Double? = null
    var gst: Double? = null
    /** The options under this one (an EMI bank's tenures). */
    var optionList: ArrayList<PaymentOption>? = null
    var shouldSaveCard: Boolean = false
}
