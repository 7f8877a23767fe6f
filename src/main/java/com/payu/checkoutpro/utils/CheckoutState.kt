package com.payu.checkoutpro.utils

import com.payu.base.models.BaseApiLayer
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SodexoCardOption
import com.payu.india.Model.PaymentDetails

/** What the checkout has fetched and been given for the current payment. */
object CheckoutState {
    /**
     * Held in an object for the whole process, so each payment replaces what the last one set;
     * nothing here clears it.
     */
    var paymentDetails: PaymentDetails? = null
    var apiLayer: BaseApiLayer? = null
    /** The Sodexo card source the merchant passed, when it pays through a source rather than a wallet URN. */
    var sodexoSourceId: String? = null

    /** The user's Sodexo card found by its wallet URN. */
    fun sodexoPaymentMode(details: PaymentDetails?) =
        sodexoMode("walletUrn", details?.sodexoDetails()?.walletUrn(), details)

    /** The Sodexo card of the merchant's source id. */
    fun sodexoSourcePaymentMode(details: PaymentDetails?) = sodexoMode("sourceId", sodexoSourceId, details)

    /**
     * Builds a SODEXO mode with one card option. The lookup key goes into otherParams only when
     * its value is non-null. Without one, just pg and bankCode remain. Balance is null when
     * details or its Sodexo part is null.
     */
    private fun sodexoMode(key: String, value: String?, details: PaymentDetails?) = PaymentMode().apply {
        type = PaymentType.SODEXO
        optionDetail = arrayListOf<PaymentOption>(SodexoCardOption().apply {
            bankName = "Sodexo"
            paymentType = PaymentType.SODEXO
            balance = details?.sodexoDetails()?.balance()
            // The cast holds because buildOtherParams always returns a HashMap<String, Any>.
            otherParams = (ParamsFactory.buildOtherParams("sodexo", "SODEXO") as HashMap<String, Any>).apply {
                value?.let { put(key, it) }
            }
        })
    }
}
