package com.payu.base.models

/** The checkout's state shared by its screens: the offers chosen and whether an option is selected. */
object InternalConfig {
    /** The offers in force for the payment, with their validation state. */
    var selectedOfferInfo: SelectedOfferInfo? = null
    /** The offers the user (or auto-apply) chose, before any payment option is validated. */
    var userSelectedOfferInfo: SelectedOfferInfo? = null
    /**
     * Like everything in this object, this is process-wide: it outlives one checkout unless
     * something resets it.
     */
    var isPaymentOptionSelected: Boolean = false
    /** Whether options paid with can be saved to the vault, and the save choice is offered. */
    var isQuickPayEnabled: Boolean = true
    var isQuickPayBottomSheetEnabled: Boolean = true
    /** The merchant's payment modes for this payment, as fetched. */
    var paymentModes: ArrayList<PaymentMode>? = null

    /** The offers in force that apply to the card's EMI plans, while paying by EMI (the card screen's
     *  switch, or the EMI form's card); cleared when the offers in force are reset. */
    var emiOfferInfo: SelectedOfferInfo? = null

    /** Whether closing an L1 or top-bank verification sheet drops the selected offer; reset to true after each close. */
    var removeOfferIfNeeded: Boolean = true
}
