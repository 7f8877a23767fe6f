package com.payu.ui.model.models

import androidx.fragment.app.FragmentManager
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.model.listeners.OnBankAdapterListener
import com.payu.ui.model.listeners.OnNetBankingAdapterListener

/** The sections of a bank list screen, in the order they are added. */
sealed class AdapterViewSections {
    class Summary(val summary: String) : AdapterViewSections()

    /**
     * SearchSection and Offer carry no data. Each stands only for its view in the list.
     */
    class SearchSection : AdapterViewSections()

    /** The popular banks, as tiles; each pays like a row of the list. */
    class TopBanks(
        val paymentType: PaymentType,
        val banks: ArrayList<PaymentOption>,
        val paymentState: PaymentState?,
        val fragmentManager: FragmentManager,
        val bankListener: OnBankAdapterListener,
        val netBankingListener: OnNetBankingAdapterListener
    ) : AdapterViewSections()

    class Offer : AdapterViewSections()

    /** A row that opens another way to pay (a UPI ID, another currency). */
    data class AddNewCard(
        val title: String?,
        val subTitle: String?,
        val showIcon: Boolean,
        val showArrow: Boolean,
        val icon: Int?,
        val isEnabled: Boolean,
        val isCurrencyRow: Boolean,
        val isExpanded: Boolean
    ) : AdapterViewSections()
}
