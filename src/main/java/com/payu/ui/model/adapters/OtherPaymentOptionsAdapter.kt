package com.payu.ui.model.adapters

import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.PaymentMode
import com.payu.ui.R
import com.payu.ui.model.listeners.BottomSheetValidateApiListener
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.OnOtherPaymentOptionsAdapterListener

/** The merchant's payment modes, one row each, with the tag of an offer that applies. */
class OtherPaymentOptionsAdapter(
    private val listener: OnOtherPaymentOptionsAdapterListener,
    private val validateApiListener: BottomSheetValidateApiListener,
    private val paymentModes: ArrayList<PaymentMode>,
    private val fragmentManager: FragmentManager,
    private val offerApplyListener: OfferApplyListener
) : RecyclerView.Adapter<PaymentOptionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PaymentOptionViewHolder.create(parent, R.layout.payu_item_payment_option)

    override fun getItemCount() = paymentModes.size

    override fun onBindViewHolder(holder: PaymentOptionViewHolder, position: Int) {
        val mode = paymentModes[position]
        holder.bind(mode, mode.name, mode.l1OptionSubText) {
            listener.setSelectedPaymentMode(it)
            listener.otherOptionSelected(it)
        }
    }
}
