/*
 * Shows the saved card options as a list, using an adapter whose clicks go to an OfferViewModel
 * shared across the activity. When the container is laid out, refreshLayout stores the measured
 * height in ViewUtils, either as the height without the add-card row or with it, depending on the
 * "should_hide_add_card" argument. The view models come from the activity, so other fragments of
 * the same screen see the same instances.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.model.adapters.QuickOptionsAdapter
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.CardHeightViewModel
import com.payu.ui.viewmodel.OfferViewModel

/**
 * The saved cards given in "PayUSavedCards"; once laid out it publishes its height (CardLayoutListener).
 */
class CardListFragment : Fragment(), QuickOptionsAdapter.OnQuickOptionAdapterListener {
    @JvmField
    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    @JvmField
    var isSavedCard: Boolean = false
    @JvmField
    var cardHeightViewModel: CardHeightViewModel? = null
    @JvmField
    var cardContainer: View? = null
    @JvmField
    var cachedHeight: Int? = 0
    private var offerViewModel: OfferViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.payu_fragment_card_list, container, false)
        // A missing argument counts as false, so the height is stored as the one with the add-card
        // row.
        isSavedCard = arguments?.getBoolean("should_hide_add_card") == true
        offerViewModel = ViewModelProvider(requireActivity()).get(OfferViewModel::class.java)
        cardHeightViewModel = ViewModelProvider(requireActivity()).get(CardHeightViewModel::class.java)
        // Only CARD entries are kept; a missing list gives an empty one.
        val cards = ArrayList(arguments?.getParcelableArrayList<PaymentMode>("PayUSavedCards").orEmpty()
            .filter { it.type == PaymentType.CARD })
        view.requireViewById<RecyclerView>(R.id.rvSavedCards).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = QuickOptionsAdapter(cards, this@CardListFragment)
        }
        cardContainer = view.findViewById(R.id.cardContainer)
        cardContainer?.viewTreeObserver?.addOnGlobalLayoutListener(CardLayoutListener(this))
        return view
    }

    override fun onItemClick(option: PaymentMode) {
        // A picked card goes to the activity's OfferViewModel, where other fragments can react to
        // it.
        offerViewModel?.onPaymentModeClicked(option)
    }

    /** After a layout pass: the heights are kept for the next time and the list stops listening. */
    fun refreshLayout() {
        // Nothing is stored while the container is null.
        val height = cardContainer?.measuredHeight ?: return
        // For example, a list that hides the add card and measures 480 px sets savedCardHeight to
        // 480 and leaves the other height as it was.
        if (isSavedCard) ViewUtils.savedCardHeight = height else ViewUtils.savedCardHeightWithAddCard = height
        // Removes whatever listener is held in layoutListener from the container's observer.
        cardContainer?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
    }
}
