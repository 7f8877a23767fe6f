/*
 * Converts QuickPay options and checkout state into the PaymentMode list used for global vault
 * modes. Sodexo modes read from CheckoutState come first. Then each QuickPayOption, sorted by
 * ascending priority, is mapped by its mode code through toPaymentType. CARD, UPI and BNPL options
 * are built by CardOptions, UpiOptionBuilder and BnplOptions, while NB and WALLET options are
 * built inline. CheckoutState.paymentDetails, apiLayer and sodexoSourceId are read, not written,
 * so they must be populated before buildPaymentModes is called.
 */
package com.payu.checkoutpro.RECoverter

import android.content.Context
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SodexoCardOption
import com.payu.base.models.WalletOption
import com.payu.checkoutpro.utils.CheckoutState
import com.payu.checkoutpro.utils.ParamsFactory
import com.payu.india.Model.QuickPay.QuickPayOption
import java.util.Locale

object QuickPayConverter {
    /**
     * "cc" and "dc" both map to CARD and "cashcard" to WALLET. Any other code is matched against
     * enum names after uppercasing, so "upi" gives UPI and "nb" gives NB. An unmatched code gives
     * null.
     */
    fun toPaymentType(code: String): PaymentType? = when (code) {
        "cc", "dc" -> PaymentType.CARD
        "cashcard" -> PaymentType.WALLET
        else -> PaymentType.values().find { it.name == code.uppercase(Locale.ROOT) }
    }

    fun buildPaymentModes(
        context: Context,
        list: ArrayList<QuickPayOption>
    ): ArrayList<PaymentMode> {
        val modes: ArrayList<PaymentMode> = ArrayList()
        val txnDetails: java.util.ArrayList<PaymentMode> = ArrayList()
        var isOptionFromUrn = false
        if (CheckoutState.paymentDetails?.isSodexoEnabled() == true) {
            val fetchedWalletUrn = CheckoutState.paymentDetails?.sodexoDetails()?.walletUrn()
            // The literal string "null" is treated as absent, the same as null or empty.
            if (!fetchedWalletUrn.isNullOrEmpty() && fetchedWalletUrn != "null") {
                val params = CheckoutState.apiLayer?.payUPaymentParams
                val urn =
                    params?.additionalParams?.get("walletUrn")?.toString()
                // Only when the merchant passed no wallet URN
                if (urn.isNullOrEmpty()) {
                    // Set only when Sodexo is enabled, a wallet URN was fetched, and the
                    // merchant's additional params carry no "walletUrn".
                    isOptionFromUrn = true
                }
            }
        }
        if (isOptionFromUrn) {
            val mode = CheckoutState.sodexoPaymentMode(CheckoutState.paymentDetails)
            // The safe cast means a first option that is not a SodexoCardOption is left unchanged.
            // Only the first option gets the -1 fetched status.
            val option: SodexoCardOption? = mode.optionDetail?.get(0) as? SodexoCardOption
            option?.fetchedStatus = -1
            modes.add(mode)
        }
        // This check is independent of the URN mode above. Both Sodexo modes can be added, with
        // the URN mode first.
        if (CheckoutState.paymentDetails?.isSodexoSourceEnabled() == true &&
            !CheckoutState.sodexoSourceId.isNullOrEmpty()
        ) {
            val mode = CheckoutState.sodexoSourcePaymentMode(CheckoutState.paymentDetails)
            val option = mode.optionDetail?.get(0) as? SodexoCardOption
            option?.fetchedStatus = -1
            modes.add(mode)
        }
        if (txnDetails.isNotEmpty()) {
            for (paymentMode in txnDetails) {
                modes.add(paymentMode)
            }
        } else if (list.isNotEmpty()) {
            // sortedWith returns a new stable-sorted list and leaves the input untouched. Options
            // with priorities "3" and "1" come out as 1 then 3, and equal priorities keep their
            // input order.
            val paymentList = list.sortedWith(PriorityComparator())
            for (payment in paymentList) {
                val mode = PaymentMode()
                mode.type = toPaymentType(payment.paymentModeCode())
                when (mode.type) {
                    PaymentType.CARD -> mode.optionDetail = CardOptions.map(payment)
                    PaymentType.NB -> {
                        val paymentOption = PaymentOption()
                        val paymentOptions: ArrayList<PaymentOption> = ArrayList()
                        paymentOption.bankName = payment.title()
                        paymentOption.otherParams = ParamsFactory.buildOtherParams(
                                "nb", payment.optionCode()
                            )
                        // Each option is marked as down whenever QuickPay reports it as inactive.
                        paymentOption.bankDown = !payment.isActive()
                        paymentOption.paymentType = PaymentType.NB
                        paymentOption.subText = payment.subText()
                        paymentOption.phoneNumber = payment.phoneNumber()
                        paymentOptions.add(paymentOption)
                        mode.optionDetail = paymentOptions
                    }

                    PaymentType.UPI -> mode.optionDetail = UpiOptionBuilder.buildUpiOptions(
                        context,
                        payment
                    )

                    PaymentType.BNPL -> mode.optionDetail = BnplOptions.map(payment)

                    PaymentType.WALLET -> {
                        val paymentOption = WalletOption()
                        val paymentOptions: ArrayList<PaymentOption> = ArrayList()
                        paymentOption.bankName = payment.title()
                        paymentOption.otherParams = ParamsFactory.buildOtherParams(
                                "cashcard", payment.optionCode()
                            )
                        paymentOption.bankDown = !payment.isActive()
                        paymentOption.paymentType = PaymentType.WALLET
                        paymentOption.subText = payment.subText()
                        paymentOption.phoneNumber = payment.phoneNumber()
                        paymentOptions.add(paymentOption)
                        mode.optionDetail = paymentOptions
                    }

                    else -> {}
                }
                // Every mode produced from a QuickPay option is flagged as a global vault mode,
                // but the Sodexo modes added earlier are not.
                mode.isGlobalVaultPaymentMode = true
                mode.type = toPaymentType(payment.paymentModeCode())
                // keep only modes that have options
                if(!mode.optionDetail.isNullOrEmpty()) modes.add(mode)
            }
        }
        return modes
    }

    class PriorityComparator : Comparator<QuickPayOption> {
        override fun compare(a: QuickPayOption, b: QuickPayOption): Int {
            // priority() is parsed with toInt(), so a non-integer priority throws
            // NumberFormatException while sorting.
            return a.priority().toInt().compareTo(b.priority().toInt())
        }
    }
}
