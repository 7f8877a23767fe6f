/*
 * Lists the vault's saved modes in the shared row layout. Each row's title is the bank name of the
 * mode's first option, and its subtitle is that option's subtext, or else its phone number. A
 * click goes to OnQuickOptionAdapterListener.
 */
package com.payu.ui.model.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.PaymentMode
import com.payu.ui.R

/** The options saved in the user's vault, one row each. */
class QuickOptionsAdapter(
    private var quickOptions: ArrayList<PaymentMode>,
    private val listener: OnQuickOptionAdapterListener
) : RecyclerView.Adapter<PaymentOptionViewHolder>() {

    interface OnQuickOptionAdapterListener {
        fun onItemClick(option: PaymentMode)
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    fun setQuickOptionList(list: ArrayList<PaymentMode>) {
        quickOptions = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PaymentOptionViewHolder.create(parent, R.layout.payu_item_payment_option)

    override fun getItemCount() = quickOptions.size

    override fun onBindViewHolder(holder: PaymentOptionViewHolder, position: Int) {
        val mode = quickOptions[position]
        val option = mode.optionDetail?.firstOrNull()
        // A mode with no options gets a null title and a hidden subtitle.
        holder.bind(mode, option?.bankName, option?.subText ?: option?.phoneNumber) { listener.onItemClick(it) }
    }
}
