/*
 * Drives the EMI tenure selector of a payment form from a view model's LiveData. observeViewModel
 * connects twelve streams to private methods that switch enabled state, opacity, stroke colour,
 * description, helper tag and error text. A click opens the tenure bottom sheet, and focus changes
 * are written back to emiTenureFocused. The view fields and the viewModel property are public and
 * stay null until a caller assigns them. onClick and onFocusChange use the property while
 * observeViewModel uses its argument, so focus styling completes the loop only when both are the
 * same instance.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.BaseFragmentViewModel

class EmiTenureHandler(val activity: FragmentActivity) : View.OnClickListener,
    View.OnFocusChangeListener {

    var tenureLabel: TextView? = null
    var tenureContainer: ConstraintLayout? = null
    var descriptionText: TextView? = null
    var containerLayout: ConstraintLayout? = null
    var tenureValueText: TextView? = null
    var tenureTitleText: TextView? = null
    /**
     * Used only by onClick and onFocusChange; while it is null, both do nothing to the view model.
     */
    var viewModel: BaseFragmentViewModel? = null

    var helperText: TextView? = null
    var errorText: TextView? = null

    /**
     * The context must be a LifecycleOwner or the cast throws. Any null stream is skipped. The
     * value, description and disabled streams are each observed twice, so each emission runs two
     * handlers with the same effect.
     */
    fun observeViewModel(fragmentViewModel: BaseFragmentViewModel, context: Context) {
        val lifecycleOwner = context as LifecycleOwner
        fragmentViewModel.emiTenureDisabled?.observe(lifecycleOwner) { disableTenureInput(it) }
        fragmentViewModel.emiTenureFocused?.observe(lifecycleOwner) { updateContainerStroke(context, it) }
        fragmentViewModel.emiTenureDescription?.observe(lifecycleOwner) { updateDescriptionText(it) }
        fragmentViewModel.emiTenureValue?.observe(lifecycleOwner) { updateTenureValue(it) }
        fragmentViewModel.emiTenureMessage?.observe(lifecycleOwner) { ignoreTenure(it) }
        fragmentViewModel.emiTenureList?.observe(lifecycleOwner) { onTenureListChanged(it) }
        fragmentViewModel.showEmiTenureDescription?.observe(lifecycleOwner) { updateDescriptionVisibility(it) }
        fragmentViewModel.emiTenureValue?.observe(lifecycleOwner) { updateTenureValueFromState(it) }
        fragmentViewModel.emiTenureDescription?.observe(lifecycleOwner) { updateDescriptionTextFromState(it) }
        fragmentViewModel.emiTenureDisabled?.observe(lifecycleOwner) { disableTenureValue(it) }
        fragmentViewModel.showEmiTenureTag?.observe(lifecycleOwner) { updateHelperVisibility(context, it) }
        fragmentViewModel.emiTenureError?.observe(lifecycleOwner) { updateErrorText(it) }
    }

    /**
     * Disabled fades the views and hides the description; enabled restores full opacity.
     */
    fun updateEnabledAppearance(isDisabled: Boolean) {
        val fadedAlpha = 0.5F
        if (isDisabled) {
            tenureTitleText?.alpha = fadedAlpha
            containerLayout?.alpha = fadedAlpha
            tenureValueText?.alpha = fadedAlpha
            containerLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            descriptionText?.visibility = View.GONE
        } else {
            tenureTitleText?.alpha = 1F
            containerLayout?.alpha = 1F
            tenureValueText?.alpha = 1F
            // A finishing or destroyed activity stops here, after opacity is restored but before
            // the text colour check.
            if (activity.isFinishing || activity.isDestroyed) {
                return
            }
            val tenureValue = tenureValueText?.text
            // This is a substring match against the installment prompt, so the grey colour is
            // applied only while no tenure is shown; a chosen tenure keeps its current colour.
            if (tenureValue?.contains(
                    activity.getString(R.string.payu_select_installment)
                ) == true
            ) {
                tenureValueText?.setTextColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.payu_color_8f9dbd
                    )
                )
            }
        }
    }

    /**
     * The container takes focus first; the layout id is set before showBottomSheet so that the
     * sheet has the tenure layout when it opens.
     */
    override fun onClick(v: View) {
        containerLayout?.requestFocus()
        viewModel?.bottomSheetLayout?.value = R.layout.layout_emi_tenure
        viewModel?.showBottomSheet()
    }

    /**
     * Focus gives the primary stroke, dark value and label text, and moves focus to
     * tenureContainer; losing focus resets only the stroke and leaves the text colours as they
     * were.
     */
    private fun updateContainerStroke(context: Context, isFocused: Boolean) {
        if (isFocused) {
            ViewUtils.updateStrokeColor(
                context,
                containerLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
            tenureValueText?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.payu_color_0d1b2e
                )
            )
            tenureLabel?.setTextColor(ContextCompat.getColor(context, R.color.payu_color_0d1b2e))
            tenureContainer?.requestFocus()
        } else {
            ViewUtils.updateStrokeColor(context, containerLayout)
        }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        viewModel?.emiTenureFocused?.value = hasFocus
    }

    /**
     * When visible, the helper's background is tinted with the configured primary colour, or is
     * given the resource colour alongside it.
     */
    private fun updateHelperVisibility(context: Context, isVisible: Boolean) {
        if (isVisible) {
            helperText?.visibility = View.VISIBLE
            ViewUtils.updateBackgroundColor(
                context,
                helperText,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        } else {
            helperText?.visibility = View.GONE
        }
    }

    /**
     * Same body as disableTenureValue; both run for each emission of emiTenureDisabled.
     */
    private fun disableTenureInput(disabled: Boolean) {
        tenureValueText?.isEnabled = !disabled
        tenureLabel?.isEnabled = !disabled
        containerLayout?.isEnabled = !disabled
        updateEnabledAppearance(disabled)
    }

    private fun updateErrorText(errorText: String?) {
        if (errorText != null) {
            this.errorText?.text = errorText
            this.errorText?.visibility = View.VISIBLE
        } else {
            this.errorText?.visibility = View.GONE
        }
    }

    /**
     * The list contents are ignored: any new list restores full opacity but does not change the
     * isEnabled flags.
     */
    private fun onTenureListChanged(tenureList: ArrayList<*>) {
        updateEnabledAppearance(false)
    }

    private fun updateDescriptionVisibility(isVisible: Boolean) {
        if (isVisible) {
            descriptionText?.visibility = View.VISIBLE
        } else {
            descriptionText?.visibility = View.GONE
        }
    }

    private fun updateDescriptionText(description: String?) {
        descriptionText?.text = description
    }

    private fun disableTenureValue(disable: Boolean) {
        tenureValueText?.isEnabled = !disable
        tenureLabel?.isEnabled = !disable
        containerLayout?.isEnabled = !disable
        updateEnabledAppearance(disable)
    }

    private fun updateTenureValue(tenureValue: String?) {
        tenureValueText?.text = tenureValue
    }

    /**
     * Receives emiTenureMessage values and discards them.
     */
    private fun ignoreTenure(data: String?) {}

    private fun updateTenureValueFromState(tenureValue: String?) {
        tenureValueText?.text = tenureValue
    }

    private fun updateDescriptionTextFromState(description: String?) {
        descriptionText?.text = description
    }
}
