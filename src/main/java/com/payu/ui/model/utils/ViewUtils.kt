/*
 * Shared helpers for the payment screens: they build the amount toolbar, show one message bar, one
 * progress dialog and one tooltip at a time, colour strokes, backgrounds, text and spinners from
 * merchant hex strings, turn views on and off, drive the soft keyboard, check connectivity, keep
 * an overlay as tall as its container and shake a view. Being a single object, it keeps the
 * current bar, dialog and tooltip in its own fields. Each show call first removes the previous
 * one, so a new one replaces it rather than stacking. A colour string that is null or fails to
 * parse falls back to a colour resource.
 */
package com.payu.ui.model.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.view.View
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.view.customViews.LoadingDialog

object ViewUtils {
    /** The measured heights of the saved cards list, without and with its add-card row; 0 until measured. */
    var savedCardHeight: Int = 0
    var savedCardHeightWithAddCard: Int = 0
    /**
     * The bar now on screen, if any; a new bar replaces it, and it is null again after
     * dismissSnackBar.
     */
    var snackBar: TextView? = null

    /** The toolbar of a payment step's screen: the amount to pay with the option's additional charge, or the total given. */
    fun getToolbar(context: Context, additionalCharge: Double?, total: Double? = null): View = TextView(context).apply {
        // An amount that is missing or not numeric counts as 0.0; for example, an amount of "100"
        // with an additional charge of 2.5 shows 102.50, while a total of 150 shows 150.00 and
        // ignores both.
        val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
        text = context.getString(R.string.payu_toolbar_amount, "%.2f".format(total ?: (amount + (additionalCharge ?: 0.0))))
        setPadding(32, 24, 32, 24)
    }

    /** Shows a message bar at the bottom of the activity, with its icon and background colour. */
    fun showSnackBar(message: String?, icon: Int?, activity: Activity?, bgColor: Int? = null) {
        // Without an activity, or without its content frame, nothing is shown.
        val content = activity?.findViewById<ViewGroup>(android.R.id.content) ?: return
        // Removes the previous bar first, so at most one bar is attached; it stays until
        // dismissSnackBar or the next call, because nothing removes it on a timer.
        snackBar?.let { (it.parent as? ViewGroup)?.removeView(it) }
        snackBar = TextView(activity).apply {
            text = message
            setTextColor(ContextCompat.getColor(activity, R.color.payu_color_0d1b2e))
            // bgColor is a colour resource id, not a colour value, since it goes through
            // ContextCompat.getColor.
            setBackgroundColor(ContextCompat.getColor(activity, bgColor ?: R.color.payu_color_FCE9E9))
            // The icon is a drawable resource placed before the text.
            icon?.let { setCompoundDrawablesWithIntrinsicBounds(it, 0, 0, 0) }
            compoundDrawablePadding = 24
            setPadding(32, 32, 32, 32)
        }
        content.addView(snackBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /**
     * At most one dialog and one tooltip exist at a time, because each show call hides the old one
     * first.
     */
    private var progressDialog: Dialog? = null
    private var toolTip: PopupWindow? = null

    /**
     * A null or unparsable string such as "abc" gives the default resource colour; a string such
     * as "#FF0000" is used as it is.
     */
    private fun color(context: Context, color: String?, defaultColorRes: Int) =
        color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: ContextCompat.getColor(context, defaultColorRes)

    /** Sets the stroke of a view's rounded background; the default is the plain field stroke. */
    @JvmOverloads
    fun updateStrokeColor(context: Context, view: View?, colorRes: Int = R.color.payu_color_338f9dbd) =
        updateStrokeColor(context, view, null, colorRes)

    /** Sets the stroke of a view's rounded background to the merchant's colour, or the default one. */
    fun updateStrokeColor(context: Context, view: View?, color: String?, defaultColorRes: Int) {
        // Makes the stroke about one dp wide, rounded: density 2.0 gives 2 px, 2.75 gives 3 px and
        // 1.0 gives 1 px. The background is mutated so that other views sharing the drawable keep
        // their stroke.
        val width = (context.resources.displayMetrics.density + 0.5f).toInt()
        (view?.background?.mutate() as? GradientDrawable)?.setStroke(width, color(context, color, defaultColorRes))
    }

    /**
     * A rounded GradientDrawable background keeps its shape and only changes its fill; any other
     * background, or none, is replaced by a flat colour.
     */
    fun updateBackgroundColor(context: Context?, view: View?, color: String?, defaultColorRes: Int) {
        context ?: return
        val value = color(context, color, defaultColorRes)
        (view?.background?.mutate() as? GradientDrawable)?.setColor(value) ?: view?.setBackgroundColor(value)
    }

    /**
     * Unlike the other colour helpers, the fallback here is plain white, not a resource.
     */
    fun updateButtonTextColor(button: Button?, color: String?) {
        button?.setTextColor(color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.WHITE)
    }

    fun enableView(view: View?) {
        view?.isEnabled = true
        // Half alpha marks a disabled view; these two calls are the pair that switch between the
        // states.
        view?.alpha = 1f
    }

    fun disableView(view: View?) {
        view?.isEnabled = false
        view?.alpha = 0.5f
    }

    fun dismissSnackBar() {
        snackBar?.let { (it.parent as? ViewGroup)?.removeView(it) }
        snackBar = null
    }

    fun hideSoftKeyboard(activity: Activity?) {
        // Uses the focused view's window token, or the decor view's when nothing has focus.
        val view = activity?.currentFocus ?: activity?.window?.decorView ?: return
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showSoftKeyboard(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** One progress dialog at a time over the screen. */
    fun showProgressDialog(context: Context?) {
        // Closes any earlier dialog first; with a null context this only clears it. LoadingDialog
        // may close itself, which is why hideProgressDialog dismisses it only while it is still
        // showing.
        hideProgressDialog()
        progressDialog = context?.let { LoadingDialog(it).apply { show() } }
    }

    fun hideProgressDialog() {
        progressDialog?.takeIf { it.isShowing }?.dismiss()
        progressDialog = null
    }

    /** A tooltip under the anchor with the model's text and picture; one at a time. */
    fun showImageToolTip(activity: Activity, anchor: View?, onDismiss: PopupWindow.OnDismissListener?, model: ToolTipModel) =
        showToolTip(activity, anchor, onDismiss, model.text, model.image)

    fun showTextToolTip(activity: Activity, anchor: View?, onDismiss: PopupWindow.OnDismissListener?, model: ToolTipModel) =
        showToolTip(activity, anchor, onDismiss, model.text, null)

    private fun showToolTip(activity: Activity, anchor: View?, onDismiss: PopupWindow.OnDismissListener?, text: String, image: Int?) {
        // The old tooltip is closed even when the anchor is null and nothing new is shown.
        hideToolTip()
        anchor ?: return
        val content = TextView(activity).apply {
            this.text = text
            setTextColor(ContextCompat.getColor(activity, R.color.payu_white))
            setBackgroundColor(ContextCompat.getColor(activity, R.color.payu_color_0d1b2e))
            // The picture sits above the text.
            image?.let { setCompoundDrawablesWithIntrinsicBounds(0, it, 0, 0) }
            setPadding(24, 16, 24, 16)
        }
        toolTip = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setOnDismissListener(onDismiss)
            // The caller's onDismiss runs on any close, including the one made by hideToolTip.
            showAsDropDown(anchor)
        }
    }

    fun hideToolTip() {
        toolTip?.dismiss()
        toolTip = null
    }

    /**
     * True only when there is an active network and it reports itself connected; a null context
     * gives false.
     */
    @Suppress("DEPRECATION")
    fun isInternetAvailable(context: Context?): Boolean =
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true

    /** Keeps the overlay as tall as the container on every layout pass; returns the listener, to remove later. */
    fun attachViewTreeListener(container: View?, overlay: View?): ViewTreeObserver.OnGlobalLayoutListener? {
        if (container == null || overlay == null) return null
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            // Setting layoutParams asks for another layout pass, which calls this listener again,
            // so the height check is what stops an endless loop.
            if (overlay.layoutParams.height != container.height) {
                overlay.layoutParams = overlay.layoutParams.apply { height = container.height }
            }
        }
        container.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Runs once at once, so the overlay matches the current height; a container not yet laid
        // out gives 0 until its first pass.
        listener.onGlobalLayout()
        return listener
    }

    /**
     * Pass the listener returned by attachViewTreeListener together with its container.
     */
    fun removeViewTreeListener(listener: ViewTreeObserver.OnGlobalLayoutListener?, view: View?) {
        listener?.let { view?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
    }

    fun updateTextColor(context: Context, textView: TextView?, colorHex: String?, defaultRes: Int) {
        textView?.setTextColor(color(context, colorHex, defaultRes))
    }

    fun changeProgressBarColor(progressBar: ProgressBar?, colorHex: String?) {
        // A null or unparsable hex leaves the current tint unchanged rather than falling back.
        colorHex?.let { runCatching { Color.parseColor(it) }.getOrNull() }
            ?.let { progressBar?.indeterminateTintList = ColorStateList.valueOf(it) }
    }

    fun shakeAnimationInView(view: View?) {
        // CycleInterpolator scales the 12 px move by a sine, so the view swings between -12 and
        // +12 px three times in 400 ms and ends where it started.
        view?.startAnimation(TranslateAnimation(0f, SHAKE_DISTANCE, 0f, 0f).apply {
            duration = SHAKE_DURATION
            interpolator = CycleInterpolator(SHAKE_CYCLES)
        })
    }

    fun hideSoftKeyboardFromToken(activity: Activity?, view: View?) {
        // Uses the given view's window token rather than the focused view's.
        val manager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * Does nothing unless the activity has a focused view.
     */
    fun showSoftKeyboard(activity: Activity?) = activity?.currentFocus?.let { showSoftKeyboard(it) }

    private const val SHAKE_DISTANCE = 12f
    private const val SHAKE_DURATION = 400L
    private const val SHAKE_CYCLES = 3f

    fun hideSoftKeyboard(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }
}
