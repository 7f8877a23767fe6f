/*
 * Every setter goes through update, which applies the change and rebuilds rows: one flat list of
 * section markers, OfferInfo, the all-banks heading String and PaymentOption, followed by a full
 * redraw. getItemViewType picks a layout by each row's class and onBindViewHolder binds by the
 * same class test. Choosing a row checks the offers for its pg category and bank code before
 * bankListener hears of it, and Pay goes through listener.validateOffer to the API layer only if
 * the offer is valid and the activity is alive.
 */
package com.payu.ui.model.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.BottomSheetType
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.OnBankAdapterListener
import com.payu.ui.model.listeners.OnNetBankingAdapterListener
import com.payu.ui.model.listeners.OnOfferDetailsListener
import com.payu.ui.model.listeners.ValidateOfferResultListener
import com.payu.ui.model.models.AdapterViewSections
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.customViews.VerificationBottomSheet

/**
 * A payment mode's list screen: summary, search, popular banks, offers (one row each in the offers
 * mode, without an Offer section), the list (filtered by the search) and the add-new row. A chosen
 * row shows Pay, which validates the offers in force and then pays, or moves the option to its
 * payment step (paymentState) through the API layer.
 */
class NetBankingAdapter(
    private val paymentState: PaymentState?,
    private val bankListener: OnBankAdapterListener,
    private val offerListener: OnOfferDetailsListener,
    private val listener: OnNetBankingAdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * update sorts these by type, so the order they are added in matters only among sections of
     * the same type.
     */
    private val sections = ArrayList<AdapterViewSections>()
    /**
     * The full bank list; rows hold only the names that match query.
     */
    private var banks = ArrayList<PaymentOption>()
    /**
     * One row each when no Offer section exists; otherwise their titles are joined inside the
     * Offer row.
     */
    private var offers = ArrayList<OfferInfo>()
    /**
     * A case-insensitive substring match on bankName, changed only by the search field.
     */
    private var query = ""
    /**
     * Compared by identity, so after setBankListData gives new objects no row shows Pay until one
     * is chosen again.
     */
    private var selected: PaymentOption? = null
    /**
     * Heading above the bank rows, listed only while at least one bank matches the query.
     */
    private var allBanksText: String? = null
    /**
     * Only an explicit false hides the top banks; null keeps them.
     */
    private var displayTopBanks = true
    /**
     * Only an explicit true hides search; null keeps it shown.
     */
    private var hideSearchView = false
    private var showOfferInUpiCollect = false
    /**
     * When on, the add-new row's subtitle shows even on rows that are not currency rows.
     */
    private var showTezOmni = false
    /**
     * The RecyclerView's positions index into this list, which update rebuilds after every change.
     */
    private var rows: List<Any> = emptyList()

    /**
     * Sections are a plain list, so adding the same section twice gives two rows.
     */
    fun addSection(section: AdapterViewSections) = update { sections.add(section) }

    /**
     * Removes only the first section equal to the one given.
     */
    fun removeSections(section: AdapterViewSections) = update { sections.remove(section) }

    fun setDisplayTopBanks(display: Boolean?) = update { displayTopBanks = display != false }

    fun setHideSearchView(hide: Boolean?) = update { hideSearchView = hide == true }

    fun setOfferListData(list: ArrayList<OfferInfo>) = update { offers = list }

    /**
     * Each option becomes an offer titled with its bank name; the other OfferInfo fields keep
     * their defaults.
     */
    fun setSkuOfferListData(list: ArrayList<PaymentOption>) = update {
        offers = ArrayList(list.map { OfferInfo().apply { title = it.bankName } })
    }

    fun setBankListData(list: ArrayList<PaymentOption>) = update { banks = list }

    /**
     * Drops every TopBanks section before adding, so repeated calls leave only the newest one.
     */
    fun updateTopBanks(topBanks: AdapterViewSections.TopBanks) = update {
        sections.removeAll { it is AdapterViewSections.TopBanks }
        sections.add(topBanks)
    }

    /**
     * With no banks the all-banks heading also goes, since it needs a match.
     */
    fun setClearBankAdapter() = update { banks = ArrayList() }

    /**
     * Redraws without rebuilding rows; false does nothing.
     */
    fun setOfferUpdated(updated: Boolean) {
        if (updated) notifyDataSetChanged()
    }

    fun setAllBanksText(text: String) = update { allBanksText = text }

    /** With Google Pay by phone number (TEZOMNI) offered, the UPI ID row says that it takes a phone number too. */
    fun setShowTezOmniView(show: Boolean?) = update { showTezOmni = show == true }

    fun setShowOfferViewInUPICollect(show: Boolean?) = update { showOfferInUpiCollect = show == true }

    /**
     * Hides Pay on every row without telling bankListener.
     */
    fun setResetBankSelection() = update { selected = null }

    /** Changes the screen's data and lays out its rows again, in their fixed order. */
    private fun update(change: () -> Unit) {
        change()
        // Filtered before rows are built so the heading can tell whether any bank matches.
        val filtered = banks.filter { it.bankName.contains(query, ignoreCase = true) }
        // The order is fixed: summary, search unless hidden, top banks if shown, the Offer section
        // when there are offers, loose offers when no Offer section exists, heading, matching
        // banks, add-new; a section of any other type gets no row. For example, with Summary,
        // SearchSection and Offer sections, two offers and three banks of which one contains "hd",
        // rows are Summary, SearchSection, Offer, heading, that bank.
        rows = sections.filterIsInstance<AdapterViewSections.Summary>() +
                sections.filter { it is AdapterViewSections.SearchSection && !hideSearchView } +
                sections.filter { it is AdapterViewSections.TopBanks && displayTopBanks } +
                sections.filter { it is AdapterViewSections.Offer && offers.isNotEmpty() } +
                offers.takeIf { sections.none { it is AdapterViewSections.Offer } }.orEmpty() +
                listOfNotNull(allBanksText?.takeIf { filtered.isNotEmpty() }) + filtered +
                sections.filterIsInstance<AdapterViewSections.AddNewCard>()
        // Every change ends in a full redraw, so all view types and positions are worked out
        // again.
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    /**
     * The layout id is the view type, so onCreateViewHolder inflates it directly; Summary, Offer,
     * OfferInfo and the heading String all share the text layout.
     */
    override fun getItemViewType(position: Int) = when (val row = rows[position]) {
        is AdapterViewSections.SearchSection -> R.layout.payu_item_nb_search
        is AdapterViewSections.TopBanks -> R.layout.payu_item_nb_top_banks
        is AdapterViewSections.AddNewCard -> R.layout.payu_item_nb_add_new
        is PaymentOption -> R.layout.payu_item_nb_bank
        else -> R.layout.payu_item_nb_text
    }

    /**
     * The holder keeps no views; each bind looks them up by id.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // Branches follow the same class tests as getItemViewType, so each view has the ids its
        // branch asks for.
        when (val row = rows[position]) {
            is AdapterViewSections.Summary -> view.requireViewById<TextView>(R.id.tvSectionText).text = row.summary
            is AdapterViewSections.Offer -> {
                // One title per line; a null title gives a blank line.
                view.requireViewById<TextView>(R.id.tvSectionText).text = offers.joinToString("\n") { it.title.orEmpty() }
                view.setOnClickListener { offerListener.updateOffer() }
            }
            is String -> view.requireViewById<TextView>(R.id.tvSectionText).text = row
            is OfferInfo -> view.requireViewById<TextView>(R.id.tvSectionText).text = row.title
            is AdapterViewSections.SearchSection -> bindSearch(view.requireViewById(R.id.svBanks))
            is AdapterViewSections.TopBanks -> view.requireViewById<RecyclerView>(R.id.rvTopBanks).apply {
                // Each bank is wrapped in its own PaymentMode for RecommendedOptionAdapter, and a
                // tap unwraps its first option detail; a new adapter is built on every bind from
                // the section's current banks.
                layoutManager = GridLayoutManager(context, TOP_BANK_COLUMNS)
                adapter = RecommendedOptionAdapter(ArrayList(row.banks.map { bank ->
                    PaymentMode().apply { optionDetail = arrayListOf(bank) }
                })).apply { setOnItemClickListener { mode -> showTopBankSheet(context, row, mode.optionDetail!!.first()) } }
            }
            is AdapterViewSections.AddNewCard -> {
                view.requireViewById<TextView>(R.id.tvAddNewTitle).text = row.title
                view.requireViewById<TextView>(R.id.tvAddNewSubTitle).apply {
                    text = row.subTitle
                    // The subtitle shows on currency rows or when TEZOMNI is offered, and is
                    // hidden otherwise.
                    visibility = if (row.isCurrencyRow || showTezOmni) View.VISIBLE else View.GONE
                }
                // With no icon the image view is left as it is.
                row.icon?.let { view.requireViewById<ImageView>(R.id.ivAddNewIcon).setImageResource(it) }
                view.setOnClickListener { bankListener.addNewCard() }
            }
            is PaymentOption -> bindOption(view, row)
        }
    }

    private fun bindSearch(searchView: SearchView) {
        // Puts back the current query without submitting, so a rebound field shows what was typed.
        searchView.setQuery(query, false)
        searchView.queryHint = searchView.context.getString(R.string.payu_search_bank)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting only clears focus; returning false leaves the SearchView's own submit
            // handling in place.
            override fun onQueryTextSubmit(text: String?) = false.also { listener.clearFocus { } }

            override fun onQueryTextChange(text: String?): Boolean {
                // A null query counts as empty, which lists every bank.
                query = text.orEmpty()
                // Found before the rebuild; rows up to and including the search row do not depend
                // on the query, so its position stays the same.
                val searchRow = rows.indexOfFirst { it is AdapterViewSections.SearchSection }
                update { }
                // The search row keeps its view, so typing goes on in the same field.
                if (searchRow >= 0) notifyItemRangeChanged(searchRow + 1, rows.size - searchRow - 1)
                // true marks the change as handled.
                return true
            }
        })
    }

    private fun bindOption(view: View, option: PaymentOption) {
        view.requireViewById<TextView>(R.id.tvOptionName).text = option.bankName
        view.requireViewById<TextView>(R.id.tvOptionSubText).apply {
            text = option.subText
            // A null or empty subText hides the line.
            visibility = if (option.subText.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        // The offer tag shows only when an offer has been chosen and it applies to this option's
        // payment type; a null paymentType hides it.
        view.requireViewById<View>(R.id.tvOfferTag).visibility =
            if (InternalConfig.selectedOfferInfo != null && option.paymentType?.let { Utils.isOfferAvailableInPaymentType(it) } == true) View.VISIBLE
            else View.GONE
        val pay = view.requireViewById<Button>(R.id.btnBankPay)
        // Only the selected row, matched by identity, shows Pay.
        pay.visibility = if (option === selected) View.VISIBLE else View.GONE
        // Pay skips selection and goes straight to offer validation and payment.
        pay.setOnClickListener { validateAndPay(option) }
        view.setOnClickListener {
            // An EMI option goes to the listener and is never selected here; tapping the selected
            // row again clears it; any other row is chosen without starting payment.
            when {
                option is EMIOption -> bankListener.emiSelected(option)
                option === selected -> {
                    selected = null
                    bankListener.itemUnSelected()
                    // The redraw hides Pay on the row just cleared.
                    notifyDataSetChanged()
                }
                else -> choose(option, false)
            }
        }
    }

    /** Selects a row; the offers in force are checked for it first, so that the amount shown has their discount. */
    private fun choose(option: PaymentOption, autoOpen: Boolean) {
        // Set first so the callback's identity test can tell whether a later tap has replaced this
        // option.
        selected = option
        // Any otherParams that is not a HashMap gives null params to the pg and bank code lookups.
        val params = option.otherParams as? HashMap<String, Any?>
        // The offer category comes from the option's pg value and the bank code narrows it;
        // bankListener hears of the choice only when the check calls back and the option is still
        // the one selected.
        Utils.validateSelectedOffers(Utils.getCategoryForOffer(Utils.getValueFromPaymentOption("pg", params)),
            Utils.getValueFromPaymentOption("bankCode", params)) { if (selected === option) bankListener.itemSelected(option, autoOpen) }
        // Redraws at once, so Pay shows before the check ends.
        notifyDataSetChanged()
        // True only from the top-bank sheet, where choosing also pays.
        if (autoOpen) validateAndPay(option)
    }

    private fun validateAndPay(option: PaymentOption) {
        // Nothing happens on an invalid offer, a finished activity or a missing API layer.
        listener.validateOffer(option, object : ValidateOfferResultListener {
            override fun onValidateOfferResponse(isValid: Boolean) {
                if (!isValid || !listener.isActivityAlive()) return
                val apiLayer = SdkUiInitializer.apiLayer ?: return
                val state = paymentState
                // With no paymentState the option is paid at once; otherwise it becomes a payment
                // model in that state, with a toolbar showing its additional charge when a host
                // activity is attached.
                if (state == null) apiLayer.makePayment(option)
                else apiLayer.updatePaymentState(Utils.getPaymentModel(option, PaymentFlowState().apply { paymentState = state }),
                    apiLayer.hostActivity?.let { ViewUtils.getToolbar(it, option.additionalCharge) })
            }
        })
    }

    /** A popular bank's tile asks in a sheet to pay the amount with it; Proceed pays as a chosen row does. */
    private fun showTopBankSheet(context: Context, section: AdapterViewSections.TopBanks, bank: PaymentOption) {
        // Built on each tap and shown through the section's fragment manager.
        VerificationBottomSheet.VerificationBottomSheetBuilder(section.fragmentManager, VERIFICATION_SHEET_TAG).apply {
            paymentOption = bank
            // The bank's image is used when it has a URL, the placeholder otherwise.
            imageParam = ImageParam(bank, bank.imageUrl != null, R.drawable.payu_option_placeholder)
            bottomSheetType = BottomSheetType.L2_TOP_BANKS
        }.setTitle(bank.bankName).setOfferApplyListener(section.netBankingListener)
            .setMessage(context.getString(R.string.payu_pay_amount_with_bank, SdkUiInitializer.apiLayer?.payUPaymentParams?.amount, bank.bankName))
            .setProceedClickListener {
                // Paying keeps the offer that closing the sheet would drop.
                InternalConfig.removeOfferIfNeeded = false
                // true both selects the bank and starts payment.
                choose(bank, true)
            }.build().show()
    }

    private companion object {
        const val TOP_BANK_COLUMNS = 4
        /**
         * Tag that the sheet is shown under in the section's fragment manager.
         */
        const val VERIFICATION_SHEET_TAG = "VerificationBottomSheet"
    }
}
