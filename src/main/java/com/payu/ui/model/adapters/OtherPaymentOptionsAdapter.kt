package com.payu.ui.model.adapters

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.BottomSheetType
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.BottomSheetValidateApiListener
import com.payu.ui.model.listeners.BottomSheetVerificationListener
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.OnOtherPaymentOptionsAdapterListener
import com.payu.ui.model.models.VerificationResult
import com.payu.ui.view.customViews.VerificationBottomSheet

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
            val option = it.optionDetail?.firstOrNull { option -> !option.bankDown }
            if (it.type == PaymentType.BNPL && option != null) showVerificationSheet(option)
            else listener.otherOptionSelected(it)
        }
    }

    /** Pay Later: the payer's phone number is verified with the option in a sheet, whose Proceed pays. */
    private fun showVerificationSheet(option: PaymentOption) {
        val builder = VerificationBottomSheet.VerificationBottomSheetBuilder(fragmentManager, VERIFICATION_SHEET_TAG)
        builder.apply {
            usePhoneNumber = true
            phoneNumber = SdkUiInitializer.apiLayer?.payUPaymentParams?.phone
            paymentOption = option
            imageParam = ImageParam(option, option.imageUrl != null, R.drawable.payu_option_placeholder)
            bottomSheetType = BottomSheetType.L1_BOTTOM_SHEET
            verificationListener = object : BottomSheetVerificationListener {
                override fun onClick(view: View, builder: VerificationBottomSheet.VerificationBottomSheetBuilder) {
                    SdkUiInitializer.apiLayer?.verifyPaymentInput(option, builder.phoneNumber.orEmpty(), false) { verified, _ ->
                        builder.onResult(VerificationResult(verified, "",
                            view.context.getString(R.string.payu_invalid_mobile_number).takeUnless { verified }))
                    }
                }
            }
        }.setTitle(option.bankName).setValidateApiListener(validateApiListener).setOfferApplyListener(offerApplyListener)
            .setProceedClickListener {
                // Paying keeps the offer that closing the sheet would drop.
                InternalConfig.removeOfferIfNeeded = false
                option.phoneNumber = builder.phoneNumber
                SdkUiInitializer.apiLayer?.makePayment(option)
            }.build().show()
    }

    private companion object {
        const val VERIFICATION_SHEET_TAG = "VerificationBottomSheet"
    }
}
