package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.model.utils.Utils

/**
 * One list screen of a payment mode: its banks, UPI apps, wallets or EMI banks (params
 * "allBanksList", "paymentType", "paymentState"), or the offers given ("offersList", "isSkuOffer").
 */
class FragmentViewModel(application: Application, params: Map<String, Any?>) : AndroidViewModel(application) {
    private val paymentType = params["paymentType"] as? PaymentType
    private val paymentState = params["paymentState"] as? PaymentState
    private val allBanks = params["allBanksList"] as? ArrayList<PaymentOption>
    /** A list under another one: the banks of an EMI category. */
    val isL3Screen = paymentType == PaymentType.EMI && allBanks.orEmpty().none { (it as? EMIOption)?.isBankOption == true }
    val showUpiIdSection = MutableLiveData<Boolean>()
    val showTezOmniView = MutableLiveData<Boolean>()
    val resetBankSelection = MutableLiveData<Boolean>()
    val showCurrencySelection = MutableLiveData<Boolean>()
    val hideSearchSection = MutableLiveData<Boolean>()
    val removeOffersEvent = MutableLiveData<Boolean>()
    val showLoader = MutableLiveData<Boolean>()
    val showOfferViewInUpiCollect = MutableLiveData<Boolean>()
    val hideSearchView = MutableLiveData<Boolean>()
    val displayTopBanks = MutableLiveData<Boolean>()
    val allBanksText = MutableLiveData<String?>()
    val summaryText = MutableLiveData<String?>()
    val bankList = MutableLiveData<ArrayList<PaymentOption>?>()
    val skuOfferList = MutableLiveData<ArrayList<PaymentOption>?>()
    val offerList = MutableLiveData<ArrayList<OfferInfo>?>()
    val showChangeOfferEvent = MutableLiveData<Event<Boolean>>()
    val validateOfferEvent = MutableLiveData<Event<Boolean>>()
    val progressEvent = MutableLiveData<Event<Boolean>>()
    val offerFailureEvent = MutableLiveData<Pair<Event<Boolean>, String?>>()
    var emiList: ArrayList<PaymentOption>? = null
    var selectedPaymentOption: PaymentOption? = null

    init {
        val offers = params["offersList"] as? ArrayList<OfferInfo>
        if (offers != null) {
            offerList.value = offers
            // Each SKU offer becomes an option named by its title (empty when it has none), so the
            // list's rows can show it.
            if (params["isSkuOffer"] == true) skuOfferList.value = ArrayList(offers.map { PaymentOption().apply { bankName = it.title.orEmpty() } })
        } else {
            // The options list is built only when no offers were given, so an offers screen shows
            // no banks.
            paymentType?.let { updateOptions(it) }
        }
    }

    /** Publishes the mode's list with the sections it needs: search and popular banks for net banking, the UPI ID row for UPI. */
    fun updateOptions(type: PaymentType) {
        val banks = if (type == PaymentType.EMI) processEmiList(allBanks.orEmpty().let(::ArrayList)) else allBanks
        // Only EMI keeps its sorted list in emiList; every other mode clears it.
        emiList = if (type == PaymentType.EMI) banks else null
        displayTopBanks.value = type == PaymentType.NB
        hideSearchSection.value = type != PaymentType.NB
        hideSearchView.value = type != PaymentType.NB
        // The UPI ID row and the Tez Omni view each show only when their option is in this list.
        showUpiIdSection.value = type == PaymentType.UPI && Utils.isPaymentOptionAvailable(allBanks, "UPI")
        showTezOmniView.value = type == PaymentType.UPI && Utils.isPaymentOptionAvailable(allBanks, "TEZOMNI")
        showOfferViewInUpiCollect.value = InternalConfig.selectedOfferInfo != null
        allBanksText.value = if (type == PaymentType.NB) getApplication<Application>().getString(R.string.payu_all_banks) else null
        // Set last, so observers of bankList see the sections above already updated.
        bankList.value = banks
    }

    /** The EMI banks that can pay this amount (those the gateway lists), down ones last. */
    fun processEmiList(list: ArrayList<PaymentOption>): ArrayList<PaymentOption>? = ArrayList(list.sortedBy { it.bankDown })

    fun reloadOptions(type: PaymentType) {
        // The flag is raised before the list is republished, so the screen clears its selection
        // first.
        resetBankSelection.value = true
        updateOptions(type)
    }

    /** Nothing to pay with on this screen: the user is told, and returns to pick another mode. */
    fun onEmptyList() {
        summaryText.value = getApplication<Application>().getString(R.string.payu_please_try_another_payment)
    }

    fun removeOffer(isRemoveMessageAndIcon: Boolean) {
        // With false, nothing is removed and the offers stay in force.
        if (!isRemoveMessageAndIcon) return
        InternalConfig.selectedOfferInfo = null
        InternalConfig.userSelectedOfferInfo = null
        removeOffersEvent.value = true
    }

    /** Checks the offers in force for the selected option before it pays. */
    fun validateOffer() {
        val option = selectedPaymentOption ?: return
        // Marked before validation, so it stays set whether or not the offers apply.
        InternalConfig.isPaymentOptionSelected = true
        val params = option.otherParams as? HashMap<String, Any?>
        // The callback turns the loader off on either result.
        progressEvent.value = Event(true)
        Utils.validateSelectedOffers(Utils.getCategoryForOffer(Utils.getValueFromPaymentOption("pg", params)),
            Utils.getValueFromPaymentOption("bankCode", params)) { failure ->
            progressEvent.value = Event(false)
            // A null failure means every offer applies; otherwise the failure text goes with the
            // event.
            if (failure == null) validateOfferEvent.value = Event(true)
            else offerFailureEvent.value = Pair(Event(true), failure)
        }
    }
}
