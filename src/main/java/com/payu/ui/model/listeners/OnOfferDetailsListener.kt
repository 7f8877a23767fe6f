/*
 * Callbacks to show or hide the SKU sheet and to update offers.
 */
package com.payu.ui.model.listeners

interface OnOfferDetailsListener {
    fun showSkuBottomSheet(show: Boolean)

    fun updateOffer()

    fun updateSelectedOfferForUserSelected()
}
