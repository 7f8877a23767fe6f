package com.payu.india.Model.QuickPay

/** A payment option saved for the user, as the gateway returns it; the lowest priority comes first. */
class QuickPayOption(
    private val paymentModeCode: String,
    private val title: String,
    private val optionCode: String?,
    private val isActive: Boolean,
    private val subText: String?,
    private val phoneNumber: String?,
    private val priority: String
) {
    fun paymentModeCode() = paymentModeCode

    fun title() = title

    fun optionCode() = optionCode

    /**
     * Mappers keep an inactive option and mark it bank down.
     */
    fun isActive() = isActive

    fun subText() = subText

    fun phoneNumber() = phoneNumber

    /**
     * Priority is a String: compare it as a number, since as text "10" sorts before "9".
     */
    fun priority() = priority
}
