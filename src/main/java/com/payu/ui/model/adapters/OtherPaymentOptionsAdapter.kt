/*
 * Shows the merchant's payment modes in a RecyclerView through PaymentOptionViewHolder and
 * decides, on a click, how the chosen mode goes on. A click hands the mode to the screen's
 * listener and takes its first option whose bank is not down. It then weighs that option against
 * the offer held in InternalConfig.selectedOfferInfo, validating it through the listener before
 * going on. goOn sends a BNPL mode that has such an option to the verification sheet and
 * everything else back to the listener. The companion's showVerificationSheet verifies the input
 * through the API layer once before it builds the sheet, again on each verify click, and pays on
 * Proceed.
 */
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
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.BottomSheetValidateApiListener
import com.payu.ui.model.listeners.BottomSheetVerificationListener
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.OnOtherPaymentOptionsAdapterListener
import com.payu.ui.model.listeners.ValidateOfferResultListener
import com.payu.ui.model.models.VerificationResult
import com.payu.ui.model.utils.Utils
import com.payu.ui.view.customViews.VerificationBottomSheet

/** The merchant's payment modes, one row each, with the tag of an offer that applies. */
class OtherPaymentOptionsAdapter(
    private val listener: OnOtherPaymentOptionsAdapterListener,
    private val validateApiListener: BottomSheetValidateApiListener,
    private val paymentModes: ArrayList<PaymentMode>,
    private val fragmentManager: FragmentManager,
    private val offerApplyListener: OfferApplyListener
) : RecyclerView.Adapter<PaymentOptionViewHolder>() {

    /**
     * Every row uses the same layout, so there is a single view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PaymentOptionViewHolder.create(parent, R.layout.payu_item_payment_option)

    override fun getItemCount() = paymentModes.size

    override fun onBindViewHolder(holder: PaymentOptionViewHolder, position: Int) {
        val mode = paymentModes[position]
        holder.bind(mode, mode.name, mode.l1OptionSubText) {
            listener.setSelectedPaymentMode(it)
            // Null when the mode has no options or every bank is down; the offer checks are then
            // skipped and goOn gets null, so even a BNPL mode goes to otherOptionSelected.
            val option = it.optionDetail?.firstOrNull { option -> !option.bankDown }
            when {
                // With no option or no offer in force there is nothing to validate, so the mode
                // goes straight on.
                option == null || InternalConfig.selectedOfferInfo == null -> goOn(it, option)
                // Under an offer that does not cover the mode, the payer is told; under one that does, the option is
                // selected and the offer checked for it before it goes on (a failure shows in a snackbar).
                it.type?.let { type -> Utils.isOfferAvailableInPaymentType(type) } != true -> listener.showOfferNotAvailableSnackBar()
                else -> {
                    listener.updateSelectedPaymentOption(option)
                    listener.validate(option, object : ValidateOfferResultListener {
                        override fun onValidateOfferResponse(isValid: Boolean) {
                            // Only a valid response goes on; an invalid one does nothing more in
                            // this adapter.
                            if (isValid) goOn(it, option)
                        }
                    })
                }
            }
        }
    }

    /**
     * The sheet needs an option to verify and pay with, so a BNPL mode without one falls to
     * otherOptionSelected like any other type.
     */
    private fun goOn(mode: PaymentMode, option: PaymentOption?) {
        if (mode.type == PaymentType.BNPL && option != null) showVerificationSheet(fragmentManager, option, validateApiListener, offerApplyListener)
        else listener.otherOptionSelected(mode)
    }

    companion object {
        /**
         * Passed to the sheet builder together with the fragment manager.
         */
        private const val VERIFICATION_SHEET_TAG = "VerificationBottomSheet"

        /**
         * Pay Later with the payer's phone number, or a saved UPI ID: it is verified first, and the sheet shows it verified
         * (a UPI ID with the payer's name), or opens for editing when that fails. Proceed pays.
         */
        fun showVerificationSheet(fragmentManager: FragmentManager, option: PaymentOption,
                                  validateApiListener: BottomSheetValidateApiListener, offerApplyListener: OfferApplyListener) {
            // Without an API layer nothing happens: there is no verification and no sheet.
            val apiLayer = SdkUiInitializer.apiLayer ?: return
            // Non-null only for a UPIOption with a vpa, and that alone selects the UPI ID flow;
            // any other option, or a UPIOption with a null vpa, verifies a phone number.
            val vpa = (option as? UPIOption)?.vpa
            // The phone number from the payment params, or an empty string when there is none;
            // even an empty one is sent to verify.
            val input = vpa ?: apiLayer.payUPaymentParams?.phone.orEmpty()
            // The third argument is true for a UPI ID, and the sheet is built only once this first
            // answer arrives.
            apiLayer.verifyPaymentInput(option, input, vpa != null) { verified, name ->
                val builder = VerificationBottomSheet.VerificationBottomSheetBuilder(fragmentManager, VERIFICATION_SHEET_TAG)
                builder.apply {
                    if (vpa == null) {
                        usePhoneNumber = true
                        phoneNumber = input
                    } else {
                        upiId = vpa
                        // The payer's name is kept only when verification passed, else null.
                        verifiedResult = name.takeIf { verified }
                    }
                    // Seeds the sheet with the first check's outcome, so it opens either verified
                    // or ready for editing.
                    verificationState.value = verified
                    paymentOption = option
                    // The second argument is true only when the option has an image URL.
                    imageParam = ImageParam(option, option.imageUrl != null, R.drawable.payu_option_placeholder)
                    bottomSheetType = BottomSheetType.L1_BOTTOM_SHEET
                    verificationListener = object : BottomSheetVerificationListener {
                        override fun onClick(view: View, builder: VerificationBottomSheet.VerificationBottomSheetBuilder) {
                            // Rereads the builder's current phone number or UPI ID, which is
                            // whatever the payer edited, using an empty string when null. The
                            // result carries the name for a UPI ID (empty for a phone number), and
                            // the error text only when the check fails.
                            apiLayer.verifyPaymentInput(option, (if (vpa == null) builder.phoneNumber else builder.upiId).orEmpty(), vpa != null) { ok, result ->
                                builder.onResult(VerificationResult(ok, if (vpa == null) "" else result.orEmpty(), view.context.getString(
                                    if (vpa == null) R.string.payu_invalid_mobile_number else R.string.payu_invalid_upi_id).takeUnless { ok }))
                            }
                        }
                    }
                }.setTitle(option.bankName).setValidateApiListener(validateApiListener).setOfferApplyListener(offerApplyListener)
                    .setProceedClickListener {
                        // Paying keeps the offer that closing the sheet would drop.
                        InternalConfig.removeOfferIfNeeded = false
                        // Writes the edited value back onto the option before paying; vpa is
                        // non-null only when the option is a UPIOption, so every other case stores
                        // the phone number.
                        if (option is UPIOption && vpa != null) option.vpa = builder.upiId else option.phoneNumber = builder.phoneNumber
                        apiLayer.makePayment(option)
                    }.build().show()
            }
        }
    }
}
