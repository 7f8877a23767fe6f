/*
 * Receives a bottom sheet's offer validation outcome as a pass-or-fail status.
 */
package com.payu.ui.model.listeners

interface BottomSheetValidateResultListener {
    fun onValidateResultListener(status: Boolean)
}
