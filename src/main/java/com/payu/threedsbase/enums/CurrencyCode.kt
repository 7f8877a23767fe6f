package com.payu.threedsbase.enums

/** A currency, with the symbol that prefixes amounts. */
enum class CurrencyCode(val value: String) {
    /**
     * The only currency; value is a display symbol, not an ISO code.
     */
    INR("₹")
}
