/*
 * Drives a wallet payment screen where the user enters a phone number, verifies it, picks bank
 * offers and pays. onCreate reads the PaymentModel from the arguments. onCreateView binds the
 * views, gets an activity-scoped OfferViewModel and a fragment-scoped PaymentInputViewModel, and
 * then calls observeViewModels. From then on the view models push state through LiveData into
 * small setter helpers, while clicks, focus changes and typed text flow back to them. The
 * phone-number hint picker runs through the Credentials client: requestPhoneHint launches it,
 * onActivityResult receives the result, and the view model's hintPending flag links the two so
 * only one picker is open at a time.
 */
package com.payu.ui.view.fragments

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsOptions
import com.google.android.gms.auth.api.credentials.HintRequest
import com.payu.base.models.PaymentModel
import com.payu.base.models.InternalConfig
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.HorizontalAdapter
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.customViews.LoadingDialog
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.OfferViewModel
import com.payu.ui.viewmodel.PaymentInputViewModel
import com.payu.ui.viewmodel.PaymentViewModelFactory

class WalletFragment : Fragment(), View.OnClickListener, View.OnFocusChangeListener {
    var offersRecyclerView: RecyclerView? = null
    var walletNameView: TextView? = null
    private var phoneNumberLabel: TextView? = null
    private var verifyNumberView: TextView? = null
    private var verifiedTextView: TextView? = null
    var offerAppliedView: TextView? = null
    private var gpayMessageLayout: RelativeLayout? = null
    private var footerWalletNameView: TextView? = null
    private var payButton: Button? = null
    private var walletFooterLayout: LinearLayout? = null
    private var walletImageView: ImageView? = null
    private var saveCardSwitchLayout: RelativeLayout? = null
    private var verifyProgressBar: ProgressBar? = null
    private var verifiedImageView: ImageView? = null
    @JvmField
    var phoneNumberRow: View? = null
    @JvmField
    var phoneEditText: EditText? = null
    private var siSummaryTitleView: TextView? = null
    private var siSummaryTitleLayout: ConstraintLayout? = null
    private var offerTitleView: TextView? = null
    private var offerDetailsView: TextView? = null
    private var removeOfferButton: TextView? = null
    private var offerDiscView: TextView? = null
    private var changeOfferLayout: ConstraintLayout? = null
    private var consentTextView: TextView? = null

    /**
     * Filled from the "paymentModel" argument in onCreate and stays null when no arguments are
     * set; it feeds the charge updates, the screen name and the view model factory map.
     */
    private var paymentModel: PaymentModel? = null
    /**
     * Stays null when the activity is finishing or destroyed at view creation; the ?. calls on it
     * are then skipped.
     */
    @JvmField
    var walletViewModel: PaymentInputViewModel? = null
    private var offerViewModel: OfferViewModel? = null
    /**
     * Time of the last accepted pay click, from SystemClock.elapsedRealtime; the btnPay branch of
     * onClick uses it for a one-second debounce.
     */
    private var lastClickTime: Long = 0
    /**
     * Request code for the hint picker; onActivityResult handles only results carrying this code.
     */
    private val HINT_REQUEST_CODE = 1000
    private var saveCardCheckBox: CheckBox? = null
    @JvmField
    var phoneNumber: String = ""
    /**
     * Replaced by the view model's list in onCreateView; updateOffersList reads
     * walletViewModel.bankCodes directly instead of this field.
     */
    var bankCodes = ArrayList<String>()

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Only the "paymentModel" key is read; any other arguments are ignored.
            paymentModel = it.getParcelable("paymentModel")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        val view = inflater.inflate(R.layout.fragment_wallet, container, false)

        walletNameView = view.findViewById(R.id.tvWalletName)
        phoneNumberLabel = view.findViewById(R.id.tvPhoneNumberLabel)
        verifyNumberView = view.findViewById(R.id.tvVerifyNumber)
        verifiedTextView = view.findViewById(R.id.tvVerifiedText)
        offerAppliedView = view.findViewById(R.id.tvOfferAppliedView)
        footerWalletNameView = view.findViewById(R.id.tvFooterWalletName)
        payButton = view.findViewById(R.id.btnPay)
        walletFooterLayout = view.findViewById(R.id.llWalletFooter)
        walletImageView = view.findViewById(R.id.ivWallet)
        verifyProgressBar = view.findViewById(R.id.pbVerify)
        verifiedImageView = view.findViewById(R.id.ivVerified)
        phoneNumberRow = view.findViewById(R.id.rlPhoneNumber)
        phoneEditText = view.findViewById(R.id.etPhone)
        siSummaryTitleView = view.findViewById(R.id.tv_si_summary_title)
        siSummaryTitleLayout = view.findViewById(R.id.tv_si_summary_title_layout)
        offerTitleView = view.findViewById(R.id.tvOfferTitle)
        offerDetailsView = view.findViewById(R.id.tvOfferDetails)
        removeOfferButton = view.findViewById(R.id.tvRemoveOfferButton)
        changeOfferLayout = view.findViewById(R.id.changeOfferOption)
        offerDiscView = view.findViewById(R.id.tvOfferDisc)
        saveCardSwitchLayout = view.findViewById(R.id.rlSwitchSaveCard)
        saveCardCheckBox = view.findViewById(R.id.switchSaveCard)

        // The fragment is the single click listener for these views, and onClick dispatches on the
        // view id.
        removeOfferButton?.setOnClickListener(this)
        offerDetailsView?.setOnClickListener(this)

        phoneEditText?.onFocusChangeListener = this
        verifyNumberView?.setOnClickListener(this)
        payButton?.setOnClickListener(this)


        gpayMessageLayout = view.findViewById(R.id.rlGpayMessage)
        // The pay button is themed with the configured primary color, and a default color resource
        // is passed along with it.
        ViewUtils.updateBackgroundColor(
            requireContext(), payButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(
            payButton,
            SdkUiInitializer.apiLayer?.config?.baseTextColor
        )

        // Typed phone text goes through PaymentTextWatcher, which receives this fragment.
        phoneEditText?.addTextChangedListener(PaymentTextWatcher(this))
        consentTextView = view.findViewById(R.id.tv_consent_text)



        val activity = activity
        // Scoping to the activity returns the same OfferViewModel to every fragment of that
        // activity. With no activity attached an Exception is thrown, so view creation fails.
        offerViewModel = activity?.let {
            ViewModelProvider(activity).get(OfferViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        // When the selected offer carries a discounted total, charges are computed with the offer
        // applied. Otherwise, for example when selectedOfferInfo is null, only the additional
        // charge and GST are passed.
        if (InternalConfig.selectedOfferInfo?.totalDiscountedAmount != null) {
            offerViewModel?.updateCharges(
                InternalConfig.selectedOfferInfo?.totalDiscountedAmount,
                paymentModel?.paymentOption?.additionalCharge,
                paymentModel?.paymentOption?.gst,
                isOfferApplied = true
            )
        } else {
            offerViewModel?.updateCharges(
                additionalCharge = paymentModel?.paymentOption?.additionalCharge,
                gst = paymentModel?.paymentOption?.gst
            )
        }

        // The factory receives the payment model under the same "paymentModel" key that onCreate
        // reads.
        val map = HashMap<String, PaymentModel?>()
        map["paymentModel"] = paymentModel
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            // The provider is scoped to this fragment, so the input view model lives as long as
            // the fragment rather than the activity.
            walletViewModel =
                ViewModelProvider(
                    this,
                    PaymentViewModelFactory(activity.application, map)
                ).get(
                    PaymentInputViewModel::class.java
                )
        }

        // The template prints null as text, so a missing payment type gives the screen name "L3
        // null".
        offerViewModel?.setScreenName("L3 ${paymentModel?.paymentOption?.paymentType}")

        phoneEditText?.requestFocus()
        // The view model is told about the focus directly, so its focus state does not depend on
        // whether requestFocus triggers onFocusChange.
        walletViewModel?.setPhoneFocus(true)

        // Called only after both view models are assigned, because the observers registered there
        // read both of them.
        observeViewModels()

        walletViewModel?.let {
            bankCodes = it.bankCodes
            offersRecyclerView = view.findViewById(R.id.list)

            offersRecyclerView?.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // Each tapped bank code is handed to selectBankCode on the view model.
            offersRecyclerView?.adapter = HorizontalAdapter(bankCodes) { bankCode: String ->
                it.selectBankCode(
                    bankCode
                )
            }
            // The list starts hidden; updateOffersList shows it later.
            offersRecyclerView?.visibility = View.GONE
        }

        return view
    }

    private fun observeViewModels() {
        // Wallet state observers use the fragment as lifecycle owner, while the offer and event
        // observers further down use viewLifecycleOwner.
        walletViewModel?.phoneInputText?.observe(this) { s ->
            phoneEditText?.setText(s)
        }
        walletViewModel?.walletNameText?.observe(this) { s ->
            walletNameView?.text = s
        }
        walletViewModel?.footerWalletNameText?.observe(this) { s ->
            footerWalletNameView?.text = s
        }
        walletViewModel?.phoneLabelText?.observe(this) { s ->
            phoneNumberLabel?.text = s
        }
        walletViewModel?.footerVisible?.observe(this) { visible ->
            walletFooterLayout?.visibility = if (visible) View.VISIBLE else View.GONE
        }
        walletViewModel?.walletImage?.observe(this) { imageDetails ->
            ImageViewUtils.setImage(walletImageView, imageDetails)
        }
        walletViewModel?.phoneInputType?.observe(this) { inputType ->
            phoneEditText?.inputType = inputType
        }
        // Selecting a payment option sets the global flag and replays the current phone text, so
        // that text is processed again under the new selection.
        walletViewModel?.paymentOptionSelected?.observe(this) { selected ->
            if (selected) {
                InternalConfig.isPaymentOptionSelected = true
                walletViewModel?.onPhoneTextChanged(phoneEditText?.text.toString())
            }
        }
        walletViewModel?.payButtonEnabled?.observe(this) { enabled ->
            setPayButtonEnabled(enabled)
        }
        walletViewModel?.verifyEnabled?.observe(this) { enabled ->
            setVerifyEnabled(enabled)
        }
        walletViewModel?.progressVisible?.observe(this) {
            setProgressVisibility(it)
        }
        walletViewModel?.verifiedImageVisible?.observe(this) {
            setVerifiedImageVisibility(it)
        }
        walletViewModel?.verifyNumberVisible?.observe(this) {
            setVerifyNumberVisibility(it)
        }
        // A String value only chooses the themed branch, and its content is never read. Any other
        // value is cast to Int and passed as the stroke color.
        walletViewModel?.strokeColor?.observe(this) {
            if (it is String) {
                ViewUtils.updateStrokeColor(
                    requireActivity(), phoneNumberRow,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                ViewUtils.updateStrokeColor(requireContext(), phoneNumberRow, it as Int)
            }
        }
        // Only true triggers the picker, and requestPhoneHint also refuses to start while one is
        // already pending.
        walletViewModel?.hintRequested?.observe(this) {
            if (it) requestPhoneHint()
        }
        walletViewModel?.verifiedText?.observe(this) {
            setVerifiedText(it)
        }
        walletViewModel?.verifiedTextColor?.observe(this) {
            setVerifiedTextColor(it)
        }
        walletViewModel?.toggleKeyboard?.observe(this) {
            toggleKeyboard(it)
        }
        walletViewModel?.verifiedTextVisible?.observe(this) {
            setVerifiedTextVisibility(it)
        }
        walletViewModel?.gpayMessageVisible?.observe(this) {
            setGpayMessageVisibility(it)
        }
        walletViewModel?.phoneInputTextAndSelect?.observe(this) {
            it.let { text -> setPhoneInputTextAndSelect(text) }
        }
        walletViewModel?.phoneMaxLength?.observe(this) {
            // Assigning a new array replaces any earlier filters, so only the latest maximum
            // length applies.
            phoneEditText?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(it))
        }
        walletViewModel?.consentTextVisible?.observe(this){
            setConsentTextVisibility(it)
        }

        walletViewModel?.consentText?.observe(this){
            setConsentText(it)
        }

        walletViewModel?.consentTextColor?.observe(this){
            setConsentTextColor(it)
        }

        walletViewModel?.siSummaryTitle?.observe(this){
            setSiSummaryTitle(it)
        }

        walletViewModel?.shakeVerifiedText?.observe(this){
            shakeVerifiedText(it)
        }

        walletViewModel?.updateOffers?.observe(this){
            updateOffersList(it)
        }

        walletViewModel?.phoneCursorPosition?.observe(this) {
            setPhoneCursorPosition(it)
        }

        offerViewModel?.offerDisplayVisible?.observe(viewLifecycleOwner) {
            updateOfferDisplay(it)
        }

        offerViewModel?.offerAppliedVisible?.observe(viewLifecycleOwner) {
            updateOfferAppliedView(it)
        }

        walletViewModel?.paymentOptionError?.observe(viewLifecycleOwner){
            showPaymentOptionError(it)
        }

        // Event wrappers hand out their content once; showChangeOfferDialog passes false when the
        // event was already handled.
        walletViewModel?.showChangeOfferEvent?.observe(viewLifecycleOwner) { event ->
            // Handle showing the change offer layout
            showChangeOfferDialog(event)
        }

        walletViewModel?.quickPayInfoEvent?.observe(viewLifecycleOwner) {
            showQuickPayInfo(it)
        }

        walletViewModel?.offerFailureEvent?.observe(viewLifecycleOwner) {
            showOfferFailure(it)
        }

        // The save-card switch is shown and pre-checked only when both quick-pay flags are on and
        // Utils.isSiTxn is false. In every other case it is hidden and unchecked. The pay click
        // reads this checked state.
        if (InternalConfig.isQuickPayEnabled && InternalConfig.isQuickPayBottomSheetEnabled) {
            if (!Utils.isSiTxn()) {
                saveCardSwitchLayout!!.setVisibility(View.VISIBLE)
                saveCardCheckBox!!.isChecked = true
            } else {
                saveCardSwitchLayout!!.setVisibility(View.GONE)
                saveCardCheckBox!!.isChecked = false
            }
        } else {
            saveCardSwitchLayout!!.setVisibility(View.GONE)
            saveCardCheckBox!!.isChecked = false
        }
    }

    private fun showPaymentOptionError(show: Boolean){
        // The snackbar appears only while an activity is attached and is neither destroyed nor
        // finishing.
        if(activity != null && !requireActivity().isDestroyed && !requireActivity().isFinishing)
            ViewUtils.showSnackBar(getString(R.string.payu_payment_option_error_message), R.drawable.payu_emi, activity)
    }

    /**
     * Enabled uses the themed primary color, and disabled uses a fixed grey resource color.
     */
    private fun setVerifyEnabled(enabled: Boolean) {
        if (enabled) {
            verifyNumberView?.isEnabled = true
            ViewUtils.updateTextColor(
                requireContext(),
                verifyNumberView,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        } else {
            verifyNumberView?.isEnabled = false
            verifyNumberView?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.payu_color_8f9dbd
                )
            )
        }
    }

    private fun setPayButtonEnabled(enabled: Boolean) {
        if (enabled) {
            ViewUtils.enableView(payButton)
        } else {
            // Disabling the button also hides the offer-applied label. Enabling does not bring it
            // back; only updateOfferAppliedView does that.
            ViewUtils.disableView(payButton)
            offerAppliedView?.visibility = View.GONE
        }
    }

    private fun setProgressVisibility(show: Boolean) {
        if (show) {
            verifyProgressBar?.visibility = View.VISIBLE
            val primaryColor = SdkUiInitializer.apiLayer?.config?.primaryColor
            // The progress bar is tinted only when a non-empty primary color is configured;
            // otherwise it keeps its default look.
            if (!primaryColor.isNullOrEmpty()) {
                ViewUtils.changeProgressBarColor(verifyProgressBar, primaryColor)
            }
        } else {
            verifyProgressBar?.visibility = View.GONE
        }
    }

    private fun setVerifiedImageVisibility(show: Boolean) {
        if (show) {
            verifiedImageView?.visibility = View.VISIBLE
        } else {
            verifiedImageView?.visibility = View.GONE
        }
    }

    private fun setVerifyNumberVisibility(show: Boolean) {
        if (show) {
            verifyNumberView?.visibility = View.VISIBLE
        } else {
            verifyNumberView?.visibility = View.GONE
        }
    }

    private fun setVerifiedText(text: String?) {
        verifiedTextView?.text = text
    }

    private fun setVerifiedTextColor(color: Int) {
        verifiedTextView?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                color
            )
        )
    }

    private fun setVerifiedTextVisibility(show: Boolean) {
        if (show) {
            verifiedTextView?.visibility = View.VISIBLE
        } else {
            verifiedTextView?.visibility = View.GONE
        }
    }

    private fun setGpayMessageVisibility(visible: Boolean) {
        gpayMessageLayout?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setPhoneInputTextAndSelect(text: String) {
        phoneEditText?.setText(text)
        // Moves the cursor to the end of the text, so a five-character number puts the selection
        // at 5.
        phoneEditText?.setSelection(text.length)
    }

    private fun setConsentText(s: String?){
        // Null or empty text hides the view. consentTextVisible also sets this visibility, so
        // whichever emission comes last decides.
        if(s.isNullOrEmpty()){
            consentTextView?.visibility = View.GONE
        } else {
            consentTextView?.visibility = View.VISIBLE
            consentTextView?.text = s
        }

    }

    private fun setConsentTextColor(color: Int){
        consentTextView?.setTextColor(ContextCompat.getColor(requireContext(), color))
    }

    private fun setConsentTextVisibility(visible: Boolean){
        consentTextView?.visibility = if(visible) View.VISIBLE else View.GONE
    }

    private fun setSiSummaryTitle(title: String?) {
        // A null or empty title leaves the layout as it was; this method never hides it.
        if(!title.isNullOrEmpty()) {
            siSummaryTitleLayout?.visibility = View.VISIBLE
            siSummaryTitleView?.text = title
        }
    }

    private fun shakeVerifiedText(shake: Boolean){
        if(shake) {
            ViewUtils.shakeAnimationInView(verifiedTextView)
        }
    }

    private fun setPhoneCursorPosition(position: Int) {
        // Negative positions, such as -1, are ignored, so no selection change is made.
        if (position >= 0) {
            phoneEditText?.setSelection(position)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvVerifyNumber -> {
                // Focus moves to the row, so if the row takes it, the phone field loses focus and
                // onFocusChange reports false to the view model.
                phoneNumberRow?.requestFocus()
                if (ViewUtils.isInternetAvailable(context)) {
                    ViewUtils.dismissSnackBar()
                    walletViewModel?.verifyPhoneNumber(phoneEditText?.text.toString())
                } else {
                    showNoInternetSnackBar()
                }
            }

            R.id.btnPay -> {
                // Clicks within 1000 ms of the last accepted click are dropped. For example, after
                // an accepted click at 5000, a click at 5800 is ignored and one at 6000 goes
                // through. The timer is updated before the internet check, so an offline click
                // also starts the window.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                if (ViewUtils.isInternetAvailable(context)) {
                    ViewUtils.dismissSnackBar()

                    val paymentOption = walletViewModel?.selectedPaymentOption
                    val activity = activity

                    // Analytics is logged only with a selected option and a running activity, but
                    // submitVpa runs either way.
                    if (paymentOption != null && activity != null && !activity.isFinishing) {
                        AnalyticsUtils.logMakePaymentEvent(
                            activity.applicationContext,
                            paymentOption,
                            "L3 " + paymentOption.paymentType,
                            "New VPA"
                        )
                    }
                    // Sends the typed text together with the save-card checkbox state; the
                    // checkbox must be bound by then.
                    walletViewModel?.submitVpa(
                        phoneEditText?.text.toString(), getSaveCardCheckBox()!!.isChecked
                    )

                } else {
                    showNoInternetSnackBar()
                }
            }

            R.id.tvRemoveOfferButton -> {
                // After the offer is removed, charges are recomputed without any discount, the
                // same way as the no-offer branch in onCreateView.
                if (MultipleClickHandler.isSafeOnClickListener()) {
                    offerViewModel?.onOfferRemoved()
                    offerViewModel?.updateCharges(additionalCharge = paymentModel?.paymentOption?.additionalCharge,
                        gst = paymentModel?.paymentOption?.gst)
                }
            }

            R.id.tvOfferDetails -> {
                offerViewModel?.showOfferDetails(true)
            }
        }
    }

    override fun onFocusChange(view: View?, focused: Boolean) {
        // Only focus changes of the phone field reach the view model.
        if (view?.id == R.id.etPhone) {
            walletViewModel?.setPhoneFocus(focused)
        }
    }

    private fun updateOffersList(show: Boolean) {
        if (show) {
            // A fresh adapter is built from the view model's current bankCodes each time the list
            // is shown, so it reflects the latest codes. This branch requires walletViewModel to
            // be non-null.
            offersRecyclerView?.adapter = HorizontalAdapter(walletViewModel!!.bankCodes) { bankCode: String ->
                walletViewModel?.selectBankCode(bankCode)
            }
            offersRecyclerView?.setVisibility(View.VISIBLE)
        } else
            offersRecyclerView?.setVisibility(View.GONE)
    }

    private fun updateOfferDisplay(show: Boolean) {
        if (show) {
            changeOfferLayout?.visibility = View.VISIBLE

            val uniqueOfferKeys = HashSet<String>()
            // Distinct offer keys are counted across the map's values, and null keys are skipped.
            // Entries keyed A, A give 1; A, B, null give 2; an empty map gives 0.
            InternalConfig.selectedOfferInfo?.offerMap?.values?.forEach { payuOfferInfo ->
                payuOfferInfo.offerKey?.let { key ->
                    uniqueOfferKeys.add(key)
                }
            }

            val numberOfDistinctOffers = uniqueOfferKeys.size

            // With several distinct offers the title shows their count and the description is
            // hidden. With exactly one, the first map entry's title and description are shown.
            // With none, the whole layout is hidden.
            if (numberOfDistinctOffers > 1) {
                offerTitleView?.text =
                    getString(R.string.payu_offer_applied_text, numberOfDistinctOffers.toString())
                offerDiscView?.visibility = View.GONE
            } else if (numberOfDistinctOffers == 1) {
                val firstKey = InternalConfig.selectedOfferInfo?.offerMap?.keys?.firstOrNull()
                val offer = firstKey.let {
                    InternalConfig.selectedOfferInfo?.offerMap?.get(it)
                }
                offerTitleView?.text = offer?.title
                offerDiscView?.visibility = View.VISIBLE
                offerDiscView?.text = offer?.description
            } else {
                changeOfferLayout?.visibility = View.GONE
            }

            // The details link is shown only for SKU offers.
            if (InternalConfig.selectedOfferInfo?.isSkuOffer == true) {
                offerDetailsView?.visibility = View.VISIBLE
            } else {
                offerDetailsView?.visibility = View.GONE
            }

            // For a non-auto-apply offer that is not yet validated, with a payment option already
            // selected, the current phone text is passed to onPhoneTextChanged again.
            if (InternalConfig.selectedOfferInfo != null && !InternalConfig.selectedOfferInfo!!.isAutoApply && !InternalConfig.selectedOfferInfo!!.isValidated && InternalConfig.isPaymentOptionSelected) {
                walletViewModel?.onPhoneTextChanged(phoneEditText?.text.toString())
            }

        } else {
            changeOfferLayout?.visibility = View.GONE
        }
    }

    private fun updateOfferAppliedView(show: Boolean) {
        if (show) {
            // The bank code is looked up here, but its value is not used
            Utils.getValueFromPaymentOption<Any>(
                "bankCode",
                paymentModel?.paymentOption?.otherParams as? HashMap<String, Any?>
            ).toString()
            // The label needs all three: a selected offer, that offer being valid or auto-apply,
            // and a selected payment option.
            if (Utils.isOfferSelected()
                && (InternalConfig.selectedOfferInfo?.isValid == true || InternalConfig.selectedOfferInfo?.isAutoApply == true)
                && InternalConfig.isPaymentOptionSelected
            ) {
                offerAppliedView?.visibility = View.VISIBLE
            } else {
                offerAppliedView?.visibility = View.GONE
            }
        } else {
            offerAppliedView?.visibility = View.GONE
        }
    }

    private fun showChangeOfferDialog(event: Event<Boolean>) {
        // The second argument to showChangeOfferView is always false here.
        offerViewModel?.showChangeOfferView(event.getContentIfNotHandled() ?: false, false )
    }

    private fun showOfferFailure(pair: Pair<Event<*>, *>) {
        // Returns when the event has already been handled, so one failure produces one snackbar.
        pair.first.getContentIfNotHandled() ?: return

        // Fetch the failure reason or use the default message if null
        val failureReason = InternalConfig.selectedOfferInfo?.failureReason
            ?: requireContext().getString(R.string.payu_offer_not_applicable_on_this)

        // The reason is read before the selected offer is cleared; reversing the order would
        // always show the default message.
        InternalConfig.selectedOfferInfo = null

        ViewUtils.showSnackBar(
            failureReason,
            R.drawable.verification,
            requireActivity(),
            R.color.payu_color_FCE9E9
        )
    }

    private fun showQuickPayInfo(event: Event<Boolean>){
        // The loading dialog opens only for true, and only the first time the event is read.
        if(event.getContentIfNotHandled() == true){
            LoadingDialog(requireContext()).show()
        }
    }

    /**
     * True hides the keyboard and false shows it, as onActivityResult posts false to bring the
     * keyboard back.
     */
    private fun toggleKeyboard(hide: Boolean){
        if(hide){
            ViewUtils.hideSoftKeyboardFromToken(activity, phoneEditText)
        } else {
            ViewUtils.showSoftKeyboard(activity)
        }
    }


    private fun showNoInternetSnackBar() {
        // The network receiver is registered before the no-internet snackbar is shown.
        NetworkManager.registerReceiver(requireContext().applicationContext)
        ViewUtils.showSnackBar(
            requireContext().resources.getString(R.string.payu_no_internet_connection),
            R.drawable.payu_no_internet, requireActivity()
        )
    }

    /**
     * Read by the pay click to get the save-card choice.
     */
    fun getSaveCardCheckBox(): CheckBox? {
        return saveCardCheckBox
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == HINT_REQUEST_CODE) {
            // Any result for this request clears the pending flag, so a later hint request can
            // open the picker again.
            walletViewModel?.hintPending = false
            if (resultCode == Activity.RESULT_OK && data != null) {
                val credential = data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
                // A credential with an empty id is ignored, and so is RESULT_OK without one.
                if (credential != null && credential.id.isNotEmpty()) {
                    walletViewModel?.onPhoneHintSelected(credential.id)
                }
            } else {
                // On cancel or missing data, hintDismissed is reset and false is posted to
                // toggleKeyboard.
                walletViewModel?.hintDismissed = false
                walletViewModel?.toggleKeyboard?.value = false
            }
        }
    }

    private fun requestPhoneHint() {
        // This returns when a picker is pending, and also when walletViewModel is null, because
        // null != false is true.
        if (walletViewModel?.hintPending != false) {
            return
        }

        val context = context ?: return

        // Asks the picker for phone-number identifiers.
        val hintRequest = HintRequest.Builder()
            .setPhoneNumberIdentifierSupported(true)
            .build()
        val options = CredentialsOptions.Builder()
            .forceEnableSaveDialog()
            .build()

        // The picker intent comes from the Credentials client created with the options above.
        val pendingIntent: PendingIntent = Credentials.getClient(context, options).getHintPickerIntent(hintRequest)
        try {
            // Starting the sender from the fragment routes the result to this fragment's
            // onActivityResult with HINT_REQUEST_CODE.
            startIntentSenderForResult(
                pendingIntent.intentSender,
                HINT_REQUEST_CODE,
                null,
                0,
                0,
                0,
                null
            )
            // The pending flag is set while the picker is open and cleared in onActivityResult, so
            // the guard above blocks a second picker.
            walletViewModel?.hintPending = true
        } catch (e: IntentSender.SendIntentException) {
            // On failure hintPending stays false, so a later hint request can try again.
            e.printStackTrace()
        }
    }
}
