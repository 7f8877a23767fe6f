package com.payu.india.Model

/** The merchant's payment details from the gateway, as far as the checkout's saved modes use them. */
class PaymentDetails(
    private val sodexoEnabled: Boolean,
    private val sodexoSourceEnabled: Boolean,
    private val sodexoDetails: SodexoDetails?
) {
    fun isSodexoEnabled() = sodexoEnabled

    fun isSodexoSourceEnabled() = sodexoSourceEnabled

    /**
     * Null when the gateway gave no Sodexo details; callers then get a null balance and wallet
     * URN.
     */
    fun sodexoDetails() = sodexoDetails
}

/** The user's Sodexo card as the gateway knows it, by its wallet URN, with its balance. */
class SodexoDetails(private val walletUrn: String?, private val balance: Double? = null) {
    fun walletUrn() = walletUrn

    /**
     * Null unless passed, as the constructor defaults it.
     */
    fun balance() = balance
}
