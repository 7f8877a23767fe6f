/*
 * Binds a fixed list of strings to chip views by position, with no selection state; the list is
 * given once at construction and the item count is its size.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R

/** A row of chips (bank codes, UPI handles); a tap hands the chip's text on. */
class HorizontalAdapter(private val items: ArrayList<String>, private val onItemClick: (String) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The holder adds nothing: binding reaches the chip through itemView, which the chip layout
     * must make a TextView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.payu_item_chip, parent, false)) {}

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = items[position]
        // The click reads the position captured at bind time, not the holder's current position.
        holder.itemView.setOnClickListener { onItemClick(items[position]) }
    }
}
