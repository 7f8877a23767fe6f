package com.payu.ui.model.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.PaymentMode
import com.payu.ui.R

/** The recommended options as tiles; a tile with a name of its own (the vault's unlock tile) shows that name. */
class RecommendedOptionAdapter(private val options: ArrayList<PaymentMode>) :
    RecyclerView.Adapter<PaymentOptionViewHolder>() {
    /**
     * Clicks do nothing until setOnItemClickListener is called. Bound rows read onItemClick at
     * click time, so a listener set later still reaches them.
     */
    private var onItemClick: (PaymentMode) -> Unit = {}

    fun setOnItemClickListener(listener: (PaymentMode) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PaymentOptionViewHolder.create(parent, R.layout.payu_item_recommended_option)

    override fun getItemCount() = options.size

    override fun onBindViewHolder(holder: PaymentOptionViewHolder, position: Int) {
        val mode = options[position]
        val option = mode.optionDetail?.firstOrNull()
        // The mode's own name wins over the first option's bank name.
        holder.bind(mode, mode.name ?: option?.bankName, mode.l1OptionSubText) { onItemClick(it) }
    }
}
