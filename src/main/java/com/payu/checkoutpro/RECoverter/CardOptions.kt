package com.payu.checkoutpro.RECoverter

import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.checkoutpro.utils.ParamsFactory
import com.payu.india.Model.QuickPay.QuickPayOption

/** The saved card of a quick pay entry: its masked number is the subtext, its token the option code. */
object CardOptions {
    /**
     * Always one SavedCardOption. Its otherParams get only the pg, from the mode code; the option
     * code goes to cardToken instead.
     */
    fun map(payment: QuickPayOption): ArrayList<PaymentOption>? = arrayListOf(SavedCardOption().apply {
        bankName = payment.title()
        // The same subText fills both the card number and the subtext.
        cardNumber = payment.subText()
        cardToken = payment.optionCode()
        otherParams = ParamsFactory.buildOtherParams(payment.paymentModeCode(), null)
        bankDown = !payment.isActive()
        paymentType = PaymentType.CARD
        subText = payment.subText()
        phoneNumber = payment.phoneNumber()
    })
}
