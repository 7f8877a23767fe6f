package com.payu.checkoutpro.utils

object ParamsFactory {
    const val PG = "pg"
    const val BANK_CODE = "bankCode"

    /** What paying with an option needs: its payment gateway category (the type's code) and bank code. */
    fun buildOtherParams(type: String, code: String?): Any? = HashMap<String, Any>().apply {
        put(PG, type)
        // A null code leaves bankCode out of the map rather than storing null.
        code?.let { put(BANK_CODE, it) }
    }
}
