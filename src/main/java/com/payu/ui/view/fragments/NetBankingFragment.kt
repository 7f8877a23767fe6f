/*
 * Shows one payment category (net-banking banks, UPI apps or EMI options) as a sectioned
 * RecyclerView list, and turns the user's taps into offer, amount and navigation updates. onCreate
 * reads the arguments, and onViewCreated builds the adapter and the two view models: an
 * activity-scoped OfferViewModel and a fragment-scoped FragmentViewModel made from those
 * arguments. It then subscribes to their LiveData. Each subscription hands the fragment to a
 * companion helper, which edits both the fragment's sections list and the adapter so the two stay
 * in step. The adapter calls back through the listener overrides, which mostly forward to the view
 * models or to InternalConfig's shared offer state.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.ui.SdkUiInitializer
import com.payu.ui.R
import com.payu.ui.model.adapters.NetBankingAdapter
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.OnBankAdapterListener
import com.payu.ui.model.listeners.OnNetBankingAdapterListener
import com.payu.ui.model.listeners.OnOfferDetailsListener
import com.payu.ui.model.listeners.ValidateOfferResultListener
import com.payu.ui.model.models.AdapterViewSections
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.FragmentViewModel
import com.payu.ui.viewmodel.OfferViewModel
import com.payu.ui.viewmodel.PaymentViewModelFactory
import com.payu.ui.view.customViews.LoadingDialog
import java.util.ArrayList
import java.util.HashMap

/**
 * Serves as the adapter's listener for bank, offer-details, offer-apply and net-banking callbacks,
 * so the same instance is passed to NetBankingAdapter three times in onViewCreated.
 */
@Suppress("TooGenericExceptionCaught", "TooGenericExceptionThrown", "MagicNumber")
internal class NetBankingFragment : Fragment(), OnBankAdapterListener, OnOfferDetailsListener,
    OfferApplyListener,
    OnNetBankingAdapterListener {

    /**
     * Full option list from the "allBanksList" argument; it is sent to the view model only when no
     * offers were passed, and addNewCard searches it for the UPI collect option and the
     * "UPI"/"TEZOMNI" entries.
     */
    private var allBanks: ArrayList<PaymentOption>? = null
    /**
     * When non-empty, the view model is built from the offers instead of the bank arguments, and
     * updateOfferSection will not add the Offer section.
     */
    private var offers: ArrayList<OfferInfo>? = null
    /**
     * Picks the type-specific branches: NB gets a top-banks section, UPI swaps in the intent-app
     * list, and EMI reloads on every offer change; null runs none of them.
     */
    private var paymentType: PaymentType? = null
    private var paymentState: PaymentState? = null
    private var activityViewModel: OfferViewModel? = null
    private var fragmentViewModel: FragmentViewModel? = null
    /**
     * Defaults to 0.0 when the argument is absent, because Bundle.getDouble returns 0.0 for a
     * missing key; it is added to the payment amount shown in the currency section.
     */
    private var additionalCharge = 0.0
    private var isSkuOffer = false

    /**
     * Helpers take the fragment as a parameter so they can reach its private fields and adapter;
     * each one is the body of an observer registered in observeViewModels.
     */
    companion object {
        /**
         * A null or empty summary leaves any existing Summary section untouched; a new summary
         * replaces the old one instead of adding a second.
         */
        private fun updateSummarySection(
            fragment: NetBankingFragment,
            summary: String?
        ) {
            if (!summary.isNullOrEmpty()) {
                fragment.sections.find { it is AdapterViewSections.Summary }
                    ?.let { fragment.sections.remove(it); fragment.netBankingAdapter.removeSections(it) }

                val summarySection = AdapterViewSections.Summary(summary)
                fragment.sections.add(summarySection)
                fragment.netBankingAdapter.addSection(summarySection)
            }
        }

        private fun updateTopBanksVisibility(
            fragment: NetBankingFragment,
            displayTopBanks: Boolean?
        ) {
            fragment.netBankingAdapter.setDisplayTopBanks(displayTopBanks)
        }

        /**
         * Always removes the current SearchSection first, so there is never more than one; when
         * hideSearchView is true, none is added back.
         */
        private fun updateSearchSection(
            fragment: NetBankingFragment,
            hideSearchView: Boolean
        ) {
            fragment.sections.find { it is AdapterViewSections.SearchSection }
                ?.let { fragment.sections.remove(it); fragment.netBankingAdapter.removeSections(it) }
            if (!hideSearchView) {
                val searchSection = AdapterViewSections.SearchSection()
                fragment.sections.add(searchSection)
                fragment.netBankingAdapter.addSection(searchSection)
            }
        }

        private fun updateSearchViewVisibility(
            fragment: NetBankingFragment,
            hideSearchView: Boolean?
        ) {
            fragment.netBankingAdapter.setHideSearchView(hideSearchView)
        }

        /**
         * A null list is ignored, so the adapter keeps whatever offer data it already had.
         */
        private fun updateOfferList(
            fragment: NetBankingFragment,
            offersList: ArrayList<OfferInfo>?
        ) {
            offersList?.let { fragment.netBankingAdapter.setOfferListData(it) }
        }

        private fun updateSkuOfferList(
            fragment: NetBankingFragment,
            list: ArrayList<PaymentOption>?
        ) {
            list?.let { fragment.netBankingAdapter.setSkuOfferListData(it) }
        }

        /**
         * Builds the bank list per payment type. For NB, the top and other lists come from Utils
         * and `banks` only decides emptiness. For other types, `banks` is the list, except that
         * UPI shows Utils' intent-app list. For example, with UPI, non-empty banks, no intent apps
         * and the UPI ID section hidden, both lists are empty, so onEmptyList and
         * removeOffer(true) run.
         */
        fun updateBankList(
            fragment: NetBankingFragment,
            banks: ArrayList<PaymentOption>?
        ) {
            if (!banks.isNullOrEmpty()) {
                // Only NB has top banks; other types use an empty list, so the top-banks section
                // is never built for them.
                val topBanksList: ArrayList<PaymentOption> = if (fragment.paymentType == PaymentType.NB)
                    Utils.getTopBankList()
                else ArrayList()

                val otherBanksList: ArrayList<PaymentOption> = if (fragment.paymentType == PaymentType.NB)
                    Utils.getOtherBanksList()
                else banks

                // The fragment is passed twice because it fills two listener roles in the TopBanks
                // section; when the top list is empty, no section is built.
                val topBanks = if (fragment.paymentType == PaymentType.NB && topBanksList.isNotEmpty())
                    fragment.paymentType?.let { pType ->
                        AdapterViewSections.TopBanks(pType, topBanksList,
                            fragment.paymentState, fragment.childFragmentManager,
                            fragment, fragment)
                    } else null


                // For UPI, the rows shown are the installed intent apps from Utils, not the
                // options the view model sent.
                val finalBanks: ArrayList<PaymentOption> =
                    if (fragment.paymentType == PaymentType.UPI) {
                        Utils.getUpiIntentList()
                    } else otherBanksList

                // No UPI intent apps available: go straight to the add-new flow
                if (fragment.fragmentViewModel?.showUpiIdSection?.value == true
                        || fragment.fragmentViewModel?.showTezOmniView?.value == true) {
                    // Runs only when the UPI ID section or the Tez omni view is showing. With no
                    // UPI intent apps found, the list is skipped and the add-new flow opens at
                    // once in its place, so back from it returns to the screen before the list;
                    // the early return also skips the empty-list handling and the top-banks
                    // section below.
                    if (fragment.paymentType == PaymentType.UPI && finalBanks.isEmpty()) {
                        fragment.parentFragmentManager.popBackStack()
                        fragment.addNewCard()
                        return
                    }
                }

                // Empty only when both lists are empty, so an NB screen that still has top banks
                // keeps the list and sets the other-banks data even if it is empty.
                if (topBanksList.isEmpty() && finalBanks.isEmpty()) {
                    fragment.fragmentViewModel?.onEmptyList()
                    fragment.fragmentViewModel?.removeOffer(true)
                } else {
                    fragment.netBankingAdapter.setBankListData(finalBanks)
                }


                // The section goes into the fragment's list and also replaces the adapter's
                // top-banks data through updateTopBanks, not addSection.
                topBanks?.let {
                    fragment.sections.add(it)
                    fragment.netBankingAdapter.updateTopBanks(it)
                }
            } else {
                fragment.fragmentViewModel?.onEmptyList()
                fragment.fragmentViewModel?.removeOffer(true)
            }
        }

        /**
         * EMI reloads its options on every emission, even false. Other types reload only when an
         * offer was applied. If the selected offer is not auto-apply, the adapter is cleared and
         * flagged as offer-updated before the reload. With no selected offer, `isAutoApply ==
         * false` is false, so nothing is cleared.
         */
        private fun handleOfferApplied(
            fragment: NetBankingFragment,
            isOfferApplied: Boolean
        ) {
            if (fragment.paymentType == PaymentType.EMI) {
                fragment.paymentType?.let {
                    fragment.fragmentViewModel?.reloadOptions(it)
                }
            } else {
                if (isOfferApplied) {
                    fragment.paymentType?.let { paymentType ->
                        if (InternalConfig.selectedOfferInfo?.isAutoApply == false) {
                            fragment.netBankingAdapter.setClearBankAdapter()
                            fragment.netBankingAdapter.setOfferUpdated(true)
                        }
                        fragment.fragmentViewModel?.reloadOptions(paymentType)
                    }
                }
            }
        }

        private fun updateAllBanksText(
            fragment: NetBankingFragment,
            allBanksText: String?
        ) {
            // A null text leaves the adapter's current label in place.
            allBanksText?.let { fragment.netBankingAdapter.setAllBanksText(allBanksText) }
        }

        private fun removeOffersIfNeeded(
            fragment: NetBankingFragment,
            shouldRemoveOffers: Boolean
        ) {
            if (shouldRemoveOffers) {
                fragment.removeOffers()
            }
        }

        /**
         * Any existing Offer section is removed first. A new one is added only when the flag is
         * true and this fragment received no offers, so a fragment built from an offers list never
         * shows it.
         */
        private fun updateOfferSection(
            fragment: NetBankingFragment,
            showOfferSection: Boolean?
        ) {
            fragment.sections.find { it is AdapterViewSections.Offer }
                ?.let { fragment.sections.remove(it); fragment.netBankingAdapter.removeSections(it) }
            if (showOfferSection == true && (fragment.offers == null || fragment.offers!!.isEmpty())) {
                val offerSection = AdapterViewSections.Offer()
                fragment.sections.add(offerSection)
                fragment.netBankingAdapter.addSection(offerSection)
            }
        }

        /**
         * Replaces the AddNewCard section with the UPI-ID entry row. A false value leaves any
         * existing AddNewCard section in place, unlike updateCurrencySection, which removes it.
         */
        private fun updateUpiSection(
            fragment: NetBankingFragment,
            isUpiPayment: Boolean
        ) {
            if (isUpiPayment) {
                fragment.sections.find { it is AdapterViewSections.AddNewCard }
                    ?.let { fragment.sections.remove(it); fragment.netBankingAdapter.removeSections(it) }
                val addNewCard = AdapterViewSections.AddNewCard(
                    fragment.context?.getString(R.string.payu_pay_by_upi_id),
                    fragment.context?.getString(R.string.payu_or_phone_number),
                    true,
                    true,
                    null,
                    true,
                    false,
                    false
                )
                fragment.sections.add(addNewCard)
                fragment.netBankingAdapter.addSection(addNewCard)
            }
        }


        /**
         * Shares the AddNewCard section kind with updateUpiSection, so whichever observer runs
         * last decides which row is shown. A false value removes the row even if the UPI observer
         * added it.
         */
        private fun updateCurrencySection(
            fragment: NetBankingFragment,
            showCurrencySelectionView: Boolean
        ) {
            if (showCurrencySelectionView) {
                val apiLayer = SdkUiInitializer.apiLayer
                // The amount is the parsed payment amount plus the fragment's extra charge: for
                // example, "100.50" with 2.0 shows 102.5 before formatting. A non-numeric amount
                // gives null here.
                val amount = apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()?.plus(fragment.additionalCharge)

                fragment.sections.find { it is AdapterViewSections.AddNewCard }
                    ?.let {
                        fragment.sections.remove(it)
                        fragment.netBankingAdapter.removeSections(it)
                    }

                val addNewCard = AdapterViewSections.AddNewCard(
                    fragment.context?.getString(R.string.payu_choose_currency_to_pay),
                    fragment.context?.getString(
                        R.string.payu_equivalent_to_amount,
                        Utils.formatAmount(amount?.toString())
                    ),
                    true,
                    false,
                    R.drawable.payu_all_currencies,
                    true,
                    true,
                    false
                )
                fragment.sections.add(addNewCard)
                fragment.netBankingAdapter.addSection(addNewCard)
            } else {
                fragment.sections.find { it is AdapterViewSections.AddNewCard }
                    ?.let {
                        fragment.sections.remove(it)
                        fragment.netBankingAdapter.removeSections(it)
                    }
            }
        }

        private fun updateTezOmniView(
            fragment: NetBankingFragment,
            displayOmniView: Boolean?
        ) {
            fragment.netBankingAdapter.setShowTezOmniView(displayOmniView)
        }

        private fun updateOfferInUpiCollect(
            fragment: NetBankingFragment,
            displayUpiCollectView: Boolean?
        ) {
            fragment.netBankingAdapter.setShowOfferViewInUPICollect(displayUpiCollectView)
        }

        /**
         * Each event is acted on at most once, because content already consumed comes back as
         * null. A false value while the user has picked an offer restores that offer and shows the
         * change-offer view; any other value is passed straight through.
         */
        private fun handleChangeOfferEvent(
            fragment: NetBankingFragment,
            event: Event<Boolean>
        ) {
            event.getContentIfNotHandled()?.let { showChangeOfferView ->
                if (!showChangeOfferView && InternalConfig.userSelectedOfferInfo != null) {
                    fragment.activityViewModel?.updateUserSelectedOffer()
                    fragment.activityViewModel?.showChangeOfferView(true)
                } else {
                    fragment.activityViewModel?.showChangeOfferView(showChangeOfferView)
                }
            }
        }

        /**
         * Acts only on a true value while a payment option is selected. It reports success to the
         * listener saved by validateOffer and opens a new LoadingDialog. If validateOffer never
         * ran, the listener is null and only the dialog appears.
         */
        private fun onValidateOfferEvent(
            fragment: NetBankingFragment,
            event: Event<Boolean>
        ) {
            if (event.getContentIfNotHandled() == true && InternalConfig.isPaymentOptionSelected) {
                fragment.validateOfferListener?.onValidateOfferResponse(true)
                LoadingDialog(fragment.requireContext()).show()
            }
        }

        /**
         * Only a true, unconsumed value shows the dialog; false or already-consumed content hides
         * it.
         */
        private fun handleProgressEvent(
            fragment: NetBankingFragment,
            event: Event<Boolean>
        ) {
            if (event.getContentIfNotHandled() == true) {
                ViewUtils.showProgressDialog(fragment.context)
            } else {
                ViewUtils.hideProgressDialog()
            }
        }

        /**
         * For EMI only, re-processes the cached EMI list, rebuilds the options, and redraws the
         * whole adapter. Other payment types ignore the refresh.
         */
        private fun refreshEmiList(
            fragment: NetBankingFragment,
            shouldRefreshList: Boolean
        ) {
            if (shouldRefreshList) {
                fragment.paymentType?.let { paymentType ->
                    if (paymentType == PaymentType.EMI) {
                        fragment.fragmentViewModel?.let { fvm ->
                            if (paymentType == PaymentType.EMI) {
                                fvm.emiList?.let { emis ->
                                    fvm.emiList = fvm.processEmiList(emis)
                                }
                                fvm.updateOptions(paymentType)
                            }
                        }
                        fragment.netBankingAdapter.notifyDataSetChanged()
                    }
                }
            }
        }

        /**
         * Same show/hide as handleProgressEvent but driven by a plain Boolean, so every emission,
         * including a replayed one, takes effect.
         */
        private fun handleDialogEvent(
            fragment: NetBankingFragment,
            shouldShowDialog: Boolean
        ) {
            if (shouldShowDialog) {
                ViewUtils.showProgressDialog(fragment.context)
            } else {
                ViewUtils.hideProgressDialog()
            }
        }

        private fun handleResetBankSelection(fragment: NetBankingFragment, resetBankSelection: Boolean) {
            if (resetBankSelection) {
                fragment.netBankingAdapter.setResetBankSelection()
            }
        }

        /**
         * The Boolean event is consumed here, and null counts as false. With a selected offer, the
         * snackbar shows its failureReason or a generic "not applicable" string. Only when no
         * offer is selected is the pair's own message used; if that is null, nothing is shown.
         */
        private fun showOfferFailure(
            fragment: NetBankingFragment,
            message: Pair<Event<Boolean>, String?>
        ) {

            val condition = message.first.getContentIfNotHandled() ?: false

            if (condition) {
                val selectedOfferInfo = InternalConfig.selectedOfferInfo
                selectedOfferInfo?.let {
                    val messageString = InternalConfig.selectedOfferInfo?.failureReason
                        ?: fragment.requireContext().getString(R.string.payu_offer_not_applicable_on_this)
                    ViewUtils.showSnackBar(
                        messageString,
                        R.drawable.verification,
                        fragment.requireActivity(),
                        R.color.payu_color_FCE9E9
                    )
                } ?: run {
                    message.second?.let {
                        ViewUtils.showSnackBar(
                            it,
                            R.drawable.verification,
                            fragment.requireActivity(),
                            R.color.payu_color_FCE9E9
                        )
                    }
                }
            }
        }


    }

    /**
     * Missing arguments leave the fields null. The Double and Boolean fields fall back to 0.0 and
     * false, and `as?` turns a value of the wrong type into null instead of throwing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getParcelableArrayList<PaymentOption>("savedBanksList")
            allBanks = it.getParcelableArrayList("allBanksList")
            offers = it.getParcelableArrayList("offersList")
            paymentType = (it["paymentType"] as? PaymentType)
            paymentState = (it["paymentState"] as? PaymentState)
            additionalCharge = it.getDouble("additionalCharge")
            isSkuOffer = it.getBoolean("isSkuOffer")
        }
    }

    private var recyclerView: RecyclerView? = null

    /**
     * Assigned in onViewCreated before any observer is registered; every companion helper reaches
     * it, so it must be set before a LiveData value can be delivered.
     */
    private lateinit var netBankingAdapter: NetBankingAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated without attaching it, because the fragment manager adds the
        // returned view to the container.
        return inflater.inflate(R.layout.fragment_net_banking, container, false)
    }

    /**
     * Fragment-side mirror of the sections handed to the adapter; helpers search it by section
     * kind to find the instance to remove from both, and addNewCard uses its indices.
     */
    private val sections = ArrayList<AdapterViewSections>()

    /**
     * The steps run in order: the adapter is created and attached first, then the view models, and
     * observers last, so no observer can fire before netBankingAdapter exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Initialize components
        recyclerView = view.findViewById(R.id.nbRecyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(requireActivity())
        netBankingAdapter = NetBankingAdapter(paymentState, this, this, this)
        recyclerView?.adapter = netBankingAdapter

        // Scoped to the activity, so the same OfferViewModel instance is shared with other
        // fragments of the activity.
        activityViewModel = (ViewModelProvider(requireActivity())[OfferViewModel::class.java]
            ?: throw Exception("Invalid Activity"))

        // The parameters fall into one of two sets: the offers list with the SKU flag, or the
        // state, type and full bank list, never both.
        val params = HashMap<String, Any>()

        if (!offers.isNullOrEmpty()) {
            offers?.let {
                params["offersList"] = it
                params["isSkuOffer"] = isSkuOffer
            }
        } else {
            paymentState?.let { params["paymentState"] = it }
            paymentType?.let { params["paymentType"] = it }
            allBanks?.let { params["allBanksList"] = it }
        }

        // The factory is used only when this fragment has no FragmentViewModel yet; an existing
        // instance keeps the params it was first created with.
        fragmentViewModel = ViewModelProvider(
            this,
            PaymentViewModelFactory(requireActivity().application, params)
        )[FragmentViewModel::class.java]

        // Sets the screen name from the level and type, for example "L3 NB" on an L3 screen and
        // "L2 UPI" otherwise.
        if (fragmentViewModel?.isL3Screen == true) {
            activityViewModel?.setScreenName("L3 " + paymentType?.name)
        } else {
            activityViewModel?.setScreenName("L2 " + paymentType?.name)
        }


        observeViewModels()

    }

    /**
     * Every observer is bound to viewLifecycleOwner, so the subscriptions end when the view is
     * destroyed and are made again in the next onViewCreated.
     */
    private fun observeViewModels() {
        fragmentViewModel?.resetBankSelection?.observe(viewLifecycleOwner,
            Observer { resetBankSelection ->
                handleResetBankSelection(this, resetBankSelection)
            })
        fragmentViewModel?.allBanksText?.observe(viewLifecycleOwner,
            Observer { allBanksText -> updateAllBanksText(this, allBanksText) })
        fragmentViewModel?.showUpiIdSection?.observe(viewLifecycleOwner,
            Observer { isUpiPayment -> updateUpiSection(this, isUpiPayment) })
        fragmentViewModel?.showTezOmniView?.observe(viewLifecycleOwner,
            Observer { omniView -> updateTezOmniView(this, omniView) })
        fragmentViewModel?.showOfferViewInUpiCollect?.observe(viewLifecycleOwner,
            Observer { offerInUpiCollect -> updateOfferInUpiCollect(this, offerInUpiCollect) })
        fragmentViewModel?.showCurrencySelection?.observe(viewLifecycleOwner,
            Observer { showCurrencyView -> updateCurrencySection(this, showCurrencyView) })
        fragmentViewModel?.bankList?.observe(viewLifecycleOwner,
            Observer { banks -> updateBankList(this, banks) })
        fragmentViewModel?.offerList?.observe(viewLifecycleOwner,
            Observer { offersList -> updateOfferList(this, offersList) })
        fragmentViewModel?.skuOfferList?.observe(viewLifecycleOwner,
            Observer { skuOffersList -> updateSkuOfferList(this, skuOffersList) })
        fragmentViewModel?.hideSearchView?.observe(viewLifecycleOwner,
            Observer { hideSearchView -> updateSearchViewVisibility(this, hideSearchView) })
        fragmentViewModel?.hideSearchSection?.observe(viewLifecycleOwner,
            Observer { hideSearch -> updateSearchSection(this, hideSearch) })
        fragmentViewModel?.summaryText?.observe(viewLifecycleOwner,
            Observer { summary -> updateSummarySection(this, summary) })
        activityViewModel?.showOfferSection?.observe(viewLifecycleOwner,
            Observer { showOfferSection -> updateOfferSection(this, showOfferSection) })
        activityViewModel?.offerApplied?.observe(viewLifecycleOwner,
            Observer { isOfferApplied -> handleOfferApplied(this, isOfferApplied) })
        fragmentViewModel?.displayTopBanks?.observe(viewLifecycleOwner,
            Observer { showTopBanks -> updateTopBanksVisibility(this, showTopBanks) })
        fragmentViewModel?.showChangeOfferEvent?.observe(viewLifecycleOwner,
            Observer { event -> handleChangeOfferEvent(this, event) })
        fragmentViewModel?.validateOfferEvent?.observe(viewLifecycleOwner,
            Observer { event -> onValidateOfferEvent(this, event) })
        fragmentViewModel?.removeOffersEvent?.observe(viewLifecycleOwner,
            Observer { shouldRemoveOffers -> removeOffersIfNeeded(this, shouldRemoveOffers) })
        fragmentViewModel?.offerFailureEvent?.observe(viewLifecycleOwner,
            Observer { message -> showOfferFailure(this, message) })
        fragmentViewModel?.showLoader?.observe(viewLifecycleOwner,
            Observer { shouldShowDialog -> handleDialogEvent(this, shouldShowDialog) })
        fragmentViewModel?.progressEvent?.observe(viewLifecycleOwner,
            Observer { event -> handleProgressEvent(this, event) })
        activityViewModel?.refreshEmiList?.observe(viewLifecycleOwner,
            Observer { event -> refreshEmiList(this, event) })
    }

    /**
     * Sends the activity view model the amount after instant discount (for example, 1000 with a 50
     * discount gives 950), plus the item's extra charge and GST, each defaulting to 0.0. Then, if
     * the item's bankCode is one of the listed codes, it shows the SKU bottom sheet, opening it at
     * once when autoOpen is set.
     */
    override fun itemSelected(bankItem: PaymentOption, autoOpen: Boolean) {
        activityViewModel?.let {
            it.updateAmountDetails(
                (SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()
                    ?.minus(InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0)),
                bankItem.additionalCharge ?: 0.0,
                bankItem.gst ?: 0.0,
                isEnachPayment = Utils.isEnachPayment(bankItem.paymentType),
                isOfferStatusAvailable = true
            )
        }

        val bankCode: String? = Utils.getValueFromPaymentOption<String>(
            "bankCode", bankItem.otherParams as? HashMap<String, Any>
        )
        // These codes are compared with the bankCode taken from the item's otherParams; a null or
        // unlisted code leaves the sheet alone.
        val enachCodes = listOf("TWID", "OLAM")
        if (enachCodes.contains(bankCode)) {
            activityViewModel?.showSkuBottomSheet(autoOpen)
        }

    }

    /**
     * Clears the fragment view model's selection, and tells the activity view model whether the
     * payment type is e-NACH and whether the selected offer has an instant discount.
     */
    override fun itemUnSelected() {
        fragmentViewModel?.selectedPaymentOption = null
        activityViewModel?.let {
            val isEnachPayment = Utils.isEnachPayment(paymentType)
            it.onPaymentOptionUnselected(
                isEnachPayment,
                InternalConfig.selectedOfferInfo?.totalInstantDiscount != null
            )
        }
    }

    /**
     * Acts only on an EMIOption that has an option list. A bank option moves the payment state on
     * directly, with a model and a toolbar built from its extra charge; anything else opens its
     * option list as a new EMI level.
     */
    override fun emiSelected(emiItem: PaymentOption) {
        if (emiItem.optionList != null) {
            (emiItem as? EMIOption)?.let { emiOption ->
                if (emiOption.isBankOption) {
                    val activity = requireActivity()
                    SdkUiInitializer.apiLayer?.updatePaymentState(
                        Utils.getPaymentModel(
                            emiItem, PaymentFlowState().apply {
                                paymentState = this@NetBankingFragment.paymentState
                            }
                        ), ViewUtils.getToolbar(
                            activity.applicationContext, emiItem.additionalCharge
                        )
                    )
                } else {
                    activityViewModel?.openOptionList(emiItem.optionList, PaymentType.EMI)
                }
            }
        }
    }

    /**
     * Opens the UPI collect flow in a WalletFragment. It is reached from the adapter and from
     * updateBankList when no UPI intent apps exist. The start state is VPAEligibility if "UPI" is
     * offered, otherwise MobileEligibility. When "TEZOMNI" is offered as well, the AddNewCard row
     * is first swapped for an expanded copy. If the collect option is missing or is not a
     * UPIOption, only a snackbar is shown.
     */
    override fun addNewCard() {
        val upiCollectModel = Utils.getUpiCollectPaymentOption(allBanks)
        if (upiCollectModel is UPIOption) {
            val flowState = PaymentFlowState()

            when {
                Utils.isPaymentOptionAvailable(allBanks, "UPI") &&
                        Utils.isPaymentOptionAvailable(allBanks, "TEZOMNI") -> {
                    flowState.paymentState = PaymentState.VPAEligibility
                    // Replace the add-new-card section with an expanded copy at the same position
                    var addNewCardIndex = 0
                    // addNewCardIndex ends at the last match while first() takes the first. The
                    // observers that add this kind remove the old one first, so normally only one
                    // exists and both refer to it.
                    val addNewCardSections = sections.filterIndexed { index, section ->
                        val isAddNewCard = section is AdapterViewSections.AddNewCard
                        if (isAddNewCard) {
                            addNewCardIndex = index
                        }
                        isAddNewCard
                    }
                    val expandedCard = (addNewCardSections.first() as AdapterViewSections.AddNewCard)
                        .copy(isExpanded = true)
                    // After the insert, the original row has shifted one place down, so it is
                    // removed at index + 1. For example, with the row at 2, the copy goes to 2 and
                    // the original, now at 3, is removed.
                    sections.add(addNewCardIndex, expandedCard)
                    sections.removeAt(addNewCardIndex + 1)
                    // The adapter's own list takes the expanded copy in place of the original too.
                    netBankingAdapter.removeSections(addNewCardSections.first())
                    netBankingAdapter.addSection(expandedCard)
                    // The index comes from the fragment's sections list and is used as the adapter
                    // position to redraw.
                    netBankingAdapter.notifyItemChanged(addNewCardIndex)
                }

                Utils.isPaymentOptionAvailable(allBanks, "UPI") ->
                    flowState.paymentState = PaymentState.VPAEligibility

                else -> flowState.paymentState = PaymentState.MobileEligibility
            }

            // The chosen start state travels inside the payment model in the "paymentModel"
            // argument, which the WalletFragment is opened with under the "WalletFragment" tag.
            val paymentModel = Utils.getPaymentModel(upiCollectModel, flowState)
            val walletFragment = WalletFragment()
            val bundle = Bundle()
            bundle.putParcelable("paymentModel", paymentModel)
            walletFragment.arguments = bundle
            activityViewModel?.openFragment(
                walletFragment,
                "WalletFragment",
                PaymentType.UPI
            )
            AnalyticsUtils.logL2ClickEvents(
                requireContext(), PaymentType.UPI, "Other")
        } else {
            ViewUtils.showSnackBar(
                context?.getString(R.string.payu_please_try_another_payment),
                R.drawable.payu_upi,
                requireActivity()
            )
        }
    }

    override fun showChangeOfferView(show: Boolean, isValidOffer: Boolean) {
        activityViewModel?.showChangeOfferView(show, isValidOffer)
    }

    /**
     * Flags the adapter so it redraws offers, clears the user's chosen offer, and hides the
     * change-offer view, marking it as not valid.
     */
    override fun removeOffers() {
        netBankingAdapter.setOfferUpdated(true)
        InternalConfig.userSelectedOfferInfo = null
        activityViewModel?.showChangeOfferView(false, false)
    }

    /**
     * The listener is stored before validation starts, so a validateOfferEvent emitted in response
     * finds it in onValidateOfferEvent; the selected option is set on the view model before
     * validateOffer runs.
     */
    override fun validateOffer(
        paymentOptionItem: PaymentOption?,
        validateOfferResultListener: ValidateOfferResultListener,
    ) {
        validateOfferListener = validateOfferResultListener
        fragmentViewModel?.selectedPaymentOption = paymentOptionItem
        fragmentViewModel?.validateOffer()
    }

    /**
     * Holds only the most recent listener; each validateOffer call replaces it.
     */
    private var validateOfferListener: ValidateOfferResultListener? = null

    override fun showSkuBottomSheet(show: Boolean) {
        activityViewModel?.showSkuBottomSheet(show)
    }

    override fun removeOffer(isRemoveMessageAndIcon: Boolean) {
        fragmentViewModel?.removeOffer(isRemoveMessageAndIcon)
    }

    /**
     * Acts only when the selected offer is auto-apply and no payment option is selected yet. It
     * restores the user's own offer if there is one; otherwise it hides the change-offer view and
     * reloads the options for this payment type.
     */
    override fun removeOffer() {
        InternalConfig.selectedOfferInfo.let { selectedOfferInfo ->
            if (selectedOfferInfo?.isAutoApply == true && !InternalConfig.isPaymentOptionSelected) {
                if (InternalConfig.userSelectedOfferInfo != null) {
                    activityViewModel?.updateUserSelectedOffer()
                    activityViewModel?.showChangeOfferView(true)
                } else {
                    activityViewModel?.showChangeOfferView(false)
                    paymentType?.let {
                        fragmentViewModel?.reloadOptions(it)
                    }
                }
            }
        }
    }

    override fun getCurrentFocus(): View? {
        return requireActivity().currentFocus
    }

    /**
     * The callback runs only when the search field was focused and has just lost focus; otherwise
     * nothing happens.
     */
    override fun clearFocus(callback: () -> Unit) {
        val searchSrcText: EditText? = requireActivity().findViewById(R.id.search_src_text)
        if ((searchSrcText?.hasFocus()) == true) {
            searchSrcText.clearFocus()
            callback.invoke()
        }
    }

    /**
     * Sets the LiveData value directly, so this must be called on the main thread.
     */
    override fun hideBottomSheet() {
        activityViewModel?.hideBottomSheetEvent?.value = true
    }

    override fun updateOffer() {
        activityViewModel?.updateOffer()
    }

    override fun updateSelectedOfferForUserSelected() {
        activityViewModel?.updateUserSelectedOffer()
    }

    /**
     * Only the message and icon reach the snackbar.
     */
    override fun showSnackBar(
        message: String?,
        icon: Int?,
        color: Int?,
    ) {
        ViewUtils.showSnackBar(
            message, icon, requireActivity()
        )
    }

    /**
     * requireActivity throws if the fragment is no longer attached, so this check holds only while
     * it is attached.
     */
    override fun isActivityAlive(): Boolean {
        return !requireActivity().isFinishing && !requireActivity().isDestroyed
    }
}
