package com.payu.base.models

/** A UPI option: a VPA to collect from, or a UPI app (its package) to pay by intent. */
class UPIOption : PaymentOption() {
    var vpa: String? = null
    var bankCode: String? = null
    /**
     * Set for a UPI app: with it and an intent link from the gateway, paying opens that app.
     */
    var packageName: String? = null
    /** "INTENT" for a UPI app, else "COLLECT". */
    var category: String? = null
    var appName: String? = null
}
