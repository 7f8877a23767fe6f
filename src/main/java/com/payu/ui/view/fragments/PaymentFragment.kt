/*
 * Drives the add-card payment screen. It binds the card form views and forwards their text, focus,
 * click and switch events to a PaymentViewModel scoped to this fragment. It then draws that view
 * model's LiveData, and the LiveData of an OfferViewModel shared through the activity, back onto
 * the views. onCreate reads the initiated_from and paymentOption arguments; onCreateView binds the
 * views, creates both view models, sets up the Sodexo, GlobalVault or plain card mode, attaches
 * the text watchers and only then registers the observers. Totals are recalculated from the
 * payment amount, the offer in InternalConfig and the cached additional charge and GST, and Pay
 * either opens a save-card nudge sheet or calls submitCardPayment, which pays with the card,
 * Sodexo or EMI option.
 */
package com.payu.ui.view.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.cardscanner.PayU
import com.payu.cardscanner.callbacks.PayUCardListener
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.EmiTenuresAdapter
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.MonitoringEditText
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.CardTextWatcher
import com.payu.ui.view.customViews.LoadingDialog
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.OfferViewModel
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.PaymentViewModelFactory

/**
 * The fragment is its own listener for text input, clicks, checked changes, focus, bottom sheet
 * inflation and paste, so each callback branches on the view id it receives.
 */
class PaymentFragment : Fragment(),
    InputChangeListener,
    View.OnClickListener,
    CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener,
    RoundedCornerBottomSheet.OnBottomSheetListener, MonitoringEditText.OnMonitorListener {

    /**
     * Log tag used for the click trace in onClick.
     */
    val TAG: String = "AddCardFragment"

    /**
     * The regular card number field, bound in onCreateView; onCardNumberError reads it with !!, so
     * it must be bound before a cardNumberError value arrives.
     */
    var cardNumberEdit: MonitoringEditText? = null
    var bajajCardNoEdit: EditText? = null
    var cardNumberLayout: ConstraintLayout? = null
    /**
     * The card number watcher is shared: addTextWatchers attaches this one instance to both
     * cardNumberEdit and gvCardEdit.
     */
    var cardNumberWatcher: CardTextWatcher? = null
    var expiryWatcher: CardTextWatcher? = null
    var cvvWatcher: CardTextWatcher? = null
    var bajajCardWatcher: CardTextWatcher? = null
    var nameOnCardWatcher: CardTextWatcher? = null
    var mobileNumberWatcher: CardTextWatcher? = null
    /**
     * Group size handed to CardTextWatcher for the card number input; its separator comes from the
     * view model's cardNumberSeparator.
     */
    val cardNumberGroupSize: Int = 5
    /**
     * Group size and separator handed to CardTextWatcher for the expiry input.
     */
    val expiryGroupSize: Int = 3
    val expirySeparator: Char = '/'

    var cvvLayout: ConstraintLayout? = null
    var expiryEdit: EditText? = null
    var nameOnCardEdit: EditText? = null
    var mobileNumberEdit: EditText? = null
    var expiryLayout: ConstraintLayout? = null
    var cvvEdit: EditText? = null
    var cvvTooltipIcon: ImageView? = null
    var issuerImage: ImageView? = null
    var cameraImage: ImageView? = null
    var expiryTooltipIcon: ImageView? = null
    var expiryErrorText: TextView? = null
    var cvvErrorText: TextView? = null
    var offerText: TextView? = null
    var addNewCardText: TextView? = null
    var payButton: Button? = null
    /**
     * Overlay shown while a tooltip is open; a tap on it hides both the overlay and the tooltip
     * through the view model.
     */
    var transparentView: View? = null
    var addCardLayout: ConstraintLayout? = null
    /**
     * Listener returned by ViewUtils.attachViewTreeListener, kept so that onTransparentView and
     * onDestroy can remove it from addCardLayout.
     */
    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    var scrollView: NestedScrollView? = null
    var emiInstallmentLayout: ConstraintLayout? = null
    var emiTenuresLayout: ConstraintLayout? = null
    var cardNumberLabel: TextView? = null
    var consentText: TextView? = null
    @JvmField var nameOnCardLayout: ConstraintLayout? = null
    var siSummaryTitle: TextView? = null
    var siSummaryLayout: ConstraintLayout? = null
    var offerTitle: TextView? = null
    var offerDiscount: TextView? = null
    var offerDetails: TextView? = null
    var removeOfferButton: TextView? = null
    var changeOfferLayout: ConstraintLayout? = null
    var nameOnCardView: View? = null
    var amountText: TextView? = null
    var totalAmountText: TextView? = null
    var last4DigitsText: TextView? = null
    val animationDuration: Long = 500L
    /**
     * Card entry used in GlobalVault mode, where onInputChanged appends last4DigitsText to the
     * typed digits before the view model sees them.
     */
    var gvCardEdit: MonitoringEditText? = null
    @JvmField var gvIssuerImage: ImageView? = null
    var selectInstallmentText: TextView? = null
    /**
     * Parcelable from the paymentOption argument. It supplies the issuer image, the saved card
     * token and last four digits, and the GST and additional charge that onTotalAmount uses.
     */
    var paymentOption: PaymentOption? = null
    /**
     * Mirrors the showBackButton LiveData; configureSaveCardNudge reads it to choose between a
     * Back button and the save-and-pay actions.
     */
    @JvmField var showBackButton: Boolean = false
    var saveCardSwitchLayout: ConstraintLayout? = null
    var emiSwitch: SwitchCompat? = null
    var emiSwitchGroup: Group? = null
    var savedCardNudgeIcon: ImageView? = null
    var saveCardNudgePayButton: Button? = null
    var continueWithoutSavingText: TextView? = null

    var emiSummaryLayout: ConstraintLayout? = null
    var emiProcessingFeeLayout: ConstraintLayout? = null
    var emiSummaryTitle: TextView? = null
    var emiProcessingFeeTitle: TextView? = null
    var emiCashBackText: TextView? = null
    var emiInterestText: TextView? = null
    var noCostEmiText: TextView? = null

    /**
     * Scoped to this fragment and created in onCreateView before the watchers and observers, which
     * both depend on it.
     */
    var paymentViewModel: PaymentViewModel? = null
    /**
     * Latest sheet built by showBottomSheet; each call replaces it, so dismissBottomSheet only
     * closes the most recent one.
     */
    var bottomSheet: RoundedCornerBottomSheet? = null
    /**
     * Cloned EMIOption copies from onEmiOptions; they feed the tenure adapter and
     * OfferFilterManager, so changes made there do not touch the view model's list.
     */
    var emiOptions: ArrayList<PaymentOption>? = null
    var emiTenuresAdapter: EmiTenuresAdapter? = null
    /**
     * Obtained from the activity's ViewModelProvider, so it is shared with other fragments of the
     * same activity.
     */
    var offerViewModel: OfferViewModel? = null
    /**
     * The additional charge: set from the additionalCharge LiveData and passed as additionalCharge
     * when the total price is recalculated.
     */
    var baseAmount: Double? = 0.0
    /**
     * The GST: set from the gst LiveData and passed as gst when an instant discount is
     * applied.
     */
    var extraCharge: Double? = 0.0
    /**
     * Follows the EMI switch; onCalculateEmiEvent and onCalculateEmiRequest call calculateEmi only
     * while it is true.
     */
    var emiEnabled: Boolean = false
    /**
     * Set from the initiated_from argument. The values "Sodexo" and "GlobalVault" switch the setup
     * in onCreateView, and the value also builds the analytics screen name.
     */
    var initiatedFrom: String = "Cards"
    @JvmField var isNameOnCardAnimating: Boolean = false
    /**
     * Bound to the R.id.switchSaveCard view; onClick reads it with !!, so it must be bound before
     * Pay is tapped.
     */
    var saveCardCheckBox: CheckBox? = null

    override fun bottomSheetAttach() {}

    override fun bottomSheetDetach() {}

    override fun handleBottomSheetClose() {}

    /**
     * Routes each view model LiveData to its handler, bound to viewLifecycleOwner so the observers
     * go away with the view. Both view models must already exist, because a null one skips all of
     * its registrations without error. Values set before registration, such as customNote in
     * onCreateView, are still delivered once the view lifecycle becomes active.
     */
    fun observeViewModels() {
        paymentViewModel?.cardScheme?.observe(viewLifecycleOwner) { onCardSchemeChanged(it) }
        paymentViewModel?.additionalCharge?.observe(viewLifecycleOwner) { onAdditionalChargeChanged(it) }
        paymentViewModel?.gst?.observe(viewLifecycleOwner) { onGstChanged(it) }
        paymentViewModel?.cardNumberMaxLength?.observe(viewLifecycleOwner) { onCardNumberMaxLength(it) }
        paymentViewModel?.cvvMaxLength?.observe(viewLifecycleOwner) { onCvvMaxLength(it) }
        paymentViewModel?.emiOptions?.observe(viewLifecycleOwner) { onEmiOptions(it) }
        paymentViewModel?.cardNumberError?.observe(viewLifecycleOwner) { onCardNumberError(it) }
        paymentViewModel?.offerMessage?.observe(viewLifecycleOwner) { onOfferMessage(it) }
        paymentViewModel?.customNote?.observe(viewLifecycleOwner) { onCustomNote(it) }
        paymentViewModel?.expiryError?.observe(viewLifecycleOwner) { onExpiryError(it) }
        paymentViewModel?.cvvError?.observe(viewLifecycleOwner) { onCvvError(it) }
        paymentViewModel?.bankDownStatus?.observe(viewLifecycleOwner) { onBankDownStatus(it) }
        paymentViewModel?.cardNumberFocused?.observe(viewLifecycleOwner) { onCardNumberFocus(it) }
        paymentViewModel?.nameOnCardFocused?.observe(viewLifecycleOwner) { onNameOnCardFocus(it) }
        paymentViewModel?.expiryFocused?.observe(viewLifecycleOwner) { onExpiryFocus(it) }
        paymentViewModel?.cvvFocused?.observe(viewLifecycleOwner) { onCvvFocus(it) }
        paymentViewModel?.isPayEnabled?.observe(viewLifecycleOwner) { onPayButtonState(it) }
        paymentViewModel?.clearExpiry?.observe(viewLifecycleOwner) { onClearExpiry(it) }
        paymentViewModel?.offerTextColor?.observe(viewLifecycleOwner) { setOfferTextColor(it) }
        paymentViewModel?.transparentViewVisible?.observe(viewLifecycleOwner) { onTransparentView(it) }
        paymentViewModel?.expiryToolTip?.observe(viewLifecycleOwner) { onExpiryToolTip(it) }
        paymentViewModel?.cvvToolTip?.observe(viewLifecycleOwner) { onCvvToolTip(it) }
        paymentViewModel?.hideToolTip?.observe(viewLifecycleOwner) { hideTooltipOnEvent(it) }
        paymentViewModel?.cardNumberLabel?.observe(viewLifecycleOwner) { onCardNumberLabel(it) }
        paymentViewModel?.bottomSheetLayout?.observe(viewLifecycleOwner) { showBottomSheet(it) }
        paymentViewModel?.dismissBottomSheet?.observe(viewLifecycleOwner) { dismissBottomSheet(it) }
        paymentViewModel?.selectedTenureText?.observe(viewLifecycleOwner) { onSelectedTenureText(it) }
        paymentViewModel?.emiTenureSummary?.observe(viewLifecycleOwner) { onEmiTenureSummary(it) }
        paymentViewModel?.resetTenureSelection?.observe(viewLifecycleOwner) { onResetTenureSelection(it) }
        paymentViewModel?.showEmiInterest?.observe(viewLifecycleOwner) { onEmiInterestVisibility(it) }
        paymentViewModel?.emiInterest?.observe(viewLifecycleOwner) { onEmiInterestText(it) }
        paymentViewModel?.emiInstallmentFocused?.observe(viewLifecycleOwner) { onEmiInstallmentFocus(it) }
        paymentViewModel?.hideKeyboard?.observe(viewLifecycleOwner) { onHideKeyboard(it) }
        paymentViewModel?.cardCategory?.observe(viewLifecycleOwner) { onCardCategory(it) }
        paymentViewModel?.cardType?.observe(viewLifecycleOwner) { onCardType(it) }
        paymentViewModel?.showConsent?.observe(viewLifecycleOwner) { onConsentVisibility(it) }
        paymentViewModel?.showNameOnCard?.observe(viewLifecycleOwner) { onNameOnCardVisibility(it) }
        paymentViewModel?.showProgress?.observe(viewLifecycleOwner) { onProgressLoading(it) }
        paymentViewModel?.progressEvent?.observe(viewLifecycleOwner) { onProgressEvent(it) }
        paymentViewModel?.resetCardNumberState?.observe(viewLifecycleOwner) { onResetCardNumberState(it) }
        paymentViewModel?.hideCvvKeyboard?.observe(viewLifecycleOwner) { onHideCvvKeyboard(it) }
        paymentViewModel?.requestCvvFocus?.observe(viewLifecycleOwner) { onRequestCvvFocus(it) }
        offerViewModel?.showAppliedOffer?.observe(viewLifecycleOwner) { onShowAppliedOffer(it) }
        offerViewModel?.applyInstantDiscount?.observe(viewLifecycleOwner) { onApplyInstantDiscount(it) }
        paymentViewModel?.isTenureChanged?.observe(viewLifecycleOwner) { onTenureChanged(it) }
        paymentViewModel?.gvCardNumberMaxLength?.observe(viewLifecycleOwner) { onGvCardNumberMaxLength(it) }
        paymentViewModel?.isGlobalVault?.observe(viewLifecycleOwner) { onGlobalVault(it) }
        paymentViewModel?.showEmiSwitch?.observe(viewLifecycleOwner) { displaySwitchEmi(it) }
        paymentViewModel?.paymentOptionError?.observe(viewLifecycleOwner) { onPaymentOptionError(it) }
        paymentViewModel?.showEmiTenures?.observe(viewLifecycleOwner) { onEmiTenuresVisibility(it) }
        paymentViewModel?.cardBin?.observe(viewLifecycleOwner) { onCardBin(it) }
        paymentViewModel?.offerFilterEvent?.observe(viewLifecycleOwner) { updateOfferFilterEvent(it) }
        paymentViewModel?.offerAppliedEvent?.observe(viewLifecycleOwner) { onOfferApplied(it) }
        paymentViewModel?.offerFailureEvent?.observe(viewLifecycleOwner) { onOfferFailure(it) }
        paymentViewModel?.showSaveCardSwitch?.observe(viewLifecycleOwner) { onSaveCardSwitchVisibility(it) }
        paymentViewModel?.showBackButton?.observe(viewLifecycleOwner) { setShowBackButton(it) }
        paymentViewModel?.calculateEmiEvent?.observe(viewLifecycleOwner) { onCalculateEmiEvent(it) }
        paymentViewModel?.showTenureRevisitMessage?.observe(viewLifecycleOwner) { showTenureRevisitMessage(it) }
        paymentViewModel?.calculateEmiRequest?.observe(viewLifecycleOwner) { onCalculateEmiRequest(it) }
        paymentViewModel?.showNoCostEmi?.observe(viewLifecycleOwner) { onNoCostEmiVisibility(it) }
        paymentViewModel?.emiSummary?.observe(viewLifecycleOwner) { onEmiSummary(it) }
        paymentViewModel?.emiProcessingFee?.observe(viewLifecycleOwner) { onEmiProcessingFee(it) }
        paymentViewModel?.emiCashBack?.observe(viewLifecycleOwner) { onEmiCashBack(it) }
        offerViewModel?.cardRevalidation?.observe(viewLifecycleOwner) { onCardRevalidation(it) }
        paymentViewModel?.totalAmount?.observe(viewLifecycleOwner) { onTotalAmount(it) }
    }

    /**
     * The save-card nudge flow: it marks the option that pays (EMI, Sodexo or card) to save the
     * card, closes the sheet, and then pays.
     */
    private fun onSaveCardAndPay() {
        // The save flag goes on the option that submitCardPayment will pay with, checked in the
        // same order: EMI first, then Sodexo, then plain card. A null emiOption gets no flag.
        paymentViewModel?.let { viewModel ->
            when {
                viewModel.isEmiSelected -> viewModel.emiOption
                viewModel.cardScheme.value == CardScheme.SODEXO -> viewModel.sodexoCardOption
                else -> viewModel.cardOption
            }?.shouldSaveCard = true
            // The sheet is dismissed through the view model, whose observer calls
            // dismissBottomSheet, before payment starts.
            viewModel.dismissBottomSheet.value = true
        }
        submitCardPayment()
    }

    /**
     * Shows an image tooltip anchored on cvvTooltipIcon; a null model does nothing.
     */
    private fun onCvvToolTip(model: ToolTipModel?) {
        if (model != null) {
            ViewUtils.showImageToolTip(requireActivity(), cvvTooltipIcon, null, model)
        }
    }

    /**
     * Acts only on content that getContentIfNotHandled still returns; a false value also clears
     * the offer state in the view model.
     */
    private fun updateOfferFilterEvent(event: Event<Boolean>) {
        val shouldShowOffer = event.getContentIfNotHandled()
        shouldShowOffer?.let {
            offerViewModel?.showChangeOfferView(it)
            if (!it) {
                paymentViewModel?.updateOfferState(false)
            }
        }
    }

    /**
     * Focus paints the stroke in the configured primary color, with one_payu_colorPrimary as
     * fallback; losing focus restores ViewUtils' default stroke.
     */
    private fun onCardNumberFocus(isFocused: Boolean) {
        if (isFocused) {
            ViewUtils.updateStrokeColor(
                requireContext(),
                cardNumberLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        } else {
            ViewUtils.updateStrokeColor(requireContext(), cardNumberLayout)
        }
    }

    /**
     * Caches the GST for onApplyInstantDiscount and recalculates the total at once. With an
     * instant discount, an amount of "1000" and a discount of 100 give a base of 900.0, and the
     * amount string must parse as a double. Without a discount, no updatedAmount is passed.
     */
    private fun onGstChanged(gst: Double?) {
        extraCharge = gst
        if (InternalConfig.selectedOfferInfo?.totalInstantDiscount != null) {
            val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount
            val updatedAmount = if (amount != null) {
                amount.toDouble() - InternalConfig.selectedOfferInfo?.totalInstantDiscount!!
            } else {
                null
            }
            offerViewModel?.calculateTotalPrice(
                updatedAmount = updatedAmount,
                additionalCharge = baseAmount,
                gst = gst,
                isUpdateForInstantDisc = true
            )
        } else {
            offerViewModel?.calculateTotalPrice(
                additionalCharge = baseAmount,
                gst = gst,
                isUpdateForInstantDisc = false
            )
        }
    }

    /**
     * Returns without a sheet when the activity is missing, finishing or destroyed. Otherwise it
     * shows a new RoundedCornerBottomSheet for layoutId on the activity's fragment manager and
     * registers this fragment as its listener, which includes getInflatedView.
     */
    private fun showBottomSheet(layoutId: Int) {
        if (activity != null && !requireActivity().isFinishing && !requireActivity().isDestroyed) {
            bottomSheet = RoundedCornerBottomSheet.newInstance(layoutId)
            bottomSheet?.show(requireActivity().supportFragmentManager, bottomSheet?.tag)
            bottomSheet?.setListener(this)
        }
    }

    /**
     * Only a non-empty note shows the SI summary; null or empty leaves the layout as it was.
     */
    private fun onCustomNote(note: String?) {
        if (!note.isNullOrEmpty()) {
            siSummaryLayout?.visibility = View.VISIBLE
            siSummaryTitle?.text = note
        }
    }

    /**
     * Used by the nudge sheet's continue link. The card option keeps the shouldSaveCard value that
     * onClick copied from the checkbox.
     */
    private fun onContinueWithoutSaving() {
        paymentViewModel?.closeBottomSheet()
        submitCardPayment()
    }

    /**
     * For true event content, shows a LoadingDialog and marks the offer as applied in the view
     * model.
     */
    private fun onOfferApplied(event: Event<Boolean>) {
        if (event.getContentIfNotHandled() == true) {
            LoadingDialog(requireContext()).show()
            paymentViewModel?.updateOfferState(true)
        }
    }

    private fun onNameOnCardFocus(isFocused: Boolean) {
        if (isFocused) {
            ViewUtils.updateStrokeColor(
                requireContext(),
                nameOnCardView,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        } else {
            ViewUtils.updateStrokeColor(requireContext(), nameOnCardView)
        }
    }

    /**
     * The additional charge and GST are read from the paymentOption argument, defaulting to 0.0.
     * Any selected instant discount or EMI offer counts as an applied offer.
     */
    private fun onTotalAmount(amount: Double?) {
        // A null offerViewModel skips the recalculation; the amount is passed as updatedAmount
        // even when it is null.
        offerViewModel?.let { viewModel ->
            val gst = paymentOption?.gst ?: 0.0
            val additionalCharge = paymentOption?.additionalCharge ?: 0.0
            val isOfferApplied = InternalConfig.selectedOfferInfo?.totalInstantDiscount != null ||
                    InternalConfig.emiOfferInfo != null
            viewModel.calculateTotalPrice(
                updatedAmount = amount,
                additionalCharge = additionalCharge,
                gst = gst,
                isUpdateForInstantDisc = isOfferApplied
            )
        }
    }

    /**
     * Setting filters replaces any earlier InputFilter on the field. A maxLength of 0 still
     * installs LengthFilter(0) but skips the trim.
     */
    private fun onCardNumberMaxLength(maxLength: Int) {
        cardNumberEdit?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        if (maxLength > 0) {
            // Trim an already typed card number that exceeds the new limit
            if (cardNumberEdit?.text?.length!! >= maxLength) {
                val cardNumber = cardNumberEdit?.text?.toString()
                // With maxLength 19 and 20 typed characters, the first 19 are kept and the cursor
                // moves to 19; text exactly maxLength long is set again unchanged. The field's
                // text must be non-null, because the length check above uses !!.
                cardNumberEdit?.setText(cardNumber?.substring(0, maxLength))
                cardNumberEdit?.setSelection(maxLength)
            }
        }
    }

    /**
     * A null error restores the default stroke and hides the message; any other value switches the
     * stroke to payu_color_de350b and shows the text.
     */
    private fun onExpiryError(error: String?) {
        if (error == null) {
            ViewUtils.updateStrokeColor(requireContext(), expiryLayout)
            expiryErrorText?.visibility = View.GONE
        } else {
            ViewUtils.updateStrokeColor(requireContext(), expiryLayout, R.color.payu_color_de350b)
            expiryErrorText?.visibility = View.VISIBLE
            expiryErrorText?.text = error
        }
    }

    /**
     * Starts an EMI calculation only when all of these hold: the event content is unhandled and
     * true, the view model exists, it has at least one EMI bank code, and the EMI switch is on.
     * The request carries every key of the selected offer map. The payment amount falls back to
     * 0.0 when it is missing or does not parse, for example "abc".
     */
    private fun onCalculateEmiEvent(event: Event<Boolean>) {
        if (event.getContentIfNotHandled() == true) {
            val viewModel = paymentViewModel
            if (viewModel != null && viewModel.getEmiBankCodes().isNotEmpty() && emiEnabled) {
                val offerKeys = ArrayList<String>()
                InternalConfig.selectedOfferInfo?.offerMap?.keys?.forEach { offerKeys.add(it) }
                val emiBankCodes = paymentViewModel?.getEmiBankCodes() ?: emptyList()
                val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
                val request = CalculateEmiRequest(
                    fetchAllTenures = false,
                    bankCodes = emiBankCodes,
                    offerKeys = offerKeys,
                    amount = amount
                )
                paymentViewModel?.calculateEmi(request)
            }
        }
    }

    /**
     * Focus also hides the expiry error text, which comes back only with a new expiryError value.
     */
    private fun onExpiryFocus(isFocused: Boolean) {
        if (isFocused) {
            ViewUtils.updateStrokeColor(
                requireContext(),
                expiryLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
            expiryErrorText?.visibility = View.GONE
        } else {
            ViewUtils.updateStrokeColor(requireContext(), expiryLayout)
        }
    }

    /**
     * Applies the same limit and trim as onCardNumberMaxLength to the GlobalVault field.
     */
    private fun onGvCardNumberMaxLength(maxLength: Int) {
        gvCardEdit?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        if (maxLength > 0) {
            if (gvCardEdit?.text?.length!! >= maxLength) {
                val cardNumber = gvCardEdit?.text?.toString()
                gvCardEdit?.setText(cardNumber?.substring(0, maxLength))
                gvCardEdit?.setSelection(maxLength)
            }
        }
    }

    /**
     * Same rule as onExpiryError, applied to the CVV layout and its error text.
     */
    private fun onCvvError(error: String?) {
        if (error == null) {
            ViewUtils.updateStrokeColor(requireContext(), cvvLayout)
            cvvErrorText?.visibility = View.GONE
        } else {
            ViewUtils.updateStrokeColor(requireContext(), cvvLayout, R.color.payu_color_de350b)
            cvvErrorText?.visibility = View.VISIBLE
            cvvErrorText?.text = error
        }
    }

    /**
     * As in onExpiryFocus, focus also hides the CVV error message.
     */
    private fun onCvvFocus(isFocused: Boolean) {
        if (isFocused) {
            ViewUtils.updateStrokeColor(
                requireContext(),
                cvvLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
            cvvErrorText?.visibility = View.GONE
        } else {
            ViewUtils.updateStrokeColor(requireContext(), cvvLayout)
        }
    }

    /**
     * Replaces every filter on the CVV field with one length limit.
     */
    private fun onCvvMaxLength(maxLength: Int) {
        cvvEdit?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
    }

    private fun onCardNumberLabel(label: String?) {
        cardNumberLabel?.text = label
    }

    private fun onPayButtonState(isEnabled: Boolean) {
        if (isEnabled) {
            ViewUtils.enableView(payButton)
        } else {
            ViewUtils.disableView(payButton)
        }
    }

    private fun onSelectedTenureText(text: String?) {
        selectInstallmentText?.text = text
    }

    /**
     * Only true clears the expiry text; clearing is a text change, so the expiry TextWatcher sees
     * it.
     */
    private fun onClearExpiry(clearValue: Boolean) {
        if (clearValue) {
            expiryEdit?.text?.clear()
        }
    }

    private fun onEmiTenureSummary(summary: String?) {
    }

    /**
     * Showing attaches the layout listener and blocks scrolling; hiding removes the listener
     * stored in layoutListener, hides the overlay and drops the scroll touch listener.
     */
    private fun onTransparentView(show: Boolean) {
        if (show) {
            showTransparentView()
        } else {
            ViewUtils.removeViewTreeListener(layoutListener, addCardLayout)
            transparentView?.visibility = View.GONE
            scrollView?.setOnTouchListener(null)
        }
    }

    private fun onEmiInterestText(text: String?) {
        emiInterestText?.text = text
    }

    /**
     * Dismisses only the sheet last stored in bottomSheet.
     */
    private fun dismissBottomSheet(dismiss: Boolean) {
        if (dismiss) {
            bottomSheet?.dismiss()
        }
    }

    /**
     * Creates an empty CardBinInfo on the card option when it has none, so the category is never
     * dropped for lack of one.
     */
    private fun onCardCategory(category: String?) {
        if (category != null) {
            if (paymentViewModel?.cardOption?.cardBinInfo == null) {
                paymentViewModel?.cardOption?.cardBinInfo = CardBinInfo()
            }
            paymentViewModel?.cardOption?.cardBinInfo?.cardCategory = category
        }
    }

    /**
     * Runs on any emitted value: position -1 clears the adapter selection and the placeholder
     * installment text comes back.
     */
    private fun onResetTenureSelection(reset: Boolean) {
        emiTenuresAdapter?.setSelectedPosition(-1)
        selectInstallmentText?.text = requireContext().getText(R.string.payu_select_installment)
    }

    private fun onSaveCardSwitchVisibility(show: Boolean) {
        if (show) {
            saveCardSwitchLayout?.visibility = View.VISIBLE
        } else {
            saveCardSwitchLayout?.visibility = View.GONE
        }
    }

    /**
     * Each emitted BIN, null included, asks the view model for EMI eligibility.
     */
    private fun onCardBin(cardBin: String?) {
        paymentViewModel?.fetchEmiEligibility(cardBin)
    }

    private fun setShowBackButton(status: Boolean) {
        showBackButton = status
    }

    private fun onEmiInterestVisibility(show: Boolean) {
        if (show) {
            emiInterestText?.visibility = View.VISIBLE
        } else {
            emiInterestText?.visibility = View.GONE
        }
    }

    /**
     * Any emitted value, true or false, shows the tenure revisit snackbar.
     */
    private fun showTenureRevisitMessage(show: Boolean) {
        ViewUtils.showSnackBar(
            requireContext().resources.getString(R.string.payu_tenure_revisit_message),
            R.drawable.payu_emi,
            requireActivity()
        )
    }

    /**
     * A null summary hides the layout; any string, even an empty one, shows it. onEmiProcessingFee
     * and onEmiCashBack follow the same rule.
     */
    private fun onEmiSummary(summary: String?) {
        if (summary != null) {
            emiSummaryLayout?.visibility = View.VISIBLE
            emiSummaryTitle?.text = summary
        } else {
            emiSummaryLayout?.visibility = View.GONE
        }
    }

    /**
     * The background color is applied again on every emission, whatever the visibility.
     */
    private fun onNoCostEmiVisibility(show: Boolean) {
        if (show) {
            noCostEmiText?.visibility = View.VISIBLE
        } else {
            noCostEmiText?.visibility = View.GONE
        }
        ViewUtils.updateBackgroundColor(
            requireContext(),
            noCostEmiText,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
    }

    /**
     * Focus also sets the installment and total amount texts to payu_color_0d1b2e; losing focus
     * changes only the stroke.
     */
    private fun onEmiInstallmentFocus(isFocused: Boolean) {
        if (isFocused) {
            ViewUtils.updateStrokeColor(
                requireContext(),
                emiInstallmentLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
            if (context != null) {
                selectInstallmentText?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.payu_color_0d1b2e)
                )
                totalAmountText?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.payu_color_0d1b2e)
                )
            }
        } else {
            ViewUtils.updateStrokeColor(requireContext(), emiInstallmentLayout)
        }
    }

    /**
     * Revalidation is delegated to the view model only for true.
     */
    private fun onCardRevalidation(revalidate: Boolean) {
        if (revalidate) {
            paymentViewModel?.revalidateCard()
        }
    }

    private fun onEmiProcessingFee(fee: String?) {
        if (fee != null) {
            emiProcessingFeeLayout?.visibility = View.VISIBLE
            emiProcessingFeeTitle?.text = fee
        } else {
            emiProcessingFeeLayout?.visibility = View.GONE
        }
    }

    private fun onHideKeyboard(hide: Boolean) {
        if (hide) {
            ViewUtils.hideSoftKeyboard(activity)
        }
    }

    private fun onEmiCashBack(cashBack: String?) {
        if (cashBack != null) {
            emiCashBackText?.text = cashBack
            emiCashBackText?.visibility = View.VISIBLE
        } else {
            emiCashBackText?.visibility = View.GONE
        }
    }

    private fun onConsentVisibility(show: Boolean) {
        if (show) {
            consentText?.visibility = View.VISIBLE
        } else {
            consentText?.visibility = View.GONE
        }
    }

    /**
     * Unlike onCardType, this writes the scheme only into a CardBinInfo that already exists. The
     * issuer image is requested for the card option and set when onImageGenerated is called. A
     * null scheme shows the placeholder at once.
     */
    private fun onCardSchemeChanged(scheme: CardScheme?) {
        if (scheme != null) {
            paymentViewModel?.cardOption?.cardBinInfo?.cardScheme = scheme
            val param = ImageParam(paymentViewModel?.cardOption, true, R.drawable.payu_cards_placeholder)
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                param,
                object : OnFetchImageListener {
                    override fun onImageGenerated(imageDetails: ImageDetails) {
                        ImageViewUtils.setImage(issuerImage, imageDetails)
                    }
                }
            )
        } else {
            issuerImage?.setImageResource(R.drawable.payu_cards_placeholder)
        }
    }

    /**
     * offerText is shared by card errors, bank-down, offer messages and setOfferTextColor, so
     * whichever handler runs last sets its text and color. A null error resets it to payu_offer_s,
     * hidden, in payu_color_36b37e, and the stroke follows the current focus. cardNumberEdit must
     * be bound here.
     */
    private fun onCardNumberError(error: String?) {
        if (error == null) {
            if (cardNumberEdit!!.hasFocus()) {
                ViewUtils.updateStrokeColor(
                    requireActivity(),
                    cardNumberLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                ViewUtils.updateStrokeColor(requireContext(), cardNumberLayout)
            }
            offerText?.text = resources.getString(R.string.payu_offer_s)
            offerText?.visibility = View.GONE
            offerText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.payu_color_36b37e))
        } else {
            ViewUtils.updateStrokeColor(requireContext(), cardNumberLayout, R.color.payu_color_de350b)
            offerText?.text = error
            offerText?.visibility = View.VISIBLE
            offerText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.payu_color_de350b))
        }
    }

    /**
     * Like onCardCategory, creates CardBinInfo on demand before storing the type.
     */
    private fun onCardType(type: CardType?) {
        if (type != null) {
            if (paymentViewModel?.cardOption?.cardBinInfo == null) {
                paymentViewModel?.cardOption?.cardBinInfo = CardBinInfo()
            }
            paymentViewModel?.cardOption?.cardBinInfo?.cardType = type
        }
    }

    /**
     * Fade-in is immediate. Fade-out only starts when the layout is visible and no fade-out is
     * running. HideAnimationListener finishes the hide and clears isNameOnCardAnimating.
     */
    private fun onNameOnCardVisibility(shouldShow: Boolean) {
        if (shouldShow) {
            nameOnCardLayout?.visibility = View.VISIBLE
            val animation = AlphaAnimation(0.0f, 1.0f)
            animation.interpolator = DecelerateInterpolator()
            animation.duration = animationDuration
            nameOnCardLayout?.animation = animation
        } else {
            if (nameOnCardLayout?.visibility == View.VISIBLE && !isNameOnCardAnimating) {
                isNameOnCardAnimating = true
                val animation = AlphaAnimation(1.0f, 0.0f)
                animation.interpolator = AccelerateInterpolator()
                animation.duration = animationDuration
                nameOnCardLayout?.animation = animation
                animation.setAnimationListener(HideAnimationListener(this))
            }
        }
    }

    /**
     * Requests from the view model go back to calculateEmi only while the EMI switch is on.
     */
    private fun onCalculateEmiRequest(request: CalculateEmiRequest) {
        if (emiEnabled) {
            paymentViewModel?.calculateEmi(request)
        }
    }

    /**
     * context is passed as it is and is null once the fragment is detached; hiding the dialog
     * needs no context.
     */
    private fun onProgressLoading(show: Boolean) {
        if (show) {
            ViewUtils.showProgressDialog(context)
        } else {
            ViewUtils.hideProgressDialog()
        }
    }

    /**
     * Uses a text tooltip on expiryTooltipIcon, while the CVV uses an image tooltip.
     */
    private fun onExpiryToolTip(model: ToolTipModel?) {
        if (model != null) {
            ViewUtils.showTextToolTip(requireActivity(), expiryTooltipIcon, null, model)
        }
    }

    /**
     * Restores the default card field background, replacing the bank-down background, and then
     * revalidates the card.
     */
    private fun onResetCardNumberState(reset: Boolean) {
        if (reset) {
            cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            paymentViewModel?.revalidateCard()
        }
    }

    /**
     * An unhandled true event shows the dialog; false, or content that was already handled, hides
     * it.
     */
    private fun onProgressEvent(event: Event<Boolean>) {
        if (event.getContentIfNotHandled() == true) {
            ViewUtils.showProgressDialog(context)
        } else {
            ViewUtils.hideProgressDialog()
        }
    }

    /**
     * Hides the keyboard and clears focus from the CVV field, which must be bound.
     */
    private fun onHideCvvKeyboard(hide: Boolean) {
        if (hide) {
            ViewUtils.hideSoftKeyboard(activity)
            cvvEdit!!.clearFocus()
        }
    }

    /**
     * Stores the flag on the view model even when no message is shown. isCardNumberValid is read
     * with !! only when the bank is down, because && stops at a false isBankDown. The bank-down
     * message replaces whatever offerText held.
     */
    private fun onBankDownStatus(isBankDown: Boolean?) {
        if (isBankDown != null) {
            paymentViewModel?.isBankDown = isBankDown
            val isCardNumberValid = paymentViewModel?.isCardNumberValid
            if (isBankDown && isCardNumberValid!!) {
                cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_red)
                offerText?.text = resources.getString(R.string.payu_bankdown)
                offerText?.visibility = View.VISIBLE
                offerText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.payu_color_de350b))
            }
        }
    }

    private fun onRequestCvvFocus(requestFocus: Boolean) {
        if (requestFocus) {
            cvvEdit!!.requestFocus()
        }
    }

    /**
     * Only caches the value in baseAmount; the next GST change or instant-discount update uses it.
     */
    private fun onAdditionalChargeChanged(additionalCharge: Double?) {
        baseAmount = additionalCharge
    }

    /**
     * Shown only when show is true and either no payment option is selected or the selected offer
     * is validated. The count is of distinct offerKey values, so two map entries with the same key
     * count as one, and the one-offer branch then shows the title and description of the map's
     * first entry. With no keys, the layout is hidden.
     */
    private fun onShowAppliedOffer(show: Boolean) {
        if (show && (!InternalConfig.isPaymentOptionSelected ||
                    InternalConfig.selectedOfferInfo?.isValidated == true)
        ) {
            changeOfferLayout?.visibility = View.VISIBLE
            val offerKeys = HashSet<String>()
            InternalConfig.selectedOfferInfo?.offerMap?.values?.forEach { offerInfo ->
                offerInfo.offerKey?.let { offerKeys.add(it) }
            }
            val offerCount = offerKeys.size
            if (offerCount > 1) {
                offerTitle?.text = requireContext().getString(R.string.payu_offer_applied_text, offerCount.toString())
                offerDiscount?.visibility = View.GONE
            } else if (offerCount == 1) {
                val offerKey = InternalConfig.selectedOfferInfo?.offerMap?.keys?.first()
                offerTitle?.text = offerKey?.let { InternalConfig.selectedOfferInfo?.offerMap?.get(it)?.title }
                offerDiscount?.visibility = View.VISIBLE
                offerDiscount?.text = offerKey?.let { InternalConfig.selectedOfferInfo?.offerMap?.get(it)?.description }
            } else {
                changeOfferLayout?.visibility = View.GONE
            }
            if (InternalConfig.selectedOfferInfo?.isSkuOffer == true) {
                offerDetails?.visibility = View.VISIBLE
            } else {
                offerDetails?.visibility = View.GONE
            }
        } else {
            changeOfferLayout?.visibility = View.GONE
        }
    }

    /**
     * The argument is a color resource id, resolved against the current context.
     */
    private fun setOfferTextColor(color: Int) {
        offerText?.setTextColor(ContextCompat.getColor(requireContext(), color))
    }

    /**
     * Applies or resets the instant discount. For example, an amount of 500 and a discount of 50
     * recalculate from 450 together with the stored additional charge and GST.
     */
    private fun onApplyInstantDiscount(apply: Boolean) {
        if (apply) {
            val discount = InternalConfig.selectedOfferInfo?.totalInstantDiscount
            val updatedAmount = if (discount != null) {
                SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.let { it.toDouble() - discount.toDouble() }
            } else {
                null
            }
            offerViewModel?.calculateTotalPrice(
                updatedAmount = updatedAmount,
                additionalCharge = baseAmount,
                gst = extraCharge,
                isUpdateForInstantDisc = InternalConfig.selectedOfferInfo?.totalInstantDiscount != null
            )
        } else {
            // Without apply, the total is reset; the flag still reports whether an instant
            // discount is selected.
            offerViewModel?.resetTotalPrice(
                isUpdateForInstantDisc = InternalConfig.selectedOfferInfo?.totalInstantDiscount != null
            )
        }
    }

    /**
     * Any non-empty message restores the default card field background and is shown in offerText.
     * After that, even for an empty message, the card field takes focus unless the view model sets
     * skipCardNumberFocus.
     */
    private fun onOfferMessage(message: String?) {
        if (!message.isNullOrEmpty()) {
            cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            offerText?.text = message
            offerText?.visibility = View.VISIBLE
        } else {
            offerText?.visibility = View.GONE
        }
        cardNumberEdit?.let { editText ->
            val viewModel = paymentViewModel
            if (viewModel != null && !viewModel.skipCardNumberFocus) {
                editText.requestFocus()
            }
        }
    }

    private fun onTenureChanged(changed: Boolean) {
    }

    /**
     * Replaces the list with clones, so later changes do not reach the view model's options. Each
     * entry must be an EMIOption or the cast throws ClassCastException, and a null list leaves an
     * empty one.
     */
    private fun onEmiOptions(options: ArrayList<PaymentOption>?) {
        emiOptions = ArrayList()
        options?.forEach { option ->
            emiOptions?.add((option as EMIOption).clone() as EMIOption)
        }
    }

    /**
     * GlobalVault mode hides the regular card field and its layout; the false branch hides only
     * the GlobalVault views and leaves the regular ones as they are.
     */
    private fun onGlobalVault(isGlobalVault: Boolean) {
        if (isGlobalVault) {
            gvCardEdit?.visibility = View.VISIBLE
            last4DigitsText?.visibility = View.VISIBLE
            gvIssuerImage?.visibility = View.VISIBLE
            cardNumberLayout?.visibility = View.GONE
            cardNumberEdit?.visibility = View.GONE
        } else {
            gvCardEdit?.visibility = View.GONE
            last4DigitsText?.visibility = View.GONE
            gvIssuerImage?.visibility = View.GONE
        }
    }

    /**
     * The Pair's second value is not read. A snackbar with the failure reason, or a default text,
     * appears only when an offer is selected; every true event sets the offer state to false.
     */
    private fun onOfferFailure(event: Pair<Event<Boolean>, *>) {
        if (event.first.getContentIfNotHandled() == true) {
            if (InternalConfig.selectedOfferInfo != null) {
                val failureReason = InternalConfig.selectedOfferInfo?.failureReason
                ViewUtils.showSnackBar(
                    failureReason ?: requireContext().getString(R.string.payu_offer_not_applicable_on_this),
                    R.drawable.verification,
                    requireActivity(),
                    R.color.payu_color_FCE9E9
                )
            }
            paymentViewModel?.updateOfferState(false)
        }
    }

    /**
     * Unchecking the switch on each emission fires onCheckedChanged only if it was checked, since
     * CompoundButton calls its listener only on a real change, and that turns EMI off there.
     */
    private fun displaySwitchEmi(shouldDisplay: Boolean) {
        if (shouldDisplay) {
            emiSwitchGroup?.visibility = View.VISIBLE
        } else {
            emiSwitchGroup?.visibility = View.GONE
        }
        emiSwitch?.isChecked = false
    }

    private fun hideTooltipOnEvent(hide: Boolean) {
        if (hide) {
            ViewUtils.hideToolTip()
        }
    }

    /**
     * Any emission shows the error snackbar, as long as the activity is neither destroyed nor
     * finishing.
     */
    private fun onPaymentOptionError(show: Boolean) {
        if (activity?.isDestroyed == false && activity?.isFinishing == false) {
            ViewUtils.showSnackBar(
                getString(R.string.payu_payment_option_error_message),
                R.drawable.payu_emi,
                activity
            )
        }
    }

    /**
     * Showing the tenures also clears any selection, restores the placeholder text and its color,
     * and empties the interest text.
     */
    private fun onEmiTenuresVisibility(isVisible: Boolean) {
        if (isVisible) {
            emiTenuresLayout?.visibility = View.VISIBLE
            emiTenuresAdapter?.setSelectedPosition(-1)
            selectInstallmentText?.text = requireContext().getText(R.string.payu_select_installment)
            selectInstallmentText?.setTextColor(
                ContextCompat.getColor(requireActivity(), R.color.payu_color_8f9dbd)
            )
            emiInterestText?.text = null
        } else {
            emiTenuresLayout?.visibility = View.GONE
        }
    }

    /**
     * Without internet, registers the NetworkManager receiver and shows a snackbar instead of
     * paying. Otherwise it copies the trimmed name on card, prepares and logs the Sodexo or card
     * option depending on the scheme, fills the SI params and then pays.
     */
    fun submitCardPayment() {
        if (ViewUtils.isInternetAvailable(requireContext())) {
            ViewUtils.dismissSnackBar()
            paymentViewModel?.cardOption?.nameOnCard = nameOnCardEdit?.text.toString().trim()
            paymentViewModel?.let { viewModel ->
                if (viewModel.cardScheme.value == CardScheme.SODEXO) {
                    viewModel.prepareSodexoPayment(viewModel.sodexoCardOption)
                    AnalyticsUtils.logSaveCard(viewModel.context, "L3 Sodexo")
                    AnalyticsUtils.logMakePaymentEvent(
                        viewModel.context.applicationContext,
                        viewModel.sodexoCardOption
                    )
                } else {
                    viewModel.prepareCardPayment(viewModel.cardOption)
                    AnalyticsUtils.logSaveCard(viewModel.context, "L3 Cards")
                    AnalyticsUtils.logMakePaymentEvent(viewModel.context.applicationContext, viewModel.cardOption)
                }
                // When SI params exist, ccCategory receives the card type's name and ccCardType
                // the card category.
                viewModel.getSiParams()?.let { params ->
                    params.ccCategory = viewModel.cardOption.cardBinInfo?.cardType?.name
                    params.ccCardType = viewModel.cardOption.cardBinInfo?.cardCategory
                }
                // EMI selection is checked before the Sodexo scheme, matching the order in
                // onSaveCardAndPay.
                if (viewModel.isEmiSelected) {
                    viewModel.emiOption?.let { emiOption ->
                        emiOption.cardNumber = viewModel.cardOption.cardNumber
                        emiOption.cardBinInfo = viewModel.cardOption.cardBinInfo
                        emiOption.cvv = viewModel.cardOption.cvv
                        emiOption.expiryMonth = viewModel.cardOption.expiryMonth
                        emiOption.expiryYear = viewModel.cardOption.expiryYear
                        // The EMI option is not paid directly. updatePaymentState receives a
                        // payment model in CardTenureEligibility state and a toolbar built from
                        // the option's additional charge.
                        val paymentFlowState = PaymentFlowState()
                        paymentFlowState.paymentState = PaymentState.CardTenureEligibility
                        SdkUiInitializer.apiLayer?.updatePaymentState(
                            Utils.getPaymentModel(emiOption, paymentFlowState),
                            ViewUtils.getToolbar(viewModel.context, emiOption.additionalCharge)
                        )
                    }
                } else if (viewModel.cardScheme.value == CardScheme.SODEXO) {
                    viewModel.makePayment(viewModel.sodexoCardOption)
                } else {
                    viewModel.makePayment(viewModel.cardOption)
                }
            }
        } else {
            NetworkManager.registerReceiver(requireContext().applicationContext)
            ViewUtils.showSnackBar(
                resources.getString(R.string.payu_no_internet_connection),
                R.drawable.payu_no_internet,
                activity
            )
        }
    }

    /**
     * Shows the transparent view over the card layout and blocks
     * scrolling while it is visible.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun showTransparentView() {
        layoutListener = ViewUtils.attachViewTreeListener(addCardLayout, transparentView)
        transparentView?.visibility = View.VISIBLE
        // Returning true consumes every touch, which is what blocks scrolling; onTransparentView
        // removes it with a null listener.
        scrollView?.setOnTouchListener { _, _ ->
            true
        }
    }

    /**
     * Called with the inflated view of both the EMI tenure sheet and the save-card nudge sheet.
     * Every lookup is null-safe, so ids missing from one layout are skipped. The close icon, when
     * present, closes the sheet through the view model.
     */
    override fun getInflatedView(view: View, sheet: RoundedCornerBottomSheet) {
        val closeIcon = view.findViewById<ImageView>(R.id.ivCloseIcon)
        closeIcon?.setOnClickListener {
            paymentViewModel?.closeBottomSheet()
        }
        amountText = view.findViewById(R.id.tvAmount)
        // The amount string is parsed to a double and formatted before it fills the
        // payu_pay_amount text.
        amountText?.text = context?.getString(
            R.string.payu_pay_amount,
            Utils.formatAmount(SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull().toString())
        )
        // The adapter is built once and reused. Later sheets pass the current list to it through
        // setList, and each new RecyclerView gets the same adapter.
        if (!emiOptions.isNullOrEmpty()) {
            val emiTenuresList = view.findViewById<RecyclerView>(R.id.rvEmiTenures)
            emiTenuresList?.layoutManager = LinearLayoutManager(context)
            val adapter = emiTenuresAdapter
            if (adapter == null) {
                emiTenuresAdapter = EmiTenuresAdapter(emiOptions, EmiTenureSelectionListener(this))
            } else {
                emiOptions?.let { adapter.setList(it) }
            }
            emiTenuresList?.adapter = emiTenuresAdapter
        }
        configureSaveCardNudge(view)
    }

    /**
     * In Back mode, set from the saved-card nudge icon, the button only closes the sheet.
     * Otherwise the button saves the card and pays, and the link pays without saving.
     */
    fun configureSaveCardNudge(view: View) {
        saveCardNudgePayButton = view.findViewById(R.id.btnSaveCardNudgePayNow)
        continueWithoutSavingText = view.findViewById(R.id.tvContinueWithoutSaving)
        ViewUtils.updateBackgroundColor(
            requireContext(),
            saveCardNudgePayButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(saveCardNudgePayButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        if (showBackButton) {
            saveCardNudgePayButton?.text = resources.getString(R.string.payu_back)
            continueWithoutSavingText?.visibility = View.GONE
            saveCardNudgePayButton?.setOnClickListener {
                paymentViewModel?.closeBottomSheet()
            }
        } else {
            saveCardNudgePayButton?.text = resources.getString(R.string.payu_save_card_and_pay)
            saveCardNudgePayButton?.setOnClickListener {
                onSaveCardAndPay()
            }
            continueWithoutSavingText?.setOnClickListener {
                onContinueWithoutSaving()
            }
        }
    }

    fun addTextWatchers(cardNumberInput: MonitoringEditText?) {
        cardNumberWatcher = CardTextWatcher(
            cardNumberInput,
            cardNumberGroupSize,
            paymentViewModel!!.cardNumberSeparator[0],
            this
        )
        expiryWatcher = CardTextWatcher(expiryEdit, expiryGroupSize, expirySeparator, this)
        cvvWatcher = CardTextWatcher(cvvEdit, 6, '\u0000', this)
        nameOnCardWatcher = CardTextWatcher(nameOnCardEdit, 6, '\u0000', this)
        mobileNumberWatcher = CardTextWatcher(mobileNumberEdit, 6, '\u0000', this)
        bajajCardWatcher = CardTextWatcher(bajajCardNoEdit, 6, '\u0000', this)
        cardNumberEdit?.addTextChangedListener(cardNumberWatcher)
        expiryEdit?.addTextChangedListener(expiryWatcher)
        cvvEdit?.addTextChangedListener(cvvWatcher)
        nameOnCardEdit?.addTextChangedListener(nameOnCardWatcher)
        mobileNumberEdit?.addTextChangedListener(mobileNumberWatcher)
        bajajCardNoEdit?.addTextChangedListener(bajajCardWatcher)
        gvCardEdit?.addTextChangedListener(cardNumberWatcher)
    }

    /**
     * The save-card switch sets shouldSaveCard on the Sodexo and EMI options; the card option gets
     * its flag from the checkbox when Pay is tapped. The EMI switch updates emiEnabled, informs
     * the view model, refilters offers against the EMI option copies, hides the change-offer view
     * and clears the user-selected offer.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView?.id == R.id.switchSaveCard) {
            if (!isChecked) {
                addNewCardText?.text = resources.getString(R.string.payu_enter_card_details)
                ViewUtils.showSnackBar(
                    resources.getString(R.string.payu_this_card_will_not_be_saved),
                    R.drawable.payu_cards_placeholder,
                    activity
                )
            } else {
                addNewCardText?.text = resources.getString(R.string.payu_add_new_card)
                ViewUtils.showSnackBar(
                    resources.getString(R.string.payu_this_card_will_be_saved),
                    R.drawable.payu_cards_placeholder,
                    activity
                )
            }
            paymentViewModel?.sodexoCardOption?.shouldSaveCard = isChecked
            paymentViewModel?.emiOption?.shouldSaveCard = isChecked
        } else if (buttonView?.id == R.id.switchEmiLayout) {
            emiEnabled = isChecked
            paymentViewModel?.onEmiSwitchChanged(isChecked)

            offerViewModel?.let {
                OfferFilterManager.handlePayUsingEMI(isChecked, emiOptions, it)
                it.showChangeOfferView(false)
                InternalConfig.userSelectedOfferInfo = null
            }
        }
    }

    override fun onClick(view: View?) {
        // Every click is dropped unless MultipleClickHandler.isSafeOnClickListener returns true.
        if (MultipleClickHandler.isSafeOnClickListener()) {
            Log.d(TAG, "onClick called")
            when (view?.id) {
                R.id.btnPay -> {
                    ViewUtils.hideSoftKeyboard(requireActivity())
                    // The card option always takes the checkbox state. If the save-card switch and
                    // checkbox are visible and unchecked, the nudge sheet opens and payment waits
                    // for the user's choice there; otherwise payment starts now.
                    paymentViewModel?.cardOption?.shouldSaveCard = saveCardCheckBox!!.isChecked
                    if (saveCardSwitchLayout?.visibility == View.VISIBLE &&
                        saveCardCheckBox?.visibility == View.VISIBLE &&
                        saveCardCheckBox?.isChecked == false
                    ) {
                        paymentViewModel?.showSaveCardNudge()
                        return
                    }
                    submitCardPayment()
                }

                R.id.ivToolTipExpiry -> {
                    paymentViewModel?.showExpiryToolTip()
                }

                R.id.ivToolTipCvv -> {
                    paymentViewModel?.showCvvToolTip()
                }

                // A tap on the overlay hides it and the open tooltip through their LiveData.
                R.id.transparentView -> {
                    paymentViewModel?.apply {
                        transparentViewVisible.value = false
                        hideToolTip.value = true
                    }
                }

                // Clears the user selection before the view model removes the offer and resets the
                // offer state.
                R.id.tvRemoveOfferButton -> {
                    offerViewModel?.showChangeOfferView(false)
                    InternalConfig.userSelectedOfferInfo = null
                    paymentViewModel?.removeOffer()
                    paymentViewModel?.updateOfferState(false)
                }

                R.id.tvOfferDetails -> {
                    offerViewModel?.showOfferDetails(true)
                }

                R.id.iv_camera_image -> {
                    // The scanner opens only when the class com.payu.cardscanner.PayU is available
                    // at runtime; onCreateView hides the camera icon otherwise.
                    if (Utils.isSdkAvailable("com.payu.cardscanner.PayU")) {
                        PayU.openScanner(requireContext(), object : PayUCardListener {})
                    }
                }

                // showBackButton is set before bottomSheetLayout, so the nudge sheet is already in
                // Back mode when configureSaveCardNudge reads the field.
                R.id.ivSavedCardNudge -> {
                    paymentViewModel?.apply {
                        hideKeyboard.value = true
                        showBackButton.value = true
                        bottomSheetLayout.value = R.layout.save_card_nudge_bottomsheet
                    }
                }

                R.id.rlEmiInstallment -> {
                    // The layout is made focusable in touch mode just long enough to take focus
                    // from the text fields, then turned back off.
                    emiInstallmentLayout?.isFocusableInTouchMode = true
                    emiInstallmentLayout?.requestFocus()
                    emiInstallmentLayout?.isFocusableInTouchMode = false
                    // Setting the LiveData shows the tenure sheet through showBottomSheet before
                    // the tenures are fetched.
                    paymentViewModel?.bottomSheetLayout?.value = R.layout.layout_emi_tenure
                    paymentViewModel?.fetchEmiTenures()
                }
            }
        }
    }

    /**
     * Reads initiated_from only when it is present, so "Cards" stays otherwise, and reads the
     * paymentOption Parcelable, which may be null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            if (bundle.get("initiated_from") != null) {
                initiatedFrom = bundle.getString("initiated_from").toString()
            }
            paymentOption = bundle.getParcelable("paymentOption")
        }
    }

    /**
     * Binds views and listeners, then keeps the order the rest depends on: OfferViewModel, then
     * PaymentViewModel and its mode setup, then the text watchers, and last observeViewModels.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.add_card_layout, container, false)
        consentText = view.findViewById(R.id.tv_consent_text)
        cardNumberEdit = view.findViewById(R.id.et_add_card)
        bajajCardNoEdit = view.findViewById(R.id.et_bajaj_card_no)
        cardNumberLayout = view.findViewById(R.id.rlCardNumber)
        cvvLayout = view.findViewById(R.id.rlCvv)
        expiryEdit = view.findViewById(R.id.etExpiry)
        nameOnCardEdit = view.findViewById(R.id.etNameOnCard)
        expiryLayout = view.findViewById(R.id.rlExpiry)
        saveCardCheckBox = view.findViewById(R.id.switchSaveCard)
        emiSwitch = view.findViewById(R.id.switchEmiLayout)
        cvvEdit = view.findViewById(R.id.etCvv)
        cvvTooltipIcon = view.findViewById(R.id.ivToolTipCvv)
        issuerImage = view.findViewById(R.id.iv_issuer_image)
        cameraImage = view.findViewById(R.id.iv_camera_image)
        cameraImage?.setOnClickListener(this)
        expiryTooltipIcon = view.findViewById(R.id.ivToolTipExpiry)
        expiryErrorText = view.findViewById(R.id.tvErrorExpiry)
        cvvErrorText = view.findViewById(R.id.tvErrorCvv)
        offerText = view.findViewById(R.id.tvOfferText)
        addNewCardText = view.findViewById(R.id.tvAddNewCard)
        payButton = view.findViewById(R.id.btnPay)
        transparentView = view.findViewById(R.id.transparentView)
        addCardLayout = view.findViewById(R.id.llAddCard)
        scrollView = view.findViewById(R.id.scrollViewAddCard)
        emiInstallmentLayout = view.findViewById(R.id.rlEmiInstallment)

        emiTenuresLayout = view.findViewById(R.id.rlEmiTenuresLayout)
        cardNumberLabel = view.findViewById(R.id.tvCardNumberLabel)
        mobileNumberEdit = view.findViewById(R.id.etMobileNumber)
        mobileNumberEdit?.setText(SdkUiInitializer.apiLayer?.payUPaymentParams?.phone)
        nameOnCardLayout = view.findViewById(R.id.llNameOnCard)

        siSummaryTitle = view.findViewById(R.id.tv_si_summary_title)
        siSummaryLayout = view.findViewById(R.id.siSummary)

        offerTitle = view.findViewById(R.id.tvOfferTitle)
        offerDetails = view.findViewById(R.id.tvOfferDetails)
        offerDiscount = view.findViewById(R.id.tvOfferDisc)
        removeOfferButton = view.findViewById(R.id.tvRemoveOfferButton)
        changeOfferLayout = view.findViewById(R.id.changeOfferOption)
        totalAmountText = view.findViewById(R.id.tvTotalAmountDisplay)
        saveCardSwitchLayout = view.findViewById(R.id.rlSwitchSaveCard)
        selectInstallmentText = view.findViewById(R.id.tvSelectInstallment)
        emiInterestText = view.findViewById(R.id.tvEmiInterest)
        noCostEmiText = view.findViewById(R.id.tvNoCostEmi)

        emiSummaryLayout = view.findViewById(R.id.emiSummary)
        emiProcessingFeeLayout = view.findViewById(R.id.emiSummaryProcessingFee)
        emiSummaryTitle = emiSummaryLayout?.findViewById(R.id.tv_emi_summary_title)
        emiProcessingFeeTitle = emiProcessingFeeLayout?.findViewById(R.id.tv_emi_summary_title)

        emiCashBackText = view.findViewById(R.id.tvEmiCashBackText)

        removeOfferButton?.setOnClickListener(this)
        transparentView?.setOnClickListener(this)
        payButton?.setOnClickListener(this)
        expiryTooltipIcon?.setOnClickListener(this)
        cvvTooltipIcon?.setOnClickListener(this)
        cardNumberEdit?.onFocusChangeListener = this
        mobileNumberEdit?.onFocusChangeListener = this
        bajajCardNoEdit?.onFocusChangeListener = this
        cardNumberEdit?.setOnMonitorListener(this)
        expiryEdit?.onFocusChangeListener = this
        cvvEdit?.onFocusChangeListener = this
        nameOnCardEdit?.onFocusChangeListener = this
        saveCardCheckBox?.setOnCheckedChangeListener(this)
        emiSwitch?.setOnCheckedChangeListener(this)
        emiInstallmentLayout?.setOnClickListener(this)
        nameOnCardView = view.findViewById(R.id.rlNameOnCard)
        ViewUtils.updateBackgroundColor(
            requireContext(),
            payButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(payButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)

        gvCardEdit = view.findViewById(R.id.etAddCardGv)
        last4DigitsText = view.findViewById(R.id.last4digitCards)
        // Only a saved card option longer than 4 characters fills last4DigitsText; for example,
        // length 16 gives substring(12, 16), and exactly 4 characters leaves it empty.
        val cardNumberLength = (paymentOption as? SavedCardOption)?.cardNumber?.length ?: 0

        if (cardNumberLength > 4) {
            last4DigitsText?.text = (paymentOption as? SavedCardOption)?.cardNumber
                ?.substring(cardNumberLength - 4, cardNumberLength)
        }

        gvIssuerImage = view.findViewById(R.id.iv_issuer_image_gv)

        gvCardEdit?.onFocusChangeListener = this
        gvCardEdit?.setOnMonitorListener(this)
        emiSwitchGroup = view.findViewById(R.id.rlSwitchEmi)

        savedCardNudgeIcon = view.findViewById(R.id.ivSavedCardNudge)
        savedCardNudgeIcon?.setOnClickListener(this)

        // Hides the camera icon when the card scanner class is not available.
        if (!Utils.isSdkAvailable("com.payu.cardscanner.PayU")) {
            cameraImage?.visibility = View.GONE
        }

        paymentOption?.let {
            val param = ImageParam(it, true, R.drawable.payu_cards_placeholder)
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(param, ImageLoadListener(this))
        }

        if (initiatedFrom == "GlobalVault") {
            last4DigitsText?.visibility = View.VISIBLE
        }
        offerDetails?.setOnClickListener(this)

        // Throws when the fragment has no activity.
        offerViewModel = activity?.let {
            ViewModelProvider(it).get(OfferViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        val params = HashMap<String, String>()
        // On first creation paymentViewModel is still null at this point, so these calls only
        // focus and open the keyboard. The gvCardEdit call comes last and keeps focus whenever
        // that field can take it.
        requestFocusAndShowKeyboard(cardNumberEdit)
        requestFocusAndShowKeyboard(gvCardEdit)
        // Fragment-scoped, so the same instance is returned when the view is recreated while the
        // fragment lives.
        paymentViewModel = ViewModelProvider(
            this,
            PaymentViewModelFactory(requireActivity().application, params)
        ).get(PaymentViewModel::class.java)
        paymentViewModel?.let { viewModel ->
            viewModel.initiatedFrom = initiatedFrom
            // Sodexo shows the name field and a Sodexo note. GlobalVault switches to the
            // GlobalVault field and takes the saved card token. Every other value uses plain card
            // mode with a card note.
            if (viewModel.initiatedFrom.isNotEmpty() && viewModel.initiatedFrom == "Sodexo") {
                viewModel.showNameOnCard.value = true
                viewModel.customNote.value = Utils.getCustomeNoteDetails(
                    PaymentType.SODEXO,
                    SdkUiInitializer.apiLayer?.config?.customNoteDetails
                )
            } else if (viewModel.initiatedFrom.isNotEmpty() && viewModel.initiatedFrom == "GlobalVault") {
                viewModel.isGlobalVault.value = true
                viewModel.cardOption.cardToken = (paymentOption as? SavedCardOption)?.cardToken
                viewModel.customNote.value = Utils.getCustomeNoteDetails(
                    PaymentType.CARD,
                    SdkUiInitializer.apiLayer?.config?.customNoteDetails
                )
            } else {
                viewModel.isGlobalVault.value = false
                viewModel.customNote.value = Utils.getCustomeNoteDetails(
                    PaymentType.CARD,
                    SdkUiInitializer.apiLayer?.config?.customNoteDetails
                )
            }
        }
        // Starting flags: the card option is not saved until Pay reads the checkbox, while the
        // Sodexo option starts as saved.
        paymentViewModel?.cardOption?.shouldSaveCard = false
        paymentViewModel?.sodexoCardOption?.shouldSaveCard = true

        // The screen name is "L4 " plus initiatedFrom for EMI and "L3 " plus initiatedFrom
        // otherwise, for example "L3 Sodexo".
        if (initiatedFrom == PaymentType.EMI.name) {
            offerViewModel?.setScreenName("L4 $initiatedFrom")
        } else {
            offerViewModel?.setScreenName("L3 $initiatedFrom")
        }
        // GlobalVault builds the card number watcher on gvCardEdit; every other mode builds it on
        // cardNumberEdit.
        if (initiatedFrom == "GlobalVault") {
            addTextWatchers(gvCardEdit)
        } else {
            addTextWatchers(cardNumberEdit)
        }

        observeViewModels()

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the overlay's layout listener if one is still stored.
        ViewUtils.removeViewTreeListener(layoutListener, addCardLayout)
    }

    /**
     * Only four field ids are handled, and other fields registered with this listener fall
     * through. Focus changes on the card number also show a warning and register the network
     * receiver when there is no internet.
     */
    override fun onFocusChange(view: View?, isFocused: Boolean) {
        when (view?.id) {
            R.id.et_add_card -> {
                if (!ViewUtils.isInternetAvailable(requireContext())) {
                    NetworkManager.registerReceiver(requireContext().applicationContext)
                    ViewUtils.showSnackBar(
                        resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        activity
                    )
                }
                paymentViewModel?.onCardNumberFocusChanged(isFocused)
            }
            R.id.etExpiry -> {
                paymentViewModel?.onExpiryFocusChanged(isFocused)
            }
            R.id.etCvv -> {
                paymentViewModel?.onCvvFocusChanged(isFocused)
            }
            R.id.etNameOnCard -> {
                paymentViewModel?.nameOnCardFocused?.value = isFocused
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard whenever the fragment pauses.
        ViewUtils.hideSoftKeyboard(activity)
    }

    override fun onTextPaste() {
        // Set the cursor position to the end of the text after paste
        cardNumberEdit?.let {
            it.setSelection(it.text!!.length)
        }
    }

    /**
     * Focuses the view and reports card number focus to the view model whatever view is passed,
     * then shows the keyboard when the view exists.
     */
    fun requestFocusAndShowKeyboard(view: View?) {
        view?.requestFocus()
        paymentViewModel?.onCardNumberFocusChanged(true)
        if (view != null) {
            ViewUtils.showSoftKeyboard(view)
        }
    }

    /**
     * Dispatches watcher input by view id. The name on card is validated here and the pay button
     * state is recomputed. For the GlobalVault field, the typed digits get last4DigitsText
     * appended; for example, "123456789012" and "3456" give "1234567890123456".
     */
    override fun onInputChanged(inputText: String, viewId: Int) {
        when (viewId) {
            R.id.et_add_card -> {
                paymentViewModel?.onCardNumberChanged(inputText)
            }

            R.id.etExpiry -> {
                paymentViewModel?.onExpiryChanged(inputText)
            }

            R.id.etCvv -> {
                paymentViewModel?.onCvvChanged(inputText)
            }

            R.id.etNameOnCard -> {
                paymentViewModel?.let {
                    it.isNameOnCardValid = Utils.isValidNameOnCard(inputText)
                    it.updatePayButtonState()
                }
            }

            R.id.etMobileNumber -> {
                paymentViewModel?.onMobileNumberChanged(inputText)
            }

            R.id.etAddCardGv -> {
                paymentViewModel?.onCardNumberChanged("$inputText${last4DigitsText?.text}")
            }
        }
    }

    companion object
}
