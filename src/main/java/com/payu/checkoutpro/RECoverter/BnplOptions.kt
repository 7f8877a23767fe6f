package com.payu.checkoutpro.RECoverter

import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.checkoutpro.utils.ParamsFactory
import com.payu.india.Model.QuickPay.QuickPayOption

/** The pay-later provider of a quick pay entry, with the phone number it is linked to. */
object BnplOptions {
    /**
     * Always a list of exactly one option; the pg is "bnpl" and a null option code leaves out the
     * bank code.
     */
    fun map(payment: QuickPayOption): ArrayList<PaymentOption>? = arrayListOf(PaymentOption().apply {
        bankName = payment.title()
        otherParams = ParamsFactory.buildOtherParams("bnpl", payment.optionCode())
        // An inactive entry is kept and shown as bank down, not dropped.
        bankDown = !payment.isActive()
        paymentType = PaymentType.BNPL
        subText = payment.subText()
        phoneNumber = payment.phoneNumber()
    })
}
