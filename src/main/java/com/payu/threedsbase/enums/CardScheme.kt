/*
 * Card networks; a BIN's cardType is matched by name prefix.
 */
package com.payu.threedsbase.enums

enum class CardScheme {
    VISA,
    MASTERCARD,
    RUPAY,
    AMEX
}
