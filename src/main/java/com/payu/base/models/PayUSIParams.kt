package com.payu.base.models

import org.json.JSONObject

/** The standing-instruction details of a recurring payment, read and written in the JSON that the payment sends. */
class PayUSIParams(private val params: PayUPaymentParams) {
    var ccCategory: String?
        get() = get("ccCategory")
        set(value) = put("ccCategory", value)
    var ccCardType: String?
        get() = get("ccCardType")
        set(value) = put("ccCardType", value)

    /**
     * A null siParams reads as an empty object; a missing or empty value reads as null.
     */
    private fun get(name: String) = JSONObject(params.siParams ?: "{}").optString(name).takeIf { it.isNotEmpty() }

    private fun put(name: String, value: String?) {
        // Each write parses and rewrites the whole JSON, so other keys are kept; putting null
        // removes the key.
        params.siParams = JSONObject(params.siParams ?: "{}").put(name, value).toString()
    }
}
