/*
 * Ties the card-number part of a payment form to a view model. bindViews finds the views and
 * attaches formatting text watchers that report each edit back through onInputChanged, and
 * observeLiveData connects each view-model stream to a private method that restyles the label,
 * stroke, issuer image, offer or error text and enabled state. The plain card field passes its
 * text and focus to the view model, while the Bajaj field checks its digits here and refreshes the
 * pay button. The update methods use safe calls and do nothing while bindViews has not yet filled
 * the view fields.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.CardScheme
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.MonitoringEditText
import com.payu.ui.view.CardTextWatcher
import com.payu.ui.view.fragments.InputChangeListener
import com.payu.ui.viewmodel.BaseFragmentViewModel
import com.payu.ui.viewmodel.PaymentFormViewModel

/**
 * Open so subclasses can reuse it; every view field stays null until bindViews runs, and offerText
 * is shared by the offer message and the error message, so whichever is set last is the one shown.
 */
open class CardNumberHandler(val viewModel: BaseFragmentViewModel) : InputChangeListener,
    View.OnFocusChangeListener {

    var cardNumberLabel: TextView? = null
    var cardNumberInput: MonitoringEditText? = null
    var bajajCardInput: EditText? = null
    var cardNumberLayout: ConstraintLayout? = null
    var issuerImage: ImageView? = null
    var offerText: TextView? = null
    /**
     * Passed to both CardTextWatcher instances together with the first character of separator; the
     * grouping itself is done inside CardTextWatcher.
     */
    val groupSize = 5
    val separator = " "
    var cardNumberWatcher: CardTextWatcher? = null
    var bajajCardWatcher: CardTextWatcher? = null

    var cameraImage: ImageView? = null
    /**
     * Latest EMI option from selectedEmiOption, used as the payment option in the issuer image
     * request; null until that stream emits.
     */
    var emiOption: PaymentOption? = null

    /**
     * The context is cast to LifecycleOwner, so a context that is not one, such as the application
     * context, throws ClassCastException; the observers stop when that owner is destroyed.
     */
    fun observeLiveData(context: Context) {
        val lifecycleOwner = context as LifecycleOwner
        viewModel.cardNumberLabelText.observe(lifecycleOwner) { updateCardNumberLabel(it) }
        viewModel.cardNumberError.observe(lifecycleOwner) { updateCardNumberError(context, it) }
        viewModel.cardScheme.observe(lifecycleOwner) { updateIssuerImage(it) }
        viewModel.cardInputDisabled.observe(lifecycleOwner) { updateInputState(it) }
        viewModel.cardNumberFocused.observe(lifecycleOwner) { applyCardStroke(context, it) }
        viewModel.emiCardSelected.observe(lifecycleOwner) { showEmiRequired(it) }
        viewModel.selectedEmiOption.observe(lifecycleOwner) { emiOption = it }
        viewModel.cardOfferText.observe(lifecycleOwner) { updateOfferText(context, it) }
    }

    /**
     * Called by both watchers with the id of the edited field; any other id is ignored.
     */
    override fun onInputChanged(s: String, id: Int) {
        if (id == R.id.et_add_card) {
            viewModel.onCardNumberChanged(s)
        } else if (id == R.id.et_bajaj_card_no) {
            // The cast holds only when the Bajaj field is used with a PaymentFormViewModel; any
            // other view model throws ClassCastException here.
            val formViewModel = viewModel as PaymentFormViewModel
            // Clearing the shared error first means an old error message goes away as soon as the
            // user edits the Bajaj number.
            formViewModel.cardNumberError.value = null
            // Strips all whitespace, including the spaces the watcher inserts, so "1234 5678" is
            // checked as "12345678".
            val cardNumber = s.replace("\\s".toRegex(), "")
            formViewModel.isBajajCardValid =
                (cardNumber.isNotEmpty() && Utils.isValidBajajcardNumber(cardNumber))
            // Runs updatePayButtonState again with the current payButtonEnabled value now that
            // isBajajCardValid has changed.
            formViewModel.updatePayButtonState(formViewModel.payButtonEnabled)
        }
    }

    /**
     * A null view does nothing; only the main card field reports focus to the view model, because
     * its focus listener is attached later in bindViews.
     */
    fun focusAndShowKeyboard(cardNumber: View?) {
        cardNumber?.requestFocus()
        if (cardNumber != null && cardNumber.id == R.id.et_add_card) {
            viewModel.onCardNumberFocusChanged(true)
        }
        cardNumber?.let { ViewUtils.showSoftKeyboard(it) }
    }

    /**
     * With isBajaj true, the Bajaj field is shown and the card field and issuer image are hidden;
     * with false, visibility stays as the layout set it.
     */
    fun bindViews(view: View, isBajaj: Boolean = false) {
        cardNumberLabel = view.findViewById(R.id.tvCardNumberLabel)
        cardNumberInput = view.findViewById(R.id.et_add_card)
        cardNumberLayout = view.findViewById(R.id.rlCardNumber)
        issuerImage = view.findViewById(R.id.iv_issuer_image)
        offerText = view.findViewById(R.id.tvOfferText)
        cameraImage = view.findViewById(R.id.iv_camera_image)
        bajajCardInput = view.findViewById(R.id.et_bajaj_card_no)
        if (isBajaj) {
            bajajCardInput?.visibility = View.VISIBLE
            cardNumberInput?.visibility = View.GONE
            issuerImage?.visibility = View.GONE
        }
        cardNumberInput?.let {
            // separator[0] gives the single space character the watcher expects.
            cardNumberWatcher = CardTextWatcher(it, groupSize, separator[0], this)
        }
        bajajCardInput?.let {
            bajajCardWatcher = CardTextWatcher(it, groupSize, separator[0], this)
        }
        cardNumberInput?.addTextChangedListener(cardNumberWatcher)
        bajajCardInput?.addTextChangedListener(bajajCardWatcher)
        // Focus is requested before the focus listener is attached, so this first focus reaches
        // the view model through focusAndShowKeyboard and not through onFocusChange.
        focusAndShowKeyboard(cardNumberInput)
        focusAndShowKeyboard(bajajCardInput)
        cardNumberInput?.onFocusChangeListener = this
    }

    private fun updateCardNumberLabel(data: String?) {
        cardNumberLabel?.text = data
    }

    /**
     * A null or empty offer hides the shared text view, which also hides any error shown there; a
     * non-empty offer replaces it in green.
     */
    private fun updateOfferText(context: Context, offer: String?) {
        if (offer.isNullOrEmpty()) {
            offerText?.visibility = View.GONE
        } else {
            cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            offerText?.text = offer
            offerText?.visibility = View.VISIBLE
            offerText?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.payu_color_36b37e
                )
            )
        }
    }

    /**
     * A non-null error turns the stroke and text red. Null picks the primary stroke while the card
     * field has focus and the default stroke otherwise, then hides the shared text view.
     */
    private fun updateCardNumberError(context: Context, error: String?) {
        if (error != null) {
            ViewUtils.updateStrokeColor(context, cardNumberLayout, R.color.payu_color_de350b)
            offerText?.text = error
            offerText?.visibility = View.VISIBLE
            offerText?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.payu_color_de350b
                )
            )
        } else {
            if (cardNumberInput?.hasFocus() == true) {
                ViewUtils.updateStrokeColor(
                    context,
                    cardNumberLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                ViewUtils.updateStrokeColor(context, cardNumberLayout)
            }
            offerText?.visibility = View.GONE
        }
    }

    /**
     * Only emiOption is sent in the image request, not the scheme; the result arrives later
     * through the listener, and nothing is requested when apiLayer is null. A null scheme shows
     * the placeholder at once.
     */
    private fun updateIssuerImage(cardScheme: CardScheme?) {
        if (cardScheme != null) {
            val imageParams =
                ImageParam(emiOption, true, R.drawable.payu_cards_placeholder)
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                imageParams,
                object : OnFetchImageListener {
                    override fun onImageGenerated(imageDetails: ImageDetails) {
                        ImageViewUtils.setImage(
                            issuerImage,
                            imageDetails
                        )
                    }
                })
        } else {
            issuerImage?.setImageResource(R.drawable.payu_cards_placeholder)
        }
    }

    fun updateInputState(disabled: Boolean) {
        // A true state disables the card fields, clears their text and fades the views to half opacity.
        cardNumberInput?.isEnabled = !disabled
        bajajCardInput?.isEnabled = !disabled
        cameraImage?.isEnabled = !disabled
        val alpha = if (disabled) 0.5F else 1.0F
        if (disabled) {
            cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            offerText?.visibility = View.GONE
            // Clearing the text fires the watchers again, so the view model receives empty card
            // numbers.
            cardNumberInput?.setText(null)
            bajajCardInput?.setText(null)
        }
        // Opacity is set in both states, so enabling brings it back to 1.0, but cleared text and
        // the hidden offer stay as they are.
        cardNumberInput?.alpha = alpha
        bajajCardInput?.alpha = alpha
        issuerImage?.alpha = alpha
        cardNumberLabel?.alpha = alpha
        cameraImage?.alpha = alpha
    }

    /**
     * Driven by the focus stream and independent of the error state, so a later focus change
     * replaces a red error stroke with the focus or default stroke.
     */
    private fun applyCardStroke(context: Context, isFocused: Boolean) {
        if (isFocused) {
            ViewUtils.updateStrokeColor(
                context,
                cardNumberLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        } else {
            ViewUtils.updateStrokeColor(context, cardNumberLayout)
        }
    }

    /**
     * False does nothing; true resets the background and asks the view model to select the "EMI"
     * payment type.
     */
    private fun showEmiRequired(required: Boolean) {
        if (required) {
            cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            viewModel.selectPaymentType("EMI")
        }
    }

    /**
     * Registered only on cardNumberInput, so only focus changes on the main card field reach the
     * view model.
     */
    override fun onFocusChange(view: View, isFocus: Boolean) {
        viewModel.onCardNumberFocusChanged(isFocus)
    }
}
