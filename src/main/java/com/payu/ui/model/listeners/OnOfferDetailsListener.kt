package com.payu.ui.model.listeners

interface OnOfferDetailsListener {
    fun showSkuBottomSheet(b: Boolean)

    fun updateOffer()

    fun updateSelectedOfferForUserSelected()
}
