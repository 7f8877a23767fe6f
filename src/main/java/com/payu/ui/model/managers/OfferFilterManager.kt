package com.payu.ui.model.managers

import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SelectedOfferInfo
import com.payu.checkoutpro.utils.ParamsFactory
import com.payu.ui.viewmodel.OfferViewModel

object OfferFilterManager {
    /** The modes that at least one of the offers applies to. */
    fun filterPaymentMode(offer: SelectedOfferInfo, modes: ArrayList<PaymentMode>): ArrayList<PaymentMode> {
        // A mode is kept when its type's name is in any offer's paymentTypes. With no offer map,
        // no mode is kept.
        val types = offer.offerMap?.values?.flatMap { it.paymentTypes }.orEmpty()
        return ArrayList(modes.filter { it.type?.name in types })
    }

    /**
     * Paying by EMI, only the offers in force that apply to EMI with one of the card's EMI banks count
     * (InternalConfig.emiOfferInfo); paying in full again, the card is checked against the offers again.
     */
    fun handlePayUsingEMI(isEmi: Boolean, emiOptions: ArrayList<PaymentOption>?, offerViewModel: OfferViewModel) {
        // Only options whose otherParams is a map with a bank code contribute a bank.
        val banks = emiOptions.orEmpty().mapNotNull { (it.otherParams as? Map<*, *>)?.get(ParamsFactory.BANK_CODE) }
        // An EMI offer without bank codes applies to every EMI bank.
        val offers = InternalConfig.selectedOfferInfo?.offerMap?.values.orEmpty().filter { offer ->
            PaymentType.EMI.name in offer.paymentTypes && (offer.bankCodes.isEmpty() || offer.bankCodes.any { it in banks })
        }
        InternalConfig.emiOfferInfo = if (isEmi && offers.isNotEmpty()) {
            // Every matched offer must have an offerKey, or this throws. Offers that share a key
            // keep only the last one.
            SelectedOfferInfo().apply { offerMap = HashMap(offers.associateBy { it.offerKey!! }) }
        } else null
        // Only a return to paying in full asks for the card to be checked again.
        if (!isEmi) offerViewModel.cardRevalidation.value = true
    }
}
