package com.payu.ui.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SelectedOfferInfo
import com.payu.base.models.SodexoCardOption
import com.payu.base.models.UPIOption
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.fragments.NetBankingFragment
import com.payu.ui.view.fragments.PaymentFragment

/**
 * The checkout's shared state, scoped to the host activity: the payment modes fetched from the API
 * layer, the saved options of the signed-in user, the offers in force, and the requests to the host
 * (screens and sheets to show).
 */
class OfferViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Taken when the view model is created, so once per host activity.
     */
    val checkoutStartTime = MutableLiveData<Long?>(System.currentTimeMillis())
    val paymentModes = MutableLiveData<ArrayList<PaymentMode>>()
    val otherPaymentOptions = MutableLiveData<ArrayList<PaymentMode>?>()
    val recommendedOptions = MutableLiveData<ArrayList<PaymentMode>?>()
    val savedCards = MutableLiveData<ArrayList<PaymentMode>?>()
    val refreshOtherOptions = MutableLiveData<Boolean>()
    val siSummaryTitle = MutableLiveData<String?>()
    val offerViewVisible = MutableLiveData<Boolean>()
    val paymentOptionSelected = MutableLiveData<Boolean>()
    val globalVaultResultVisible = MutableLiveData<Boolean>()
    val noSavedOptions = MutableLiveData<Boolean>()
    val globalVaultLogout = SingleLiveEvent<Boolean>()
    val manageCardsClicked = SingleLiveEvent<Boolean>()
    val hideGlobalVaultTitle = MutableLiveData<Boolean>()
    val phoneSettingVisible = MutableLiveData<Boolean>()
    val loadAndPaySheet = SingleLiveEvent<Pair<Boolean, SodexoCardOption?>>()
    /** An option to verify and pay in the L1 verification sheet: a saved UPI ID. */
    val verificationSheet = MutableLiveData<Event<PaymentOption>>()
    val showChangeOfferEvent = MutableLiveData<Event<Boolean>>()
    val offerValidatedEvent = MutableLiveData<Event<Boolean>>()
    val paymentErrorEvent = MutableLiveData<Pair<Event<Boolean>, String?>>()
    val offerFailureEvent = MutableLiveData<Pair<Event<Boolean>, String?>>()
    val offerValidityEvent = MutableLiveData<Event<Boolean>>()
    /** A sheet for the host to show: its layout, and the listener that binds it (null for a plain sheet). */
    val bottomSheetLayout = MutableLiveData<Pair<Int, Any?>>()
    /** A screen for the host to show. */
    val fragmentModel = MutableLiveData<Event<FragmentModel>>()
    val selectedPaymentOptionLiveData = MutableLiveData<PaymentOption>()
    var selectedPaymentMode: PaymentMode? = null
    var selectedPaymentOption: PaymentOption? = null
    /** The current screen's name, for analytics. */
    var currentScreen: String? = null
    private var allPaymentModes = arrayListOf<PaymentMode>()
    private var recommendedModes = arrayListOf<PaymentMode>()

    init {
        // With no apiLayer nothing is fetched, and every list stays unset.
        SdkUiInitializer.apiLayer?.fetchPaymentOptions { options, error ->
            if (options == null) {
                // With no options only the error is published; saved options are not fetched.
                paymentErrorEvent.value = Pair(Event(true), error)
                return@fetchPaymentOptions
            }
            allPaymentModes = options.paymentModes
            InternalConfig.paymentModes = allPaymentModes
            recommendedModes = options.recommendedModes
            if (Utils.isSiTxn()) {
                siSummaryTitle.value = SdkUiInitializer.apiLayer?.payUPaymentParams?.productInfo
                hideGlobalVaultTitle.value = true
            }
            paymentModes.value = allPaymentModes
            otherPaymentOptions.value = allPaymentModes
            // Offers are applied before recommendations are published, so the banner state is
            // already set when they draw.
            applyAutoApplyOffers(options.offers)
            recommendedOptions.value = recommendedModes
            // Runs after recommendedModes is set, because its callback republishes them.
            fetchSavedOptions()
        }
    }

    /** Offers marked for auto-apply are in force from the start. */
    private fun applyAutoApplyOffers(offers: ArrayList<OfferInfo>) {
        // Cleared on every fetch, even when no offer auto-applies.
        InternalConfig.emiOfferInfo = null
        val autoApply = offers.filter { it.isAutoApply }
        if (autoApply.isEmpty()) return
        val offer = SelectedOfferInfo().apply {
            // Every auto-apply offer needs an offerKey, or !! throws; of two offers with the same
            // key, only the last is kept.
            offerMap = HashMap(autoApply.associateBy { it.offerKey!! })
            isAutoApply = true
            isValid = true
            isSkuOffer = autoApply.any { it.isSkuOffer }
        }
        // The user's choice and the offers in force hold the same object.
        InternalConfig.userSelectedOfferInfo = offer
        InternalConfig.selectedOfferInfo = offer
        showChangeOfferView(true)
    }

    private fun fetchSavedOptions() {
        val context = getApplication<Application>()
        // With no stored vault token, or in an SI transaction, saved cards are cleared and nothing
        // is fetched.
        if (Utils.getGlobalVaultStoredUserToken(context).first.isNullOrEmpty() || Utils.isSiTxn()) {
            savedCards.value = null
            phoneSettingVisible.value = false
            return
        }
        SdkUiInitializer.apiLayer?.fetchSavedOptions(context) { modes ->
            phoneSettingVisible.value = true
            // An empty result shows the vault result and the no-saved-options state.
            globalVaultResultVisible.value = modes.isEmpty()
            noSavedOptions.value = modes.isEmpty()
            savedCards.value = modes
            // Republished so the recommendations redraw alongside the saved cards.
            recommendedOptions.value = recommendedModes
        }
    }

    fun setLastModuleCalled(name: String) {
        currentScreen = name
    }

    fun openFragment(fragment: Fragment, tag: String?, paymentType: PaymentType?) {
        // Wrapped in Event so a rebuilt host does not open the screen a second time.
        fragmentModel.value = Event(FragmentModel(fragment, tag, paymentType))
    }

    fun navigate(fragment: Fragment, tag: String?, paymentType: PaymentType?) = openFragment(fragment, tag, paymentType)

    fun showChangeOfferView(show: Boolean, isValidOffer: Boolean = false) {
        // Either flag alone shows the banner; it hides only when both are false.
        offerViewVisible.value = show || isValidOffer
    }

    fun showOfferDetails(show: Boolean) {
        if (show) openOfferList()
    }

    /** Opens the list of the offers in force: the net banking list's screen in its offers mode. */
    private fun openOfferList() {
        // Nothing opens when no offer is in force.
        val offers = InternalConfig.selectedOfferInfo ?: return
        openFragment(NetBankingFragment().apply {
            arguments = Bundle().apply {
                // The offers come in the map's value order; the list is empty when offerMap is
                // null.
                putParcelableArrayList("offersList", ArrayList(offers.offerMap?.values.orEmpty()))
                putBoolean("isSkuOffer", offers.isSkuOffer)
            }
        }, "NetBankingFragment", null)
    }

    /** Publishes the modes to list, and marks which of them the chosen offer applies to. */
    fun updatePaymentModes(modes: ArrayList<PaymentMode>) {
        otherPaymentOptions.value = modes
        offerValidityEvent.value = Event(true)
        refreshOtherOptions.value = true
    }

    /** No mode qualifies for the chosen offer: it is dropped and the user told. */
    fun onOfferFilterResult(isSuccess: Boolean) {
        if (isSuccess) return
        clearSelectedOffer()
        offerFailureEvent.value = Pair(Event(true), null)
        showChangeOfferView(false)
    }

    fun clearSelectedOffer() {
        InternalConfig.selectedOfferInfo = null
        InternalConfig.userSelectedOfferInfo = null
        InternalConfig.emiOfferInfo = null
    }

    /** The offer is removed: the banner goes, and every mode and recommendation is back. */
    fun onOfferRemoved() {
        clearSelectedOffer()
        showChangeOfferView(false)
        recommendedOptions.value = recommendedModes
    }

    /** Checks every offer in force for the option's category and bank; all must apply for the payment to go on. */
    fun validateOfferForPaymentOption(category: String?, bankCode: String?, onValid: () -> Unit = {}) {
        // With no offer in force there is nothing to validate, and no validation to report.
        if (InternalConfig.selectedOfferInfo?.offerMap.isNullOrEmpty()) return onValid()
        // On failure onValid is never called, so the payment stops at the failure event.
        Utils.validateSelectedOffers(category, bankCode) { failure ->
            if (failure == null) {
                offerValidatedEvent.value = Event(true)
                onValid()
            } else {
                offerFailureEvent.value = Pair(Event(true), failure)
            }
        }
    }

    /** Validates the offers in force for the selected option. */
    fun validateOffer() {
        val option = selectedPaymentOption ?: return
        val params = option.otherParams as? HashMap<String, Any?>
        validateOfferForPaymentOption(
            Utils.getCategoryForOffer(Utils.getValueFromPaymentOption("pg", params)),
            Utils.getValueFromPaymentOption("bankCode", params)
        )
    }

    /**
     * A saved or recommended option was tapped: the unlock tile signs in to the vault; any other option, once the offers
     * in force are checked for it, is verified in a sheet (a saved UPI ID), takes its input (a recommended UPI ID,
     * wallet or EMI bank, as on its list) or pays.
     */
    fun onPaymentModeClicked(mode: PaymentMode) {
        // A mode with no options is ignored.
        val option = mode.optionDetail?.firstOrNull() ?: return
        val context = getApplication<Application>()
        // The unlock tile is a vault mode whose option has no payment type; saved options are
        // refetched only after a successful sign-in.
        if (mode.isGlobalVaultPaymentMode && option.paymentType == null) {
            AnalyticsUtils.logCheckoutL1CTAClickEvent(context, "Unlock saved options", "Recommended")
            SdkUiInitializer.apiLayer?.loginGlobalVault(context) { signedIn -> if (signedIn) fetchSavedOptions() }
            return
        }
        selectedPaymentMode = mode
        selectedPaymentOption = option
        paymentOptionSelected.value = true
        // Marked before offers are checked, so it stays set even when they fail.
        InternalConfig.isPaymentOptionSelected = true
        // A Sodexo card goes straight to the load-and-pay sheet, with no offer check.
        if (option is SodexoCardOption) {
            loadAndPaySheet.value = Pair(true, option)
            return
        }
        // A saved card opens the card screen, also with no offer check here.
        if (option is SavedCardOption) return openCardPayment("GlobalVault", option)
        // Saved vault options get no step state. A UPI option in the INTENT category gets none
        // either.
        val state = if (mode.isGlobalVaultPaymentMode) null else when (option.paymentType) {
            PaymentType.UPI -> PaymentState.VPAEligibility.takeIf { (option as? UPIOption)?.category != "INTENT" }
            PaymentType.WALLET -> PaymentState.MobileEligibility
            PaymentType.EMI -> PaymentState.CardTenureEligibility
            else -> null
        }
        val params = option.otherParams as? HashMap<String, Any?>
        validateOfferForPaymentOption(
            Utils.getCategoryForOffer(Utils.getValueFromPaymentOption("pg", params)),
            Utils.getValueFromPaymentOption("bankCode", params)
        ) {
            if (mode.isGlobalVaultPaymentMode && option.paymentType == PaymentType.UPI) {
                verificationSheet.value = Event(option)
                return@validateOfferForPaymentOption
            }
            // With no apiLayer, nothing happens after validation.
            val apiLayer = SdkUiInitializer.apiLayer ?: return@validateOfferForPaymentOption
            apiLayer.updatePaymentState(Utils.getPaymentModel(option, PaymentFlowState().apply { paymentState = state }),
                apiLayer.hostActivity?.let { ViewUtils.getToolbar(it, option.additionalCharge) })
        }
    }

    /** A mode of the other options list was tapped: its screen opens. */
    fun onOtherPaymentModeSelected(mode: PaymentMode) {
        selectedPaymentMode = mode
        // The label is the mode's name, else its type's name, else empty.
        AnalyticsUtils.logCheckoutL1CTAClickEvent(getApplication(), mode.name ?: mode.type?.name.orEmpty(), "Other Options")
        val options = mode.optionDetail ?: arrayListOf()
        when (mode.type) {
            PaymentType.SODEXO -> onPaymentModeClicked(mode)
            PaymentType.NB, PaymentType.UPI -> openOptionList(options, mode.type!!)
            // EMI starts at the card and tenure step; wallets and BNPL start at the mobile step.
            PaymentType.EMI -> openOptionList(options, PaymentType.EMI, PaymentState.CardTenureEligibility)
            PaymentType.WALLET, PaymentType.BNPL -> openOptionList(options, mode.type!!, PaymentState.MobileEligibility)
            PaymentType.CARD -> openCardPayment("Cards", null)
            else -> Unit
        }
    }

    fun loadAndPay(option: SodexoCardOption) {
        SdkUiInitializer.apiLayer?.makePayment(option)
    }

    fun logoutGlobalVault() {
        SdkUiInitializer.apiLayer?.logoutGlobalVault(getApplication())
        // Saved cards are cleared and recommendations republished right after the logout call.
        savedCards.value = null
        phoneSettingVisible.value = false
        recommendedOptions.value = recommendedModes
    }

    fun updateGlobalVaultSettings(shouldShowGlobalVaultBottomSheet: Boolean) {
        if (shouldShowGlobalVaultBottomSheet) {
            AnalyticsUtils.logCheckoutL1CTAClickEvent(getApplication(), "GV Settings", "Quick Options")
        }
    }

    val showOfferSection = MutableLiveData<Boolean>()
    val offerApplied = MutableLiveData<Boolean>()
    val refreshEmiList = MutableLiveData<Boolean>()
    /** Asks the host to close the sheet it shows. */
    val hideBottomSheetEvent = MutableLiveData<Boolean>()
    /** The offer bar of the payment step screens: the same as the checkout screen's. */
    val offerDisplayVisible: MutableLiveData<Boolean>
        get() = offerViewVisible
    /** The "offer applied" label of the payment step screens. */
    val offerAppliedVisible = MutableLiveData<Boolean>()
    /** What the option chosen will cost: the amount, with its charges, less the discount. */
    val amountDetails = MutableLiveData<Double?>()

    fun setScreenName(name: String) = setLastModuleCalled(name)

    /** Opens the list of a mode's options (banks, UPI apps, wallets, EMI banks) on its own screen. */
    fun openOptionList(list: ArrayList<PaymentOption>?, type: PaymentType, state: PaymentState? = null) {
        val fragment = NetBankingFragment()
        fragment.arguments = Bundle().apply {
            putParcelableArrayList("allBanksList", list)
            putSerializable("paymentType", type)
            state?.let { putSerializable("paymentState", it) }
        }
        openFragment(fragment, "NetBankingFragment", type)
    }

    /** The SKU offer's details: the offers list as well. */
    fun showSkuBottomSheet(show: Boolean) = showOfferDetails(show)

    /** The offers the user chose become the ones in force. */
    fun updateUserSelectedOffer() {
        // A null user choice also clears the offers in force.
        InternalConfig.selectedOfferInfo = InternalConfig.userSelectedOfferInfo
        offerApplied.value = InternalConfig.selectedOfferInfo != null
    }

    fun updateOffer() {
        offerApplied.value = InternalConfig.selectedOfferInfo != null
        // The offer section shows only when no offer is in force, so it is always the opposite of
        // offerApplied.
        showOfferSection.value = InternalConfig.selectedOfferInfo == null
    }

    fun updateAmountDetails(
        amount: Double?,
        additionalCharge: Double,
        gst: Double,
        isEnachPayment: Boolean = false,
        isOfferStatusAvailable: Boolean = false
    ) {
        // A null amount gives null; otherwise, e.g., 1000 + 20 + 3.6 = 1023.6.
        amountDetails.value = amount?.plus(additionalCharge)?.plus(gst)
        // The label needs the offer status, an offer in force, and a payment that is not e-NACH.
        offerAppliedVisible.value = isOfferStatusAvailable && InternalConfig.selectedOfferInfo != null && !isEnachPayment
    }

    fun onPaymentOptionUnselected(isEnach: Boolean, hasInstantDiscount: Boolean) {
        InternalConfig.isPaymentOptionSelected = false
        // A missing amount, or one that is not a number, gives null.
        val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
        // E.g. 1000 with a 100 instant discount shows 900; for e-NACH, or with no discount, it
        // shows 1000.
        amountDetails.value = if (hasInstantDiscount && !isEnach)
            amount?.minus(InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0) else amount
        offerAppliedVisible.value = false
    }

    /** The amount on a payment step screen: the discounted amount when an offer applies, plus the option's charges. */
    fun updateCharges(amount: Double? = null, additionalCharge: Double?, gst: Double?, isOfferApplied: Boolean = false) {
        // Null charges count as 0, e.g. 900 + 20 + 3.6 = 923.6.
        val base = amount ?: SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
        amountDetails.value = base?.plus(additionalCharge ?: 0.0)?.plus(gst ?: 0.0)
        // This is the same LiveData as offerViewVisible, so it also shows or hides the checkout
        // banner.
        offerDisplayVisible.value = InternalConfig.selectedOfferInfo != null
        offerAppliedVisible.value = isOfferApplied
    }

    /** The amount to pay: with the option's charges and any instant discount; and whether the discount is in it. */
    val totalPrice = MutableLiveData<Double>()
    val isInstantDiscountApplied = MutableLiveData<Boolean>()
    /** Whether a card screen shows the offers in force: while the offer banner is on. */
    val showAppliedOffer: LiveData<Boolean> get() = offerViewVisible
    /** Whether the offers' instant discount counts: while the banner is on and the offers give one. */
    val applyInstantDiscount = MediatorLiveData<Boolean>().apply {
        // Recomputed only when offerViewVisible is set, not when the offers alone change.
        addSource(offerViewVisible) { value = it && InternalConfig.selectedOfferInfo?.totalInstantDiscount != null }
    }
    /** Asks the card screen to check its card against the offers again. */
    val cardRevalidation = MutableLiveData<Boolean>()

    /** Opens the card screen: a new card ("Cards"), or the rest of a saved card's number ("GlobalVault", with the card). */
    fun openCardPayment(initiatedFrom: String, option: PaymentOption?) {
        val arguments = Bundle().apply {
            putString("initiated_from", initiatedFrom)
            // Null for a new card.
            putParcelable("paymentOption", option)
        }
        openFragment(PaymentFragment().apply { this.arguments = arguments }, initiatedFrom, PaymentType.CARD)
    }

    /** The total: the amount (or the updated, e.g. discounted, amount) with the additional charge and its GST. */
    fun calculateTotalPrice(updatedAmount: Double? = null, additionalCharge: Double?, gst: Double?, isUpdateForInstantDisc: Boolean) {
        // Falls back to the merchant's amount, then to 0 when that is missing or not a number.
        val amount = updatedAmount ?: SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
        // Kept so resetTotalPrice adds the same charges back.
        charges = (additionalCharge ?: 0.0) + (gst ?: 0.0)
        // E.g. 900 + (20 + 3.6) = 923.6.
        totalPrice.value = amount + charges
        isInstantDiscountApplied.value = isUpdateForInstantDisc
    }

    /** The option's charges last counted in the total; they stay when the discount goes. */
    private var charges = 0.0

    /** Back to the amount as the merchant set it, with its charges, without the discount it had. */
    fun resetTotalPrice(isUpdateForInstantDisc: Boolean) {
        // E.g. an amount of 1000 with charges of 23.6 gives 1023.6, with no discount taken off.
        totalPrice.value = (SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0) + charges
        // The flag is cleared only when the reset is for the instant discount.
        if (isUpdateForInstantDisc) isInstantDiscountApplied.value = false
    }
}
