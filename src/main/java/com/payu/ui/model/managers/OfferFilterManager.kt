package com.payu.ui.model.managers

import com.payu.base.models.PaymentMode
import com.payu.base.models.SelectedOfferInfo

object OfferFilterManager {
    /** The modes that at least one of the offers applies to. */
    fun filterPaymentMode(offer: SelectedOfferInfo, modes: ArrayList<PaymentMode>): ArrayList<PaymentMode> {
        val types = offer.offerMap?.values?.flatMap { it.paymentTypes }.orEmpty()
        return ArrayList(modes.filter { it.type?.name in types })
    }
}
