package com.payu.ui.model.listeners

import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption

/** What the L1 list of other payment modes asks of its screen. */
interface OnOtherPaymentOptionsAdapterListener {
    fun otherOptionSelected(paymentMode: PaymentMode)

    /**
     * The adapter calls this after updateSelectedPaymentOption, and goes on only on a valid
     * answer.
     */
    fun validate(paymentOption: PaymentOption, validateResultListener: ValidateOfferResultListener)

    fun validateOffer()

    fun setSelectedPaymentMode(paymentMode: PaymentMode?)

    fun updateSelectedPaymentOption(option: PaymentOption)

    fun showOfferView(optionSelected: Boolean)

    fun showOfferNotAvailableSnackBar()
}
