package com.payu.base.models

/** An EMI option: a bank (isBankOption, its tenures in optionList) or one tenure, with the card that pays it. */
class EMIOption : PaymentOption(), Cloneable {
    var isBankOption: Boolean = false
    var months: Int = 0
    var interestRate: Double = 0.0
    var cardNumber: String? = null
    var cardBinInfo: CardBinInfo? = null
    var cvv: String? = null
    var expiryMonth: String? = null
    var expiryYear: String? = null

    public override fun clone(): Any = super.clone()
}
