/*
 * One callback carrying a flag that says whether to remove an offer.
 */
package com.payu.ui.model.listeners

interface OfferApplyListener {
    fun removeOffer(shouldRemoveOffer: Boolean)
}
