/*
 * Card networks a BIN lookup can report, with UNKNOWN when none matches.
 */
package com.payu.base.models

enum class CardScheme {
    VISA,
    MASTERCARD,
    AMEX,
    RUPAY,
    MAESTRO,
    DINERS,
    SODEXO,
    UNKNOWN
}
