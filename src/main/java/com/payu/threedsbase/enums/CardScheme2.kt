package com.payu.threedsbase.enums

enum class CardScheme2 {
    VISA,
    MASTERCARD,
    RUPAY,
    AMEX
}
