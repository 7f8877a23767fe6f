/*
 * Binds each tenure to a RadioButton row labelled with its months and two-decimal EMI amount, and
 * checks only the row at selectedPosition. A tap stores the row's position, redraws every row so
 * the old check clears, then passes that option to the listener.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentOption
import com.payu.ui.R

/** The EMI tenures of the card's bank as single-choice rows; a tap selects its row and tells the listener. */
class EmiTenuresAdapter(
    private var tenures: ArrayList<PaymentOption>?,
    private val listener: OnTenureSelectedListener
) : RecyclerView.Adapter<EmiTenuresAdapter.TenureViewHolder>() {
    /**
     * -1 matches no position, so no row is checked until a tap or setSelectedPosition.
     */
    private var selectedPosition = -1

    interface OnTenureSelectedListener {
        fun onTenureSelected(option: EMIOption)
    }

    class TenureViewHolder(val button: RadioButton) : RecyclerView.ViewHolder(button)

    /** Selects a row, -1 for none. */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        /**
         * A full redraw, because both the old and the new checked rows change.
         */
        notifyDataSetChanged()
    }

    /** New tenures; the selected row stays. */
    fun setList(list: ArrayList<PaymentOption>) {
        // The selection is kept by index, so after a new list it marks whichever tenure now sits
        // at that position.
        tenures = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TenureViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.payu_item_emi_tenure, parent, false) as RadioButton
    )

    override fun getItemCount() = tenures?.size ?: 0

    override fun onBindViewHolder(holder: TenureViewHolder, position: Int) {
        // Every item must be an EMIOption and the list must be set when a row binds, or this
        // throws.
        val option = tenures!![position] as EMIOption
        // For example 6 months at 1234.5 fills the string with 6 and "1234.50".
        holder.button.text = holder.button.context.getString(R.string.payu_emi_tenure, option.months, "%.2f".format(option.emiAmount))
        holder.button.isChecked = position == selectedPosition
        holder.button.setOnClickListener {
            // adapterPosition rather than the bound position, so a row that has moved reports
            // where it now is.
            setSelectedPosition(holder.adapterPosition)
            listener.onTenureSelected(option)
        }
    }
}
