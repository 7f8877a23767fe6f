/*
 * Fills the load-and-pay sheet's views for a closed-loop wallet card. Its button hands the amount
 * to load to the caller and then dismisses the sheet. The attach, detach and close callbacks do
 * nothing.
 */
package com.payu.ui.model.managers

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.payu.ui.R
import com.payu.ui.model.widgets.RoundedCornerBottomSheet

/**
 * The load-and-pay sheet of a closed-loop wallet card: its balance falls short of the amount, so the
 * difference is loaded onto the card and paid with it.
 */
class ClwBottomSheetHandler(
    private val context: Context?,
    private val onLoadAmountSelected: (Double) -> Unit,
    private val bankName: String,
    private val balance: Double,
    private val amount: String
) : RoundedCornerBottomSheet.OnBottomSheetListener {

    override fun getInflatedView(view: View, sheet: RoundedCornerBottomSheet) {
        val loadAmount = maxOf(amount.toDouble() - balance, 0.0)
        view.requireViewById<TextView>(R.id.tvClwName).text = bankName
        // With a null context the text views get null text.
        view.requireViewById<TextView>(R.id.tvClwBalance).text = context?.getString(R.string.payu_clw_balance, "%.2f".format(balance))
        view.requireViewById<TextView>(R.id.tvClwAmount).text = context?.getString(R.string.payu_clw_amount, "%.2f".format(amount.toDouble()))
        view.requireViewById<Button>(R.id.btnLoadAndPay).apply {
            text = context?.getString(R.string.payu_load_and_pay, "%.2f".format(loadAmount))
            setOnClickListener {
                // The caller gets the same figure the button shows, before the sheet closes.
                onLoadAmountSelected(loadAmount)
                sheet.dismissAllowingStateLoss()
            }
        }
    }

    override fun bottomSheetAttach() {}

    override fun bottomSheetDetach() {}

    override fun handleBottomSheetClose() {}
}
