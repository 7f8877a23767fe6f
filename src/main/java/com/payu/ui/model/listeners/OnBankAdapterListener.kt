package com.payu.ui.model.listeners

import com.payu.base.models.PaymentOption

/** What a bank list asks of its screen when a row is chosen. */
interface OnBankAdapterListener {
    fun itemSelected(bankItem: PaymentOption, autoOpen: Boolean)

    fun itemUnSelected()

    fun emiSelected(emiItem: PaymentOption)

    fun addNewCard()
}
