package com.payu.ui.model.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer

object ViewUtils {
    /** The measured heights of the saved cards list, without and with its add-card row; 0 until measured. */
    var savedCardHeight: Int = 0
    var savedCardHeightWithAddCard: Int = 0
    var snackBar: TextView? = null

    /** The toolbar of a payment step's screen: the amount to pay with the option's additional charge. */
    fun getToolbar(context: Context, additionalCharge: Double?): View = TextView(context).apply {
        val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
        text = context.getString(R.string.payu_toolbar_amount, "%.2f".format(amount + (additionalCharge ?: 0.0)))
        setPadding(32, 24, 32, 24)
    }

    /** Shows a message bar at the bottom of the activity, with its icon and background colour. */
    fun showSnackBar(message: String?, icon: Int?, activity: Activity?, bgColor: Int? = null) {
        val content = activity?.findViewById<ViewGroup>(android.R.id.content) ?: return
        snackBar?.let { (it.parent as? ViewGroup)?.removeView(it) }
        snackBar = TextView(activity).apply {
            text = message
            setTextColor(ContextCompat.getColor(activity, R.color.payu_color_0d1b2e))
            setBackgroundColor(ContextCompat.getColor(activity, bgColor ?: R.color.payu_color_FCE9E9))
            icon?.let { setCompoundDrawablesWithIntrinsicBounds(it, 0, 0, 0) }
            compoundDrawablePadding = 24
            setPadding(32, 32, 32, 32)
        }
        content.addView(snackBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }
}
