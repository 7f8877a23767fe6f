package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.CardScheme
import com.payu.base.models.PaymentOption

/**
 * The state a form screen's input handlers show: the mobile, PAN, card number and EMI tenure fields,
 * the verify error line and the sheet to open. The handlers tell it what the user types and focuses.
 */
open class BaseFragmentViewModel(application: Application) : AndroidViewModel(application) {
    @JvmField val loaderState = MutableLiveData<Boolean>()
    @JvmField val mobileError = MutableLiveData<String?>()
    @JvmField val verifyError = MutableLiveData<String?>()
    /** The PAN field: disabled when true; its error and stroke color. */
    @JvmField val panInputDisabled = MutableLiveData<Boolean>()
    @JvmField val errorMessage = MutableLiveData<String?>()
    @JvmField val strokeColor = MutableLiveData<Int>()

    val cardNumberLabelText = MutableLiveData<String?>()
    val cardNumberError = MutableLiveData<String?>()
    val cardScheme = MutableLiveData<CardScheme?>()
    val cardInputDisabled = MutableLiveData<Boolean>()
    val cardNumberFocused = MutableLiveData<Boolean>()
    val emiCardSelected = MutableLiveData<Boolean>()
    val selectedEmiOption = MutableLiveData<PaymentOption?>()
    val cardOfferText = MutableLiveData<String?>()

    val emiTenureDisabled = MutableLiveData<Boolean>()
    val emiTenureFocused = MutableLiveData<Boolean>()
    val emiTenureValue = MutableLiveData<String?>()
    val emiTenureDescription = MutableLiveData<String?>()
    val emiTenureMessage = MutableLiveData<String?>()
    val emiTenureList = MutableLiveData<ArrayList<PaymentOption>>()
    val showEmiTenureDescription = MutableLiveData<Boolean>()
    val showEmiTenureTag = MutableLiveData<Boolean>()
    val emiTenureError = MutableLiveData<String?>()

    /** The layout of the sheet to open, and the request to open it. */
    val bottomSheetLayout = MutableLiveData<Int>()
    /**
     * Wrapped in Event so each request opens the sheet only once.
     */
    val showBottomSheetEvent = MutableLiveData<Event<Int>>()
    var paymentType: String? = null

    open fun onCardNumberChanged(number: String) {}

    open fun onCardNumberFocusChanged(isFocused: Boolean) {
        // The base class only records focus; subclasses may add checks.
        cardNumberFocused.value = isFocused
    }

    open fun updateMobileState(hasFocus: Boolean, text: String) {}

    fun selectPaymentType(type: String) {
        paymentType = type
    }

    open fun showBottomSheet() {
        // Nothing opens until a layout has been set.
        bottomSheetLayout.value?.let { showBottomSheetEvent.value = Event(it) }
    }
}
