package com.payu.base.models

/** An EMI option: a bank (isBankOption, its tenures in optionList) or one tenure, with the card that pays it. */
class EMIOption : PaymentOption(), Cloneable {
    /**
     * True for a bank from the payment options, with an empty optionList; false for a tenure from
     * calculateEmi, which pays directly.
     */
    var isBankOption: Boolean = false
    var months: Int = 0
    var interestRate: Double = 0.0
    var cardNumber: String? = null
    var cardBinInfo: CardBinInfo? = null
    var cvv: String? = null
    var expiryMonth: String? = null
    var expiryYear: String? = null
    /** The PAN that the bank's EMI form collects. */
    var panNumber: String? = null

    /**
     * Object.clone copies fields one by one, so a clone shares optionList and cardBinInfo with the
     * original.
     */
    public override fun clone(): Any = super.clone()

    /** A tenure's monthly amount, the interest it charges, the interest waived (no cost EMI), the bank's fee and the total. */
    var emiAmount: Double = 0.0
    var interestCharged: Double = 0.0
    var discount: Double = 0.0
    var processingFee: Double = 0.0
    var totalAmount: Double = 0.0
    var isNoCostEmi: Boolean = false
}
