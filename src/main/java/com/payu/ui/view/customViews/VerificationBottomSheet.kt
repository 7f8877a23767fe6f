/*
 * Builds and shows a rounded bottom sheet that collects and verifies a phone number or UPI id
 * before the user proceeds to pay. The caller sets fields and listeners on
 * VerificationBottomSheetBuilder, calls build to get a VerificationBottomSheet, then calls show.
 * When the sheet inflates, getInflatedView binds the views, picks message, UPI or phone mode and
 * wires the listeners. Verify hands the builder to verificationListener, and the answer comes back
 * through onResult. The verificationState LiveData is the shared flag that enables or disables the
 * proceed button, and offer validation through validateApiListener toggles the offer text.
 */
package com.payu.ui.view.customViews

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.BottomSheetType
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.BottomSheetValidateApiListener
import com.payu.ui.model.listeners.BottomSheetValidateResultListener
import com.payu.ui.model.listeners.BottomSheetVerificationListener
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.VerificationResultListener
import com.payu.ui.model.models.VerificationResult
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import java.util.regex.Pattern

/**
 * Pairs the built sheet with the manager and tag it is shown under; the builder looks the sheet's
 * fragment up again by that same tag.
 */
class VerificationBottomSheet(
    private val fragmentManager: FragmentManager,
    private val tag: String,
    private val sheet: RoundedCornerBottomSheet
) {
    /**
     * Adds the sheet under tag, which is what lets the builder's findFragmentByTag lookups for
     * snackbars and the lifecycle owner find it.
     */
    fun show() {
        sheet.show(fragmentManager, tag)
    }

    /**
     * One instance serves as the sheet's listener, its verification and validation result listener
     * and the input field's focus listener, so it owns all view references and state for one
     * sheet. Every lateinit view is assigned in getInflatedView; calling showEditMode,
     * showPhoneView, showUpiSuccess or onResult before that throws
     * UninitializedPropertyAccessException.
     */
    class VerificationBottomSheetBuilder(
        private val fragmentManager: FragmentManager,
        private val tag: String
    ) : RoundedCornerBottomSheet.OnBottomSheetListener, VerificationResultListener,
        View.OnFocusChangeListener, BottomSheetValidateResultListener {

        private var title: String? = null
        /**
         * Which of phoneNumber and upiId is non-null picks the mode. If both are set, showEditMode
         * configures the UPI field second, so its input type and filter win.
         */
        var phoneNumber: String? = null
        var upiId: String? = null
        /**
         * Decides which of phoneNumber and upiId the text watcher writes the typed text into,
         * regardless of the field's input type.
         */
        var usePhoneNumber = false
        /**
         * Name from a successful verification; showUpiSuccess shows the verified view only when
         * this is non-null.
         */
        var verifiedResult: String? = null
        var hint: String? = null
        var verificationListener: BottomSheetVerificationListener? = null
        private var proceedClickListener: View.OnClickListener? = null
        var imageUrl: String? = null
        var logo: Drawable? = null
        private var message: String? = null
        /**
         * Needs 2 to 256 letters, digits, dots, hyphens or underscores, then @, then 2 to 64
         * letters, over the whole text: "ab@ok" matches, "a@ok" fails on length and "ab@ok1" fails
         * on the digit.
         */
        val upiPattern: Pattern = Pattern.compile("[a-zA-Z0-9.\\-_]{2,256}@[a-zA-Z]{2,64}")
        /**
         * Read by showUpiSuccess to show or hide editIcon.
         */
        var showEditIcon = true
        var imageParam: ImageParam? = null
        private var validateApiListener: BottomSheetValidateApiListener? = null
        var paymentOption: PaymentOption? = null
        var bottomSheetType: BottomSheetType? = null
        private var offerApplyListener: OfferApplyListener? = null

        /**
         * Run from handleBottomSheetClose when the sheet reports it closed.
         */
        var onCloseCallback: (() -> Unit)? = null
        lateinit var phoneAndUpiLayout: ConstraintLayout
        lateinit var upiSuccessLayout: ConstraintLayout
        lateinit var phoneEditLayout: ConstraintLayout
        lateinit var progressBar: ProgressBar
        lateinit var verifyButton: TextView
        lateinit var phoneText: TextView
        lateinit var titleText: TextView
        lateinit var upiNameText: TextView
        lateinit var offerText: TextView
        lateinit var messageText: TextView
        lateinit var numberLabel: TextView
        lateinit var errorText: TextView
        lateinit var toolTipIcon: ImageView
        lateinit var bnplIcon: ImageView
        lateinit var editIcon: ImageView
        lateinit var greenTick: View
        lateinit var inputField: EditText
        lateinit var proceedButton: Button
        lateinit var saveCardLayout: RelativeLayout
        lateinit var saveCardCheckBox: CheckBox
        /**
         * Holds no value until first set, so checks such as value == false are false while it is
         * unset. showEditMode sets false, while success and message mode set true. The observer in
         * bindListeners mirrors the value onto proceedButton.
         */
        var verificationState = MutableLiveData<Boolean>()

        fun setTitle(title: String): VerificationBottomSheetBuilder {
            this.title = title
            return this
        }

        /**
         * Dismisses the sheet whether or not the device is online. When online, it copies the
         * save-card switch into paymentOption before the proceed listener runs, so the listener
         * sees the user's choice.
         */
        private fun onProceedClicked(sheet: RoundedCornerBottomSheet, builder: VerificationBottomSheetBuilder, view: View) {
            sheet.dismissAllowingStateLoss()
            if (ViewUtils.isInternetAvailable(proceedButton?.context)) {
                paymentOption?.shouldSaveCard = saveCardCheckBox?.isChecked == true
                proceedClickListener?.onClick(view)
            } else {
                // When offline, the snackbar text and activity come from the sheet fragment found
                // by tag.
                ViewUtils.showSnackBar(
                    fragmentManager.findFragmentByTag(tag)?.context?.resources?.getString(R.string.payu_no_internet_connection),
                    R.drawable.payu_no_internet,
                    fragmentManager.findFragmentByTag(tag)?.activity
                )
            }
        }

        private fun onEditClicked(builder: VerificationBottomSheetBuilder, view: View) {
            // Switches back to the editable field, which also sets verificationState to false and
            // so disables proceed.
            showEditMode()
        }

        /**
         * Called by the LiveData observer, so proceed follows every change to verificationState.
         */
        private fun onVerificationStateChanged(builder: VerificationBottomSheetBuilder, isVerified: Boolean) {
            if (isVerified) {
                ViewUtils.enableView(proceedButton)
            } else {
                ViewUtils.disableView(proceedButton)
            }
        }

        /**
         * showEditMode runs first and sets verificationState to false, so proceed stays disabled
         * while verification is in flight. It also hides the progress bar, which is shown again
         * below. The listener receives the sheet's root view, not the clicked view, plus this
         * builder, which can take the answer through onResult.
         */
        private fun onVerifyClicked(builder: VerificationBottomSheetBuilder, view: View, clickedView: View) {
            if (ViewUtils.isInternetAvailable(proceedButton?.context)) {
                showEditMode()
                verifyButton?.visibility = View.GONE
                toolTipIcon?.visibility = View.GONE
                // The progress bar is tinted with the configured colour only when that colour is
                // non-empty.
                SdkUiInitializer.apiLayer?.config?.primaryColor?.let {
                    if (!it.isNullOrEmpty()) {
                        progressBar?.let { progressBar ->
                            ViewUtils.changeProgressBarColor(
                                progressBar,
                                SdkUiInitializer.apiLayer?.config?.primaryColor
                            )
                        }
                    }
                }
                progressBar?.visibility = View.VISIBLE
                verificationListener?.onClick(view, builder)
            } else {
                ViewUtils.showSnackBar(
                    fragmentManager.findFragmentByTag(tag)?.context?.resources?.getString(R.string.payu_no_internet_connection),
                    R.drawable.payu_no_internet,
                    fragmentManager.findFragmentByTag(tag)?.activity
                )
            }

        }

        fun setProceedClickListener(proceedClickListener: View.OnClickListener): VerificationBottomSheetBuilder {
            this.proceedClickListener = proceedClickListener
            return this
        }

        fun setValidateApiListener(validateApiListener: BottomSheetValidateApiListener): VerificationBottomSheetBuilder {
            this.validateApiListener = validateApiListener
            return this
        }


        /**
         * UPI options are skipped here because showUpiSuccess validates after a successful
         * verification. A null paymentOption has a null type, which is not UPI, so validation is
         * still requested, with null.
         */
        private fun validateForPaymentOption(builder: VerificationBottomSheetBuilder) {
            if (PaymentType.UPI != paymentOption?.paymentType) {
                validateApiListener?.validate(paymentOption, this)
            }
        }

        override fun bottomSheetAttach() {}

        /**
         * Only the two listed sheet types touch offer state. For example, with an auto-applied
         * offer and removeOfferIfNeeded true, the option is marked unselected, the offer is
         * removed and selectedOfferInfo is cleared. With removeOfferIfNeeded false, nothing
         * changes.
         */
        override fun bottomSheetDetach() {
            when (bottomSheetType) {
                BottomSheetType.L2_TOP_BANKS,
                BottomSheetType.L1_BOTTOM_SHEET -> {
                    InternalConfig.selectedOfferInfo?.let { selectedOfferInfo ->
                        if (selectedOfferInfo.isAutoApply && InternalConfig.removeOfferIfNeeded) {
                            InternalConfig.isPaymentOptionSelected = false
                            offerApplyListener?.removeOffer(true)
                        }
                        if(InternalConfig.removeOfferIfNeeded){
                            InternalConfig.selectedOfferInfo = null
                        }
                    }
                    // The reset runs even when no offer is selected, so a false set by other code
                    // lasts for one detach only.
                    InternalConfig.removeOfferIfNeeded = true
                }

                else -> {

                }
            }
        }


        fun setOfferApplyListener(offerApplyListener: OfferApplyListener): VerificationBottomSheetBuilder {
            this.offerApplyListener = offerApplyListener
            return this
        }


        fun setMessage(message: String): VerificationBottomSheetBuilder {
            this.message = message
            return this

        }

        /**
         * The builder becomes the sheet's listener, so getInflatedView and the close and detach
         * callbacks arrive here once the sheet is shown.
         */
        fun build(): VerificationBottomSheet {
            val sheet = RoundedCornerBottomSheet.newInstance(
                layoutResId = R.layout.bnpl_bottom_sheet_layout
            )
            sheet.setListener(this)
            return VerificationBottomSheet(fragmentManager, tag, sheet)
        }

        /**
         * API 29 and later use BlendModeColorFilter, while older versions use the PorterDuff
         * overload; both apply SRC_ATOP with the same colour.
         */
        fun tintDrawable(drawable: Drawable, color: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                drawable.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
            } else {
                @Suppress("DEPRECATION")
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        }

        /**
         * requireViewById throws if any of these ids is missing from the inflated layout, so the
         * layout and the ids must stay in step.
         */
        override fun getInflatedView(view: View, sheet: RoundedCornerBottomSheet) {
            progressBar = view.requireViewById(R.id.pbPhoneAndUPI)
            verifyButton = view.requireViewById(R.id.tvVerifyBtn)
            phoneAndUpiLayout = view.requireViewById(R.id.clPhoneAndUPIView)
            numberLabel = view.requireViewById(R.id.tvNumberLabel)
            toolTipIcon = view.requireViewById(R.id.ivToolTipPhoneAndUPI)
            inputField = view.requireViewById(R.id.etPhoneAndUPI)
            bnplIcon = view.requireViewById(R.id.ivBnpl)
            messageText = view.requireViewById(R.id.tvMessage)
            editIcon = view.requireViewById(R.id.ivEditPhoneAndUPI)
            titleText = view.requireViewById(R.id.tvBnplTitle)
            errorText = view.requireViewById(R.id.tvErrorPhoneNumber)
            upiNameText = view.requireViewById(R.id.tvUpiName)
            offerText = view.requireViewById(R.id.tvOfferView)
            proceedButton = view.requireViewById(R.id.btnProceedToPay)
            upiSuccessLayout = view.requireViewById(R.id.clUPISuccessView)
            phoneEditLayout = view.requireViewById(R.id.clPhoneAndUPIEditView)
            phoneText = view.requireViewById(R.id.tvPhoneAndUPI)
            greenTick = view.requireViewById(R.id.viewGreenTickPhone)
            saveCardLayout = view.requireViewById(R.id.rlSwitchSaveCard)
            saveCardCheckBox = view.requireViewById(R.id.switchSaveCard)
            inputField.onFocusChangeListener = this@VerificationBottomSheetBuilder
            title?.let {
                titleText.text = it
            }

            hint?.let {
                inputField.hint = it
            }

            // The logo drawable is applied directly, while the URL and image-param fetches set the
            // same icon from their callbacks.
            imageUrl?.let { it ->
                SdkUiInitializer.apiLayer?.getBitmapImageFormURL(it, object : OnFetchImageListener {
                    override fun onImageGenerated(details: ImageDetails) {
                        ImageViewUtils.setImage(bnplIcon, details)
                    }

                })
            }

            imageParam?.let {
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(it, object : OnFetchImageListener {
                    override fun onImageGenerated(details: ImageDetails) {
                        ImageViewUtils.setImage(bnplIcon, details)
                    }

                })
            }

            logo?.let {
                bnplIcon?.setImageDrawable(it)
            }

            ViewUtils.updateBackgroundColor(
                proceedButton?.context,
                proceedButton,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )

            // The validation request for non-UPI options is posted 300 ms later on this thread's
            // Handler.
            Handler().postDelayed({
                validateForPaymentOption(this)
            }, 300)

            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so an
            // empty colour takes the default.
            SdkUiInitializer.apiLayer?.config?.primaryColor?.takeIf { it.isNotEmpty() }?.let { primaryColor ->
                //with api primary color
                progressBar?.let {
                    tintDrawable(
                        it.indeterminateDrawable,
                        Color.parseColor(primaryColor)
                    )
                }
            } ?: run {
                //Default primary color
                @Suppress("DEPRECATION")
                val color = progressBar.context.resources.getColor(R.color.one_payu_colorPrimary)
                tintDrawable(progressBar!!.indeterminateDrawable, color)
            }

            ViewUtils.updateButtonTextColor(proceedButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)

            // A message takes priority over both inputs. Otherwise a non-null upiId chooses the
            // UPI view, and the phone view is the fallback.
            if (message != null) {
                phoneEditLayout?.visibility = View.GONE
                verifyButton?.visibility = View.GONE
                phoneAndUpiLayout?.visibility = View.GONE
                errorText?.visibility = View.GONE
                upiSuccessLayout?.visibility = View.GONE
                offerText?.visibility = View.GONE
                progressBar?.visibility = View.GONE
                numberLabel?.visibility = View.GONE
                messageText?.visibility = View.VISIBLE
                // Setting true here before bindListeners registers its observer still reaches
                // proceedButton, since LiveData delivers the current value to a newly active
                // observer.
                verificationState.value = true
                message?.let {
                    messageText?.text = it
                }
            } else if (upiId != null) {
                showUpiSuccess()
            } else {
                showPhoneView()
            }
            // The save-card row appears pre-checked only when both quick-pay flags are on and the
            // transaction is not an SI one; otherwise it is hidden and unchecked, so
            // onProceedClicked stores false.
            if (InternalConfig.isQuickPayEnabled && InternalConfig.isQuickPayBottomSheetEnabled && !Utils.isSiTxn()) {
                saveCardLayout?.visibility = View.VISIBLE
                saveCardCheckBox?.isChecked = true
            } else {
                saveCardLayout?.visibility = View.GONE
                saveCardCheckBox?.isChecked = false
            }
            // Runs last, so the setText calls made while choosing a mode happen before the text
            // watcher exists and do not trigger it.
            bindListeners(view, sheet)
        }


        /**
         * Wires verify, text changes, proceed and edit, then ties the verification observer to the
         * sheet fragment's view lifecycle; no observer is registered if the fragment is not found
         * by tag.
         */
        fun bindListeners(view: View, sheet: RoundedCornerBottomSheet) {

            verifyButton.setOnClickListener { onVerifyClicked(this, view, it) }
            inputField.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(editable: Editable?) {
                    // The length filter from showEditMode caps phone input at 10, so verify is
                    // enabled only at exactly 10 characters; for example, nine digits disable it.
                    if (inputField.inputType == InputType.TYPE_CLASS_NUMBER) {
                        // Phone number validation: Enable verifyButton if length >= 10 digits
                        if (editable.toString().length < 10) {
                            ViewUtils.disableView(verifyButton)
                        } else {
                            ViewUtils.enableView(verifyButton)
                        }
                    } else if (inputField.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
                        // UPI validation
                        if (!upiPattern.matcher(inputField.text.toString()).matches()) {
                            ViewUtils.disableView(verifyButton)
                        } else {
                            ViewUtils.enableView(verifyButton)
                        }
                    } else {
                        // Any other input type, such as the field before either mode configures
                        // it, leaves verify enabled.
                        ViewUtils.enableView(verifyButton)
                    }

                    // Update phoneNumber or upiId based on usePhoneNumber
                    if (usePhoneNumber) {
                        phoneNumber = inputField.text.toString()
                    } else {
                        upiId = inputField.text.toString()
                    }
                }

            })

            proceedButton.setOnClickListener { onProceedClicked(sheet, this, it) }
            editIcon.setOnClickListener { onEditClicked(this, it) }

            // Register LiveData observer
            val fragment = fragmentManager.findFragmentByTag(tag)
            fragment?.viewLifecycleOwner?.let { owner ->
                verificationState.observe(owner) { isVerified ->
                    onVerificationStateChanged(this, isVerified)
                }
            }
        }

        override fun handleBottomSheetClose() {
            onCloseCallback?.invoke()
        }

        /**
         * Resets the sheet to editing, and the false state disables proceed. Once bindListeners
         * has run, each setText here fires the text watcher, which rechecks the verify button and
         * writes the text back according to usePhoneNumber.
         */
        fun showEditMode() {
            phoneEditLayout.visibility = View.VISIBLE
            verifyButton.visibility = View.VISIBLE
            numberLabel.visibility = View.VISIBLE
            phoneAndUpiLayout.visibility = View.GONE
            errorText.visibility = View.GONE
            upiSuccessLayout.visibility = View.GONE
            offerText.visibility = View.GONE
            progressBar.visibility = View.GONE
            messageText.visibility = View.GONE
            verificationState.value = false
            if (phoneNumber != null) {
                numberLabel.text =
                    numberLabel.context.getString(R.string.payu_registered_mobile_number)
                // The 10-character cap is what makes the watcher's length check an exact-length
                // check.
                inputField.filters = arrayOf(InputFilter.LengthFilter(10))
                inputField.inputType = InputType.TYPE_CLASS_NUMBER
                inputField.setText(phoneNumber)
                // An empty number disables verify; any non-empty number enables it until the
                // watcher rechecks the length.
                if (phoneNumber!!.isEmpty()) {
                    ViewUtils.disableView(verifyButton)
                } else {
                    ViewUtils.enableView(verifyButton)
                }
            }

            // The enable check uses the UPI id as it was before the field text was read back; an
            // empty field (a given id not yet shown in it) keeps that id.
            val previousUpiId = upiId
            if (previousUpiId != null) {
                inputField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                numberLabel.text = numberLabel.context.getString(R.string.payu_upi_id)
                inputField.filters = arrayOf(InputFilter.LengthFilter(50))
                // For example, with previousUpiId "ab@ok" and an empty field, upiId stays "ab@ok",
                // the field shows it, the pattern matches and verify is enabled.
                upiId = inputField.text.toString().ifEmpty { previousUpiId }
                inputField.setText(upiId)
                // An empty previous id disables verify even if the field already holds text.
                if (previousUpiId.isEmpty()) {
                    ViewUtils.disableView(verifyButton)
                } else {
                    if (!upiPattern.matcher(inputField.text.toString()).matches()) {
                        ViewUtils.disableView(verifyButton)
                    } else {
                        ViewUtils.enableView(verifyButton)
                    }
                }
                // The keyboard is raised only for UPI editing, not for the phone branch.
                ViewUtils.showSoftKeyboard(inputField)
            }

        }

        /**
         * Reacts only to the shared input field. Gaining focus clears any error shown by onResult
         * and restores verify, while losing focus returns the stroke to its neutral colour.
         */
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (v != null && v.id == R.id.etPhoneAndUPI) {
                if (hasFocus) {
                    ViewUtils.updateStrokeColor(
                        v.context,
                        phoneEditLayout,
                        SdkUiInitializer.apiLayer?.config?.primaryColor,
                        R.color.one_payu_colorPrimary
                    )
                    errorText.visibility = View.GONE
                    toolTipIcon.visibility = View.GONE
                    progressBar.visibility = View.GONE
                    verifyButton.visibility = View.VISIBLE
                } else {
                    ViewUtils.updateStrokeColor(
                        v.context,
                        phoneEditLayout,
                        R.color.payu_color_338f9dbd
                    )
                }
            }
        }

        /**
         * The builder receives this after verificationListener finishes.
         */
        override fun onResult(result: VerificationResult) {
            if (result.status) {
                verificationState.value = true
                // A successful result with empty text is treated as phone verification. Non-empty
                // text is kept as the verified name for the UPI view.
                if (result.result.isEmpty()) {
                    showPhoneView()
                } else {
                    verifiedResult = result.result
                    showUpiSuccess()
                }
            } else {
                // On failure the read-only and success views and the spinner are hidden, and the
                // error is shown next to the editable field with a red stroke. The tooltip's
                // content description repeats the error for accessibility.
                val err = result.errorMessage
                phoneAndUpiLayout.visibility = View.GONE
                upiSuccessLayout.visibility = View.GONE
                progressBar.visibility = View.GONE
                verifyButton.visibility = View.GONE
                errorText.text = err
                toolTipIcon.contentDescription = err
                ViewUtils.updateStrokeColor(
                    phoneEditLayout.context,
                    phoneEditLayout,
                    R.color.payu_color_de350b
                )
                numberLabel.visibility = View.VISIBLE
                phoneEditLayout.visibility = View.VISIBLE
                toolTipIcon.visibility = View.VISIBLE
                errorText.visibility = View.VISIBLE
                inputField.clearFocus()
                ViewUtils.hideSoftKeyboard(inputField)
            }
        }

        /**
         * Only shows the offer text; a false status leaves its visibility as it was.
         */
        override fun onValidateResultListener(status: Boolean) {
            if (status) {
                offerText.visibility = View.VISIBLE
            }
        }

        /**
         * Shows the read-only verified number, unless the state is explicitly false or there is no
         * number, in which case it falls back to editing. An unset state counts as not false here.
         */
        fun showPhoneView() {
            phoneEditLayout.visibility = View.GONE
            numberLabel.visibility = View.GONE
            phoneAndUpiLayout.visibility = View.VISIBLE
            greenTick.visibility = View.VISIBLE
            upiSuccessLayout.visibility = View.GONE
            messageText.visibility = View.GONE
            if (verificationState.value == false || phoneNumber == null) {
                showEditMode()
            } else {
                phoneText.text = phoneNumber?.let { ph ->
                    if (ph.length > 6) {
                        // For example, "9876543210" becomes "98765-43210" and "1234567" becomes
                        // "12345-67". Numbers of six characters or fewer are shown unchanged.
                        ph.substring(0, 5) + "-" + ph.substring(5, ph.length)
                    } else {
                        ph
                    }
                }
            }
        }

        /**
         * Shows the verified UPI id and name, but falls back to editing if the state is explicitly
         * false or either value is missing.
         */
        fun showUpiSuccess() {
            phoneEditLayout.visibility = View.GONE
            numberLabel.visibility = View.GONE
            phoneAndUpiLayout.visibility = View.VISIBLE
            greenTick.visibility = View.GONE
            messageText.visibility = View.GONE
            upiSuccessLayout.visibility = View.VISIBLE
            if (showEditIcon) {
                editIcon.visibility = View.VISIBLE
            } else {
                editIcon.visibility = View.GONE
            }
            if (verificationState.value == false || upiId == null || verifiedResult == null) {
                showEditMode()
            } else {
                phoneText.text = upiId
                upiNameText.text = verifiedResult


                // The offer validation that validateForPaymentOption skips for UPI runs here, 300
                // ms after the verified view is shown.
                Handler().postDelayed({
                    validateDelayed(this)
                }, 300)
            }
        }

        /**
         * Uses this builder as the result receiver, so onValidateResultListener decides whether
         * the offer text appears.
         */
        private fun validateDelayed(builder: VerificationBottomSheetBuilder) {
            validateApiListener?.validate(paymentOption, this)
        }
    }
}
