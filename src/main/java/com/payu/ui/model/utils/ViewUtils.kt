package com.payu.ui.model.utils

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.content.Context
import android.view.View
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.view.customViews.LoadingDialog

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

    // Net banking, UPI and wallet screens

    private var progressDialog: LoadingDialog? = null

    fun dismissSnackBar() {
        snackBar?.let { (it.parent as? ViewGroup)?.removeView(it) }
        snackBar = null
    }

    @Suppress("DEPRECATION")
    fun isInternetAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }

    fun showProgressDialog(context: Context?) {
        hideProgressDialog()
        progressDialog = context?.let { LoadingDialog(it).apply { show() } }
    }

    fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /** The merchant's colour as "#RRGGBB", or else the colour resource. */
    private fun color(context: Context, colorHex: String?, defaultRes: Int): Int =
        colorHex?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: ContextCompat.getColor(context, defaultRes)

    fun updateBackgroundColor(context: Context?, view: View?, colorHex: String?, defaultRes: Int) {
        context ?: return
        view?.background?.mutate()?.setTint(color(context, colorHex, defaultRes))
    }

    fun updateButtonTextColor(button: Button?, colorHex: String?) {
        colorHex?.let { runCatching { Color.parseColor(it) }.getOrNull() }?.let { button?.setTextColor(it) }
    }

    fun updateTextColor(context: Context, textView: TextView?, colorHex: String?, defaultRes: Int) {
        textView?.setTextColor(color(context, colorHex, defaultRes))
    }

    /** Sets the stroke of a view's rounded background: the merchant's colour, or else the colour resource. */
    fun updateStrokeColor(context: Context, view: View?, colorHex: String?, defaultRes: Int) {
        (view?.background?.mutate() as? GradientDrawable)?.setStroke(STROKE_WIDTH, color(context, colorHex, defaultRes))
    }

    fun updateStrokeColor(context: Context, view: View?, colorRes: Int = R.color.payu_color_338f9dbd) =
        updateStrokeColor(context, view, null, colorRes)

    fun enableView(view: View?) {
        view?.isEnabled = true
        view?.alpha = 1f
    }

    fun disableView(view: View?) {
        view?.isEnabled = false
        view?.alpha = DISABLED_ALPHA
    }

    fun changeProgressBarColor(progressBar: ProgressBar?, colorHex: String?) {
        colorHex?.let { runCatching { Color.parseColor(it) }.getOrNull() }
            ?.let { progressBar?.indeterminateTintList = ColorStateList.valueOf(it) }
    }

    fun shakeAnimationInView(view: View?) {
        view?.startAnimation(TranslateAnimation(0f, SHAKE_DISTANCE, 0f, 0f).apply {
            duration = SHAKE_DURATION
            interpolator = CycleInterpolator(SHAKE_CYCLES)
        })
    }

    fun hideSoftKeyboardFromToken(activity: Activity?, view: View?) {
        val manager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    fun showSoftKeyboard(activity: Activity?) {
        val manager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        activity?.currentFocus?.let { manager?.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT) }
    }

    private const val STROKE_WIDTH = 3
    private const val DISABLED_ALPHA = 0.5f
    private const val SHAKE_DISTANCE = 12f
    private const val SHAKE_DURATION = 400L
    private const val SHAKE_CYCLES = 3f
}
