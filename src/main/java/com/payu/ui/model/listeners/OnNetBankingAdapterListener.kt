package com.payu.ui.model.listeners

import android.view.View
import com.payu.base.models.PaymentOption

/** What a bank list asks of its screen: offers, validation before paying, focus and messages. */
interface OnNetBankingAdapterListener : OfferApplyListener {
    fun showChangeOfferView(show: Boolean, isValidOffer: Boolean)

    /**
     * removeOffers, removeOffer() and the inherited removeOffer(Boolean) are three separate calls.
     */
    fun removeOffers()

    /**
     * The answer comes back through validateOfferResultListener.
     */
    fun validateOffer(paymentOptionItem: PaymentOption?, validateOfferResultListener: ValidateOfferResultListener)

    fun removeOffer()

    fun getCurrentFocus(): View?

    fun clearFocus(callback: () -> Unit)

    fun hideBottomSheet()

    fun showSnackBar(message: String?, icon: Int?, color: Int?)

    fun isActivityAlive(): Boolean
}
