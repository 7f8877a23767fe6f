package com.payu.paymentparamhelper

/** A hash the merchant generates, under the name the gateway and the hash map use. */
enum class HashType(val hashName: String) {
    /**
     * hashName is the key of the built map and, for bin info, also part of the hashed string.
     */
    PaymentHash("payment"),
    BinInfoHash("getBinInfo"),
    AuthorizePaymentHash("authorize_payment"),
    AuthenticatePaymentHash("authenticate_payment")
}
