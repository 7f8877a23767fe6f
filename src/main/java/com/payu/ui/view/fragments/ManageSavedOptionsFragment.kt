/*
 * Lists the saved payment options given in the arguments, with a remove action on each row. Sodexo
 * entries are set aside and not shown. When a removal succeeds, the row leaves the list and the
 * activity's OfferViewModel gets the new saved list, the Sodexo entries first and then the
 * remaining options.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.viewmodel.OfferViewModel

/** The saved options given in "PayUSavedCards", each of which but Sodexo the user can remove from the vault. */
class ManageSavedOptionsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.payu_fragment_manage_saved_options, container, false)
        val viewModel = ViewModelProvider(requireActivity()).get(OfferViewModel::class.java)
        // For example, [card A, Sodexo S, wallet W] gives sodexo [S] and options [A, W]; removing
        // A later publishes [S, W].
        val (sodexo, options) = arguments?.getParcelableArrayList<PaymentMode>("PayUSavedCards").orEmpty()
            .partition { it.type == PaymentType.SODEXO }.let { it.first to ArrayList(it.second) }
        view.requireViewById<RecyclerView>(R.id.rvManageOptions).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.payu_item_manage_option, parent, false)) {}

                override fun getItemCount() = options.size

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val mode = options[position]
                    // A mode with no option detail leaves its row without new text or a click
                    // handler.
                    val option = mode.optionDetail?.firstOrNull() ?: return
                    holder.itemView.requireViewById<TextView>(R.id.tvOptionName).text = option.bankName
                    // The phone number is shown when there is no sub text.
                    holder.itemView.requireViewById<TextView>(R.id.tvOptionSubText).text = option.subText ?: option.phoneNumber
                    holder.itemView.requireViewById<View>(R.id.tvRemoveOption).setOnClickListener {
                        // Nothing happens when the API layer is null, and a false result leaves
                        // the list as it was.
                        SdkUiInitializer.apiLayer?.deleteSavedOption(requireContext(), option) { deleted ->
                            if (!deleted) return@deleteSavedOption
                            options.remove(mode)
                            // A full refresh, because remove gives no position.
                            notifyDataSetChanged()
                            // A new list instance, so that observers of savedCards receive a new
                            // value.
                            viewModel.savedCards.value = ArrayList(sodexo + options)
                        }
                    }
                }
            }
        }
        return view
    }
}
