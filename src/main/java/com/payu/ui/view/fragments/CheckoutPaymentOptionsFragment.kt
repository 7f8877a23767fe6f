/*
 * Builds the checkout screen that lists payment options and lets the user pick one. onCreateView
 * binds the views, gets the OfferViewModel shared with the activity, then observeViewModel
 * connects each LiveData to a handler here that shows or hides a section or rebuilds a
 * RecyclerView adapter. The adapters and bottom sheets it creates receive this fragment as their
 * listener, and it passes their clicks and offer-validation requests to the view model. Validation
 * results return later as Event LiveData; the result listeners are kept in fields until then.
 * Offer state is read from and written to the static InternalConfig, which the view model also
 * uses.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.SodexoCardOption
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.OtherPaymentOptionsAdapter
import com.payu.ui.model.adapters.QuickOptionsAdapter
import com.payu.ui.model.adapters.RecommendedOptionAdapter
import com.payu.ui.model.listeners.BottomSheetValidateApiListener
import com.payu.ui.model.listeners.BottomSheetValidateResultListener
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.OnOtherPaymentOptionsAdapterListener
import com.payu.ui.model.listeners.ValidateOfferResultListener
import com.payu.ui.model.managers.ClwBottomSheetHandler
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.customViews.LoadingDialog
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.OfferViewModel
import java.util.HashMap
import java.util.HashSet

/**
 * Implements the click, bottom-sheet validation, quick-option, offer-apply and other-options
 * listener interfaces, so every adapter and sheet built here can be given `this` and its callbacks
 * all land in this fragment.
 */
class CheckoutPaymentOptionsFragment: Fragment(), View.OnClickListener, BottomSheetValidateApiListener,
    QuickOptionsAdapter.OnQuickOptionAdapterListener, OfferApplyListener,
    OnOtherPaymentOptionsAdapterListener {

    private var quickOptionsLayout: ConstraintLayout? = null
    private var savedOptionsResultLayout: ConstraintLayout? = null
    private var quickOptionsRecycler: RecyclerView? = null
    private var otherOptionsLayout: ConstraintLayout? = null
    private var otherOptionsRecycler: RecyclerView? = null
    private var viewAllButton: TextView? = null
    /**
     * Set in onClick by reading the View All button's current text. updateQuickOptions reads it so
     * a fresh saved-cards emission keeps the expanded or collapsed state.
     */
    private var isViewAllExpanded: Boolean = false
    private var checkoutOptionsLayout: ConstraintLayout? = null
    private var offerTitle: TextView? = null
    private var offerDiscText: TextView? = null
    private var removeOfferButton: TextView? = null
    private var changeOfferLayout: ConstraintLayout? = null
    private var viewModel: OfferViewModel? = null
    private var recommendedRecycler:RecyclerView? = null
    private var globalVaultPhoneText:TextView? = null
    private var recommendedOptionLayout:ConstraintLayout? = null
    private var phoneSettingLayout:ConstraintLayout? = null
    private val fragmentTag = "PaymentOptionFragment"
    private var manageOptionIcon: ImageView? = null
    private var siSummaryTitle: TextView? = null
    private var offerDetailsButton: TextView? = null
    private var globalVaultTitleLayout: RelativeLayout? = null
    private var unlockSavedOptionsLayout: ConstraintLayout? = null
    private var unlockResultText: TextView? = null
    private var gvInfoIcon: ImageView? = null
    private var gvSettingsIcon: ImageView? = null
    /**
     * Only hideGlobalVaultTitle sets this, and only to true; it is passed to the analytics calls
     * in updateQuickOptions.
     */
    private var isGlobalVaultHidden: Boolean = false
    /**
     * Index of the last item in the most recent non-empty recommended list, for example 3 for four
     * items; it is read only by the analytics calls in updateQuickOptions.
     */
    private var lastRecommendedIndex: Int = 0
    /**
     * Kept from validate() until offerValidatedEvent or offerFailureEvent arrives. It is set to
     * null once notified, so each listener gets at most one answer.
     */
    private var offerValidateListener: ValidateOfferResultListener? = null
    /**
     * Unfiltered modes from the view model. updateOfferUi filters this list for a selected offer,
     * or pushes it back unchanged when the offer is cleared.
     */
    private var paymentModes : ArrayList<PaymentMode> = arrayListOf()
    private var checkoutStartTime: Long? = null
    /**
     * addAll copies references, so these are the same PaymentMode objects the other-options
     * adapter holds; setting isOfferValid on them in updateOfferValidity shows up on the adapter's
     * next rebind.
     */
    private var otherPaymentModes: ArrayList<PaymentMode> = arrayListOf()
    /**
     * Reused across saved-cards updates so setQuickOptions can swap its list; it is set to null
     * when a user-selected offer exists, which forces a new adapter.
     */
    private var quickOptionsAdapter: QuickOptionsAdapter? = null
    /**
     * Set by the PaymentOption? overload of validate and notified only on success in
     * handleOfferValidated; unlike offerValidateListener it is never cleared.
     */
    private var bottomSheetValidateListener: BottomSheetValidateResultListener? = null
    private var quickPaymentModes: ArrayList<PaymentMode> = arrayListOf()
    /**
     * This and savedOptionsCount change only at the end of updateQuickOptions, after its analytics
     * calls. Those calls therefore report the values left by the previous emission.
     */
    private var globalVaultDataShown: Boolean = false
    private var savedOptionsCount: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.checkout_payment_options, container, false)
        quickOptionsLayout = view.findViewById(R.id.rlQuickOptionLayout)
        savedOptionsResultLayout =
            view.findViewById(R.id.llSavedOptionsGlobalVaultResult)
        otherOptionsLayout = view.findViewById(R.id.ll_other_options)
        unlockSavedOptionsLayout = view.findViewById(R.id.clUnlockSavedOptions)
        quickOptionsRecycler = view.findViewById(R.id.rv_quick_options)
        // Horizontal here, but setQuickOptions replaces it with a vertical manager whenever quick
        // options are shown.
        quickOptionsRecycler?.layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        otherOptionsRecycler = view.findViewById(R.id.rv_other_options)
        otherOptionsRecycler?.layoutManager = LinearLayoutManager(context)
        gvInfoIcon = view.findViewById(R.id.tvGvUnlockSavedOptionsResultInfo)
        gvInfoIcon?.setOnClickListener(this)
        gvSettingsIcon = view.findViewById(R.id.ivGvSettings)
        gvSettingsIcon?.setOnClickListener(this)
        globalVaultTitleLayout = view.findViewById(R.id.rlGlobalVaultTitle)
        unlockResultText = view.findViewById(R.id.tvUnlockSavedOptionsResult)
        checkoutOptionsLayout = view.findViewById(R.id.rlCheckoutOptions)
        viewAllButton = view.findViewById(R.id.tvViewAll)
        viewAllButton?.setOnClickListener(this)
        // The checkout options section stays hidden until setOtherPaymentOptions receives a
        // non-null list.
        checkoutOptionsLayout?.visibility = View.GONE
        siSummaryTitle = view.findViewById(R.id.tv_si_summary_title)
        offerTitle = view.findViewById(R.id.tvOfferTitle)
        offerDetailsButton = view.findViewById(R.id.tvOfferDetails)
        offerDiscText = view.findViewById(R.id.tvOfferDisc)
        removeOfferButton = view.findViewById(R.id.tvRemoveOfferButton)
        changeOfferLayout = view.findViewById(R.id.changeOfferOption)
        removeOfferButton?.setOnClickListener(this)
        recommendedRecycler = view.findViewById(R.id.rvrecommendedoptions)
        globalVaultPhoneText = view.findViewById(R.id.tvGlobalVaultPhoneNumber)
        globalVaultPhoneText?.setOnClickListener(this)
        recommendedOptionLayout = view.findViewById(R.id.inrecommendedoption)
        recommendedOptionLayout?.setOnClickListener(this)
        offerDetailsButton?.setOnClickListener(this)
        recommendedRecycler?.layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        phoneSettingLayout=view.findViewById(R.id.phonesettinglayout)

        manageOptionIcon=view.findViewById(R.id.ivManageOption)
        manageOptionIcon?.setOnClickListener {
            openManageSavedOptions(it)
        }

        // Scoped to the activity, so this fragment shares one OfferViewModel instance with the
        // activity and any other fragment scoped the same way; with no activity attached it throws
        // instead of running without a model.
        viewModel = activity?.let { ViewModelProvider(it).get(OfferViewModel::class.java) }
            ?: throw Exception("Invalid Activity")
        viewModel?.setLastModuleCalled("L1 Checkout Screen")
        // Must run after viewModel is assigned. The observers are bound to viewLifecycleOwner, so
        // they are removed with the view and a re-created view registers them again without
        // duplicates.
        observeViewModel()
        return view
    }

    /**
     * Maps each view-model LiveData to one handler. Handlers that take an Event act only when
     * getContentIfNotHandled() returns a value, so a value delivered again on re-observation is
     * not acted on twice.
     */
    private fun observeViewModel() {
        viewModel?.savedCards?.observe(viewLifecycleOwner, this::updateQuickOptions)
        viewModel?.checkoutStartTime?.observe(viewLifecycleOwner, this::setCheckoutStartTime)
        viewModel?.otherPaymentOptions?.observe(viewLifecycleOwner, this::setOtherPaymentOptions)
        viewModel?.refreshOtherOptions?.observe(viewLifecycleOwner, this::refreshOtherOptions)
        viewModel?.siSummaryTitle?.observe(viewLifecycleOwner, this::setSiSummaryTitle)
        viewModel?.paymentModes?.observe(viewLifecycleOwner, this::setPaymentModes)
        viewModel?.offerViewVisible?.observe(viewLifecycleOwner, this::updateOfferUi)
        viewModel?.paymentOptionSelected?.observe(viewLifecycleOwner, this::onPaymentOptionSelectedChanged)
        viewModel?.globalVaultResultVisible?.observe(viewLifecycleOwner, this::setGlobalVaultResultVisible)
        viewModel?.noSavedOptions?.observe(viewLifecycleOwner, this::showNoSavedOptionsState)
        viewModel?.globalVaultLogout?.observe(viewLifecycleOwner, this::onGlobalVaultLogout)
        viewModel?.manageCardsClicked?.observe(viewLifecycleOwner, this::onManageCardsClicked)
        viewModel?.recommendedOptions?.observe(viewLifecycleOwner, this::updateRecommendedOptions)
        viewModel?.hideGlobalVaultTitle?.observe(viewLifecycleOwner, this::hideGlobalVaultTitle)
        viewModel?.phoneSettingVisible?.observe(viewLifecycleOwner, this::setPhoneSettingVisible)
        viewModel?.loadAndPaySheet?.observe(viewLifecycleOwner, this::showLoadAndPaySheet)
        viewModel?.showChangeOfferEvent?.observe(viewLifecycleOwner, this::handleOfferChangeEvent)
        viewModel?.offerValidatedEvent?.observe(viewLifecycleOwner, this::handleOfferValidated)
        viewModel?.paymentErrorEvent?.observe(viewLifecycleOwner, this::handlePaymentError)
        viewModel?.offerFailureEvent?.observe(viewLifecycleOwner, this::handleOfferFailure)
        viewModel?.offerValidityEvent?.observe(viewLifecycleOwner, this::updateOfferValidity)
        // This fragment is passed as both listener arguments, so the verification sheet's validate
        // calls come back to the validate overloads below.
        viewModel?.verificationSheet?.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let { OtherPaymentOptionsAdapter.showVerificationSheet(childFragmentManager, it, this, this) }
        }
    }

    /**
     * Puts the current savedCards value, which may be null, under the "PayUSavedCards" key and has
     * the view model navigate to the manage-saved-options screen.
     */
    private fun openManageSavedOptions(view: View) {
        val savedCards = viewModel?.savedCards?.value
        val savedOptionsFragment = ManageSavedOptionsFragment()
        val bundle = Bundle()
        bundle.putParcelableArrayList(
            "PayUSavedCards",
            savedCards
        )
        savedOptionsFragment.arguments = bundle
        viewModel?.navigate(
            savedOptionsFragment,
            null, null
        )
    }

    /**
     * The result text and its container are always shown or hidden together.
     */
    private fun setGlobalVaultResultVisible(shouldShowInfo: Boolean) {
        if (shouldShowInfo) {
            unlockResultText?.visibility = View.VISIBLE
            savedOptionsResultLayout?.visibility = View.VISIBLE
        } else {
            unlockResultText?.visibility = View.GONE
            savedOptionsResultLayout?.visibility = View.GONE
        }
    }

    /**
     * Runs on every emission whatever the flag holds. It asks the view model to log out, hides the
     * result views and the info icon, and logs an analytics event.
     */
    private fun onGlobalVaultLogout(shouldLogout: Boolean) {
        viewModel?.logoutGlobalVault()
        savedOptionsResultLayout?.visibility = View.GONE
        unlockResultText?.visibility = View.GONE
        gvInfoIcon?.visibility = View.GONE

        AnalyticsUtils.logData(requireContext(), "GV Logout Clicked", HashMap<String, Any>())
    }

    /**
     * Only a true value opens the card list. The activity checks come first because
     * requireActivity() throws when detached and it is used below for the analytics context.
     */
    private fun onManageCardsClicked(shouldViewAll: Boolean) {
        if (shouldViewAll) {
            if (activity == null || requireActivity().isDestroyed || requireActivity().isFinishing)
                return
            val savedCards = viewModel?.savedCards?.value
            val initiatedFromSource =
                context?.getString(R.string.payu_view_all)
            val cardListFragment = CardListFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList(
                "PayUSavedCards",
                savedCards
            )
            // The card list opened from here is told to hide its add-card entry, and
            // initiated_from records the View All label as the source.
            bundle.putBoolean("should_hide_add_card", true)
            bundle.putString(
                "initiated_from",
                initiatedFromSource
            )
            cardListFragment.arguments = bundle
            viewModel?.navigate(
                cardListFragment,
                null, null
            )
            AnalyticsUtils.logCheckoutL1CTAClickEvent(
                requireActivity().applicationContext,
                "Manage Cards",
                "Quick Options"
            )
        }
    }

    /**
     * Rebinds every row so the isOfferValid flags changed in updateOfferValidity become visible;
     * the Boolean itself is not read.
     */
    private fun refreshOtherOptions(shouldRefresh: Boolean) {
        otherOptionsRecycler?.adapter?.notifyDataSetChanged()
    }

    /**
     * Makes the title visible even when the emitted title is null, in which case the text is
     * empty.
     */
    private fun setSiSummaryTitle(title: String?) {
        siSummaryTitle?.visibility = View.VISIBLE
        siSummaryTitle?.text = title
    }

    /**
     * Only a true emission does anything: it resets the static
     * InternalConfig.isPaymentOptionSelected flag to false.
     */
    private fun onPaymentOptionSelectedChanged(selected: Boolean) {
        if (selected) {
            InternalConfig.isPaymentOptionSelected = false
        }
    }

    private fun handleOfferChangeEvent(event: Event<Boolean>) {
        val showOffer = event.getContentIfNotHandled()
        // Passes the event's content to showChangeOfferView, whether it is true or false.
        if (showOffer != null) { // Only proceed if there's unhandled data
            viewModel?.showChangeOfferView(showOffer)
        }
    }

    private fun setCheckoutStartTime(timeStamp: Long?) {
        checkoutStartTime = timeStamp
    }

    /**
     * Shows or hides the phone settings row to match the flag.
     */
    private fun setPhoneSettingVisible(shouldShow: Boolean) {
        if (shouldShow) {
            phoneSettingLayout?.visibility = View.VISIBLE
        } else {
            phoneSettingLayout?.visibility = View.GONE
        }
    }

    /**
     * Opens the load-and-pay bottom sheet only when data.first is true. No sheet appears if the
     * card has no balance or the payment amount is missing or not numeric.
     */
    private fun showLoadAndPaySheet(data: Pair<Boolean, SodexoCardOption?>) {
        if (data.first) {
            val sodexoCardOption = data.second
            // Called with the amount chosen in the load-and-pay bottom sheet
            val onLoadAmountSelected: (Double) -> Unit = { loadAmount ->
                if (MultipleClickHandler.isSafeOnClickListener()) {
                    // The amount is stored on the card option as text, for example 250.0 becomes
                    // "250.0", before loadAndPay is requested.
                    sodexoCardOption?.let {
                        it.loadAmount = loadAmount.toString()
                        viewModel?.loadAndPay(it)
                    }
                }
            }
            // The early returns come after the callback is defined but before the sheet is built,
            // so a missing balance or amount means nothing is shown.
            val balance = sodexoCardOption?.balance ?: return
            // The amount string is parsed and formatted again, so "100" is passed to the handler
            // as "100.0".
            val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: return
            val handler = ClwBottomSheetHandler(
                context,
                onLoadAmountSelected,
                sodexoCardOption.bankName,
                balance,
                amount.toString()
            )
            val bottomSheet = RoundedCornerBottomSheet.newInstance(R.layout.load_and_pay_bottom_sheet, handler)
            bottomSheet?.show(childFragmentManager, "bottomSheetFragment")
        }
    }

    /**
     * Used by QuickOptionsAdapter and by the click listener set on the recommended adapter, so
     * both lists go through the same view-model entry point.
     */
    override fun onItemClick(option: PaymentMode) {
        viewModel?.onPaymentModeClicked(option)
    }

    override fun otherOptionSelected(paymentMode: PaymentMode) {
        viewModel?.onOtherPaymentModeSelected(paymentMode)
    }

    private fun setPaymentModes(modes: ArrayList<PaymentMode>) {
        paymentModes = modes
    }

    /**
     * A null list hides the section. Otherwise the list is copied into otherPaymentModes, the
     * outer section is revealed, a new adapter is built on every emission, and screen load is
     * logged with checkoutStartTime, which is still null if that LiveData has not emitted yet.
     */
    private fun setOtherPaymentOptions(otherOptions: ArrayList<PaymentMode>?) {
        if (otherOptions == null) {
            otherOptionsLayout?.visibility = View.GONE
        } else {
            otherOptionsLayout?.visibility = View.VISIBLE
            otherPaymentModes.clear()
            otherPaymentModes.addAll(otherOptions)
            checkoutOptionsLayout?.visibility = View.VISIBLE
            otherOptionsRecycler?.adapter =
                OtherPaymentOptionsAdapter(this, this, otherOptions, childFragmentManager, this)
            context?.let { AnalyticsUtils.logCheckoutScreenLoadedEvent(it, checkoutStartTime) }
        }
    }

    /**
     * The event's content is never read. Each mode with a type gets isOfferValid set to true only
     * when the user has chosen an offer and Utils accepts its type; modes with a null type keep
     * their old flag. Nothing is redrawn here, since refreshOtherOptions does that.
     */
    private fun updateOfferValidity(event: Event<Boolean>) {
        for (otherPaymentMode: PaymentMode in otherPaymentModes) {
            val paymentType = otherPaymentMode.type ?: continue
            otherPaymentMode.isOfferValid = InternalConfig.userSelectedOfferInfo != null &&
                    Utils.isOfferAvailableInPaymentType(paymentType)
        }
    }

    /**
     * True shows the "no saved options" message in the result container; false hides it and
     * reveals the quick options list.
     */
    private fun showNoSavedOptionsState(shouldShowNoOptions: Boolean) {
        if (shouldShowNoOptions) {
            unlockResultText?.visibility = View.VISIBLE
            unlockResultText?.text = context?.getString(R.string.payu_no_saved_options)
            savedOptionsResultLayout?.visibility = View.VISIBLE
        } else {
            savedOptionsResultLayout?.visibility = View.GONE
            quickOptionsLayout?.visibility = View.VISIBLE
            quickOptionsRecycler?.visibility = View.VISIBLE
            unlockResultText?.visibility = View.GONE
        }
    }

    /**
     * One-way: a false value does nothing, so the title is not restored through this handler.
     */
    private fun hideGlobalVaultTitle(shouldHideGlobalVaultTitle: Boolean) {
        if (shouldHideGlobalVaultTitle) {
            globalVaultTitleLayout?.visibility = View.GONE
            savedOptionsResultLayout?.visibility = View.GONE
            isGlobalVaultHidden = true
        }
    }


    /**
     * Enters the offer branch when the flag is true or the selected offer is valid. A user-chosen
     * offer first filters the full paymentModes list: a non-empty result is pushed to the view
     * model, and an empty result is reported through onOfferFilterResult(false) without changing
     * the list. The otherwise branch clears the offer, hides the banner and restores the
     * unfiltered modes.
     */
    private fun updateOfferUi(shouldUpdate: Boolean) {
        if (shouldUpdate || InternalConfig.selectedOfferInfo?.isValid == true) {
            if (InternalConfig.userSelectedOfferInfo != null) {
                val userSelectedOfferInfo = InternalConfig.userSelectedOfferInfo
                val filteredOptions = OfferFilterManager.filterPaymentMode(
                    userSelectedOfferInfo!!,
                    paymentModes
                )
                if (filteredOptions.isNotEmpty()) {
                    viewModel?.updatePaymentModes(filteredOptions)
                } else {
                    viewModel?.onOfferFilterResult(false)
                }
            }
            changeOfferLayout?.visibility = View.VISIBLE
            // Counts distinct offerKey values, not map entries. For example, three entries with
            // keys K1, K1 and K2 give 2, which shows the "offers applied" text with "2" and hides
            // the description.
            var offersListCount = 0
            val offerKeys = HashSet<String>()
            val selectedOfferInfo = InternalConfig.selectedOfferInfo
            selectedOfferInfo?.let {
                it.offerMap?.values?.let { offers ->
                    for (infoObj in offers) {
                        infoObj?.let {
                            infoObj.offerKey?.let { offerKeys.add(it) }
                        }
                    }
                }
            }
            offersListCount = offerKeys.size
            if (offersListCount > 1) {
                offerTitle?.text =
                    requireContext().getString(R.string.payu_offer_applied_text, offersListCount.toString())
                offerDiscText?.visibility = View.GONE
            } else if (offersListCount == 1) {

                // With one distinct offerKey the map can still hold several entries; the title and
                // description come from whichever key the map iterates first.
                val selectedOfferKey: String? =
                    selectedOfferInfo?.offerMap?.keys?.firstOrNull()

                offerTitle?.text =
                    selectedOfferInfo?.offerMap?.get(selectedOfferKey)?.title

                // Show offer description if available
                offerDiscText?.visibility = View.VISIBLE
                offerDiscText?.text =
                    selectedOfferInfo?.offerMap?.get(selectedOfferKey)?.description
            } else {
                // No offer keys at all hides the change-offer banner, even though this branch was
                // entered.
                changeOfferLayout?.visibility = View.GONE
            }
            // The offer details button is shown only for SKU offers.
            if (InternalConfig.selectedOfferInfo?.isSkuOffer == true) {
                offerDetailsButton?.visibility = View.VISIBLE
            } else {
                offerDetailsButton?.visibility = View.GONE
            }
        } else {
            viewModel?.clearSelectedOffer()
            changeOfferLayout?.visibility = View.GONE
            viewModel?.updatePaymentModes(paymentModes)
        }
    }

    /**
     * Only acts when an offer is selected. It sets three view-model events directly: the validated
     * event with false, which handleOfferValidated ignores; a failure event, which notifies the
     * listener and shows a snackbar; and a false change-offer event. Setting .value requires the
     * main thread.
     */
    override fun showOfferNotAvailableSnackBar() {
        // Update offer state in ViewModel
        viewModel?.apply {
            if (InternalConfig.selectedOfferInfo != null) {
                offerValidatedEvent.value = Event(false)
                offerFailureEvent.value = Pair(Event(true), null)
                showChangeOfferEvent.value = Event(false)
            }
        }
    }

    /**
     * Only a true result counts. The apply listener is told and cleared, the bottom-sheet listener
     * is told but kept, and a new LoadingDialog is shown.
     */
    private fun handleOfferValidated(event: Event<Boolean>) {
        val isValidated = event.getContentIfNotHandled()
        if (isValidated == true) {
            // Notify validation success listeners
            offerValidateListener?.onValidateOfferResponse(true)
            offerValidateListener = null
            bottomSheetValidateListener?.onValidateResultListener(true)
            LoadingDialog(requireContext()).show()
        }
    }

    /**
     * Shows a snackbar with the supplied message, or the "try another payment" string when the
     * message is null.
     */
    private fun handlePaymentError(data: Pair<Event<Boolean>, String?>) {
        if (data.first.getContentIfNotHandled() == true) {
            ViewUtils.showSnackBar(
                data.second ?: requireContext().getString(R.string.payu_please_try_another_payment),
                R.drawable.verification,
                requireActivity(),
                R.color.payu_color_FCE9E9
            )
        }
    }

    /**
     * The apply listener is told false and cleared every time. The snackbar appears only when
     * selectedOfferInfo exists and shows its failureReason, or a generic message when that is
     * null; the String in the pair is not used.
     */
    private fun handleOfferFailure(failure: Pair<Event<Boolean>, String?>) {
        if (failure.first.getContentIfNotHandled() == true) {
            offerValidateListener?.onValidateOfferResponse(false)
            offerValidateListener = null

            // Show snackbar with error message
            if (InternalConfig.selectedOfferInfo != null) {
                ViewUtils.showSnackBar(
                    InternalConfig.selectedOfferInfo?.failureReason
                        ?: requireContext().getString(R.string.payu_offer_not_applicable_on_this),
                    R.drawable.verification,
                    requireActivity(),
                    R.color.payu_color_FCE9E9
                )
            }
        }
    }

    /**
     * Returns early for null data, for SI transactions, or when a config exists with
     * enableREOptions off. With no apiLayer it carries on.
     */
    private fun updateRecommendedOptions(data: ArrayList<PaymentMode>?) {
        if (data == null) return
        if (Utils.isSiTxn()) return

        val apiLayer = SdkUiInitializer.apiLayer
        val config = apiLayer?.config
        if (apiLayer != null) {
            if (config != null && !config.enableREOptions) return
        }

        val modifiedList = ArrayList<PaymentMode>()
        val loggedInUser = Utils.getGlobalVaultStoredUserToken(requireContext())
        val phoneNumber = loggedInUser.first
        val isLoggedOut = phoneNumber.isNullOrEmpty()
        val isOfferSelected = InternalConfig.userSelectedOfferInfo != null
        // For a user with no stored global-vault phone number and no chosen offer, a built "unlock
        // saved options" entry with one empty PaymentOption goes first. For example, three
        // recommended modes give four rows and lastRecommendedIndex 3.
        if (isLoggedOut && !isOfferSelected) {
            val unlockSavedOptionPaymentMode = PaymentMode().apply {
                name = requireContext().getString(R.string.payu_unlock_saved_option)
                l1OptionSubText = requireContext().getString(R.string.payu_view_your_saved)
                optionDetail = arrayListOf(
                    PaymentOption()
                )
                isGlobalVaultPaymentMode = true
            }
            modifiedList.add(unlockSavedOptionPaymentMode)
        }

        modifiedList.addAll(data)

        // An empty list hides the section and leaves lastRecommendedIndex at its earlier value.
        if (modifiedList.isEmpty()) {
            recommendedOptionLayout?.visibility = View.GONE
        } else {
            recommendedOptionLayout?.visibility = View.VISIBLE
            lastRecommendedIndex = modifiedList.size - 1
        }

        // The adapter is null only when viewModel is null; the recycler then gets no adapter and
        // no click listener is set.
        val adapter = if (viewModel == null) {
            null
        } else {
            RecommendedOptionAdapter(modifiedList)
        }

        recommendedRecycler?.adapter = adapter

        adapter?.setOnItemClickListener { paymentMode ->
            onItemClick(paymentMode)
        }
    }

    /**
     * Sets a vertical layout manager on every call, replacing the horizontal one from
     * onCreateView. The existing adapter is updated in place when there is one, and a new one is
     * built otherwise.
     */
    private fun setQuickOptions(quickPaymentModes: ArrayList<PaymentMode>) {
        unlockSavedOptionsLayout?.visibility = View.GONE
        quickOptionsLayout?.visibility = View.VISIBLE
        quickOptionsRecycler?.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        if (quickOptionsAdapter == null) {
            quickOptionsAdapter = QuickOptionsAdapter(quickPaymentModes, this)
        } else {
            quickOptionsAdapter?.setQuickOptionList(quickPaymentModes)
        }
        quickOptionsRecycler?.adapter = quickOptionsAdapter
    }

    /**
     * Saved-cards observer. It clears and refills quickPaymentModes, toggles the manage icon
     * according to Utils.isListHasItemsWithoutSodexoAndClw, and shows either no quick-options
     * section or the list in its current expand state. It then logs analytics and reads the stored
     * global-vault user.
     */
    private fun updateQuickOptions(savedCards: ArrayList<PaymentMode>?) {
        quickPaymentModes.clear()

        manageOptionIcon?.visibility =
            if (Utils.isListHasItemsWithoutSodexoAndClw(savedCards)) View.VISIBLE else View.GONE

        if (savedCards.isNullOrEmpty()) {
            quickOptionsLayout?.visibility = View.GONE
            quickOptionsRecycler?.visibility = View.GONE
            viewAllButton?.visibility = View.GONE
            globalVaultTitleLayout?.visibility = View.GONE
        } else {
            quickOptionsLayout?.visibility = View.VISIBLE
            quickOptionsRecycler?.visibility = View.VISIBLE
            quickPaymentModes.addAll(savedCards)

            globalVaultTitleLayout?.visibility = View.VISIBLE
            // With a user-chosen offer, the adapter is dropped so setQuickOptions builds a fresh
            // one instead of swapping the list into the old one.
            if (InternalConfig.userSelectedOfferInfo != null) {
                quickOptionsAdapter = null
            }
            showQuickOptionsList(
                shouldExpand = isViewAllExpanded,
                data = savedCards
            )
            AnalyticsUtils.logGvDataShown(
                requireContext(),
                "GV Data Shown",
                lastRecommendedIndex,
                globalVaultDataShown,
                isGlobalVaultHidden,
                savedOptionsCount
            )

            AnalyticsUtils.logGVDataForKibana(
                requireContext(),
                "GV Data Shown",
                lastRecommendedIndex,
                savedOptionsCount,
                isGlobalVaultHidden,
                globalVaultDataShown
            )
        }

        // The first element of the stored token pair decides whether a user is logged in; the
        // second is shown as the phone text. savedOptionsCount changes only when that user exists
        // and the list is non-empty.
        val userData = Utils.getGlobalVaultStoredUserToken(requireContext())
        val storedPhoneNumber = userData.first

        if (!storedPhoneNumber.isNullOrEmpty()) {
            val globalVaultStoredUserToken = Utils.getGlobalVaultStoredUserToken(requireContext())
            globalVaultPhoneText?.text = globalVaultStoredUserToken.second
            globalVaultDataShown = true
            if (!savedCards.isNullOrEmpty()) savedOptionsCount = savedCards.size
        }

    }

    /**
     * Two or fewer cards are all shown with no button. More than two show all cards with "view
     * less" when expanded, or only the first two with "view all" when collapsed; for example, five
     * collapsed cards show indices 0 and 1.
     */
    private fun showQuickOptionsList(
        shouldExpand: Boolean,
        data: ArrayList<PaymentMode>
    ) {
        when {
            data.size <= 2 -> {
                setQuickOptions(data)
                viewAllButton?.visibility = View.GONE
            }
            shouldExpand -> {
                setQuickOptions(data)
                viewAllButton?.text = context?.getString(R.string.payu_view_less)
                viewAllButton?.visibility = View.VISIBLE
            }
            else -> {
                // The two-item sublist is copied into a new ArrayList, so the adapter does not
                // hold a view backed by the LiveData's list.
                setQuickOptions(ArrayList(data.subList(0, 2)))
                viewAllButton?.text = context?.getString(R.string.payu_view_all)
                viewAllButton?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Keeps the listener, reads "pg" and "bankCode" from otherParams (both null if it is not a
     * HashMap), turns pg into an offer category and asks the view model to validate. The answer
     * arrives through handleOfferValidated or handleOfferFailure.
     */
    override fun validate(paymentOption: PaymentOption, validateResultListener: ValidateOfferResultListener) {
        offerValidateListener = validateResultListener

        val pg = Utils.getValueFromPaymentOption<String>(
            "pg",
            paymentOption.otherParams as? HashMap<String, Any?>
        )
        val bankCode = Utils.getValueFromPaymentOption<String>(
            "bankCode",
            paymentOption.otherParams as? HashMap<String, Any?>
        )

        val category = Utils.getCategoryForOffer(pg)

        viewModel?.validateOfferForPaymentOption(category, bankCode)
    }

    /**
     * The listener is kept even when paymentOption is null, but no validation is requested in that
     * case.
     */
    override fun validate(paymentOption: PaymentOption?, validateResultListener: BottomSheetValidateResultListener) {
        bottomSheetValidateListener = validateResultListener

        if (paymentOption != null) {
            val pg = Utils.getValueFromPaymentOption<String>(
                "pg",
                paymentOption.otherParams as HashMap<String, Any?>
            )
            val optionBankCode = Utils.getValueFromPaymentOption<String>(
                "bankCode",
                paymentOption.otherParams as HashMap<String, Any?>
            )
            val upiOption = paymentOption as? UPIOption
            // For a UPI option in the "INTENT" category its appName is sent as the bank code. For
            // any other option the nullable equals gives false and the bankCode from otherParams
            // is used.
            val bankCode = if (
                upiOption?.category.equals("INTENT")
            ) upiOption?.appName else optionBankCode
            val category = Utils.getCategoryForOffer(pg)
            viewModel?.validateOfferForPaymentOption(category, bankCode)
        }
    }

    override fun validateOffer() {
        viewModel?.validateOffer()
    }

    override fun setSelectedPaymentMode(paymentMode: PaymentMode?) {
        viewModel?.selectedPaymentMode = paymentMode
    }

    /**
     * Sets both the observable LiveData and the plain field, so observers and direct readers see
     * the same option.
     */
    override fun updateSelectedPaymentOption(option: PaymentOption) {
        viewModel?.let {
            it.selectedPaymentOptionLiveData.value = option
            it.selectedPaymentOption = option
        }
    }

    override fun showOfferView(optionSelected: Boolean) {
        viewModel?.showChangeOfferView(optionSelected)
    }

    /**
     * Handles the fragment's own click targets by view id; ids not listed are ignored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            // The new state comes from the button's current text: "view all" means the list is now
            // expanded. showChangeOfferView(false) is called after the block even when the
            // activity check fails.
            R.id.tvViewAll -> {
                if (activity != null && !requireActivity().isDestroyed && !requireActivity().isFinishing) {
                    val viewAllText = viewAllButton?.text.toString()
                    isViewAllExpanded =
                        viewAllText == context?.getString(R.string.payu_view_all)
                    val savedCards = viewModel?.savedCards?.value
                    savedCards?.let { showQuickOptionsList(isViewAllExpanded, it) }

                    AnalyticsUtils.logCheckoutL1CTAClickEvent(
                        requireActivity().applicationContext,
                        "View All",
                        "Quick Options"
                    )
                }

                viewModel?.showChangeOfferView(false)
            }

            // The static user offer is cleared before the view model is told, so code it runs
            // already sees no selected offer.
            R.id.tvRemoveOfferButton -> {
                InternalConfig.userSelectedOfferInfo = null
                viewModel?.showChangeOfferView(false)
                viewModel?.onOfferRemoved()
            }

            // Asks the host to show the global vault info sheet by setting the bottomSheetLayout
            // LiveData.
            R.id.tvGvUnlockSavedOptionsResultInfo -> {
                viewModel?.bottomSheetLayout?.value =
                    Pair(
                        R.layout.global_vault_info_bottomsheet,
                        null
                    )
            }

            // The phone number and the settings icon do the same thing: they update global vault
            // settings and then request the logout sheet.
            R.id.tvGlobalVaultPhoneNumber,
            R.id.ivGvSettings -> {
                viewModel?.apply {
                    updateGlobalVaultSettings(
                        shouldShowGlobalVaultBottomSheet =  true
                    )
                    bottomSheetLayout.value = Pair(
                        R.layout.global_vault_logout_bottomsheet,
                        null
                    )
                }
            }

            R.id.tvOfferDetails -> {
                viewModel?.showOfferDetails(true)
            }
        }
    }

    /**
     * The event carries the inverse of the flag, so removing an offer emits false and hides the
     * change-offer view.
     */
    override fun removeOffer(shouldRemoveOffer: Boolean) {
        viewModel?.apply {
            showChangeOfferEvent.value = Event(!shouldRemoveOffer)
        }
    }
}
