package com.payu.base.models

/** Credit or debit card. */
enum class CardType {
    /**
     * Any category other than debitcard, empty included, counts as CC.
     */
    CC,
    DC
}
