package com.payu.ui.model.listeners

import com.payu.base.models.PaymentOption

/** Validates the chosen offer for an option picked in a bottom sheet. */
interface BottomSheetValidateApiListener {
    /**
     * paymentOption may be null. The answer comes back through validateResultListener.
     */
    fun validate(paymentOption: PaymentOption?, validateResultListener: BottomSheetValidateResultListener)
}
