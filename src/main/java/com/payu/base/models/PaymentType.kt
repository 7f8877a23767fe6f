/*
 * The payment types a mode or option belongs to; each maps to a gateway pg code.
 */
package com.payu.base.models

enum class PaymentType {
    CARD,
    NB,
    UPI,
    UPI_INTENT,
    WALLET,
    BNPL,
    EMI,
    SODEXO
}
