/*
 * Drives the screen where a payer enters a UPI ID or a mobile number for the payment option passed
 * as "paymentModel". Whether this is a UPI ID screen is decided once, from the payment state, and
 * that choice sets the labels, the keyboard, the maximum length and the validation. Each text
 * change goes through onPhoneTextChanged, which clears any earlier verification and enables Verify
 * only for valid input. verifyPhoneNumber asks the API layer and enables Pay on success. submitVpa
 * then writes the input onto the option, checks the selected offers and pays. On a UPI ID screen,
 * a valid phone number is routed to the TEZOMNI option when the merchant offers it.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.text.InputType
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils

/**
 * The input of a payment step ("paymentModel"): a UPI ID to collect from (VPAEligibility), or the
 * mobile number of a wallet or pay-later account (MobileEligibility), verified through the API
 * layer before Pay.
 */
class PaymentInputViewModel(application: Application, params: Map<String, Any?>) : AndroidViewModel(application) {
    /**
     * Null when the parameter is absent or of another type; the screen then behaves as a mobile
     * number screen with no option, and verify and submit return without doing anything.
     */
    private val paymentModel = params["paymentModel"] as? PaymentModel
    private val isVpa = paymentModel?.paymentFlowState?.paymentState == PaymentState.VPAEligibility
    /**
     * The option that is verified and paid with, except when a phone number typed on a UPI ID
     * screen is routed to tezOmni.
     */
    var selectedPaymentOption: PaymentOption? = paymentModel?.paymentOption
    @JvmField
    var paymentType: PaymentType? = selectedPaymentOption?.paymentType
    val phoneInputText = MutableLiveData<String?>()
    val phoneInputTextAndSelect = MutableLiveData<String>()
    val walletNameText = MutableLiveData<String?>()
    val footerWalletNameText = MutableLiveData<String?>()
    val phoneLabelText = MutableLiveData<String?>()
    val verifiedText = MutableLiveData<String?>()
    val consentText = MutableLiveData<String?>()
    val siSummaryTitle = MutableLiveData<String?>()
    val footerVisible = MutableLiveData<Boolean>()
    val paymentOptionSelected = MutableLiveData<Boolean>()
    val payButtonEnabled = MutableLiveData<Boolean>()
    val verifyEnabled = MutableLiveData<Boolean>()
    val progressVisible = MutableLiveData<Boolean>()
    val verifiedImageVisible = MutableLiveData<Boolean>()
    val verifyNumberVisible = MutableLiveData<Boolean>()
    val hintRequested = MutableLiveData<Boolean>()
    val verifiedTextVisible = MutableLiveData<Boolean>()
    val gpayMessageVisible = MutableLiveData<Boolean>()
    val consentTextVisible = MutableLiveData<Boolean>()
    val shakeVerifiedText = MutableLiveData<Boolean>()
    val updateOffers = MutableLiveData<Boolean>()
    val paymentOptionError = MutableLiveData<Boolean>()
    val toggleKeyboard = MutableLiveData<Boolean>()
    val walletImage = MutableLiveData<ImageDetails>()
    val phoneInputType = MutableLiveData<Int>()
    val verifiedTextColor = MutableLiveData<Int>()
    val phoneMaxLength = MutableLiveData<Int>()
    val consentTextColor = MutableLiveData<Int>()
    val phoneCursorPosition = MutableLiveData<Int>()
    /** The phone row's stroke: the merchant's colour (a String) while focused, else a colour resource. */
    val strokeColor = MutableLiveData<Any>()
    val showChangeOfferEvent = MutableLiveData<Event<Boolean>>()
    val quickPayInfoEvent = MutableLiveData<Event<Boolean>>()
    val offerFailureEvent = MutableLiveData<Pair<Event<Boolean>, String?>>()
    /** The UPI handles offered to complete a UPI ID. */
    val bankCodes = if (isVpa) arrayListOf("@okaxis", "@okhdfcbank", "@ybl", "@paytm", "@upi") else arrayListOf()
    var hintPending = false
    /**
     * Once true, focusing the empty field no longer requests the phone hint.
     */
    var hintDismissed = false
    /**
     * The last text seen by onPhoneTextChanged, or the payer's number from init; selectBankCode
     * and setPhoneFocus read it.
     */
    private var input = ""
    /** Google Pay by phone number (TEZOMNI), when the merchant offers it beside the UPI ID: a phone number typed in pays with it. */
    private val tezOmni = if (isVpa) Utils.getPaymentOption(PaymentType.UPI, "TEZOMNI") else null

    init {
        val context = getApplication<Application>()
        val option = selectedPaymentOption
        walletNameText.value = if (isVpa) context.getString(R.string.payu_upi_id) else option?.bankName
        footerWalletNameText.value = walletNameText.value
        phoneLabelText.value = context.getString(if (isVpa) R.string.payu_upi_id else R.string.payu_mobile_number)
        // A UPI ID gets a text keyboard of the email variety, which offers '@'; a mobile number
        // gets the phone keypad.
        phoneInputType.value = if (isVpa) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS else InputType.TYPE_CLASS_PHONE
        phoneMaxLength.value = if (isVpa) MAX_VPA_LENGTH else PHONE_LENGTH
        footerVisible.value = true
        verifyNumberVisible.value = true
        payButtonEnabled.value = false
        verifyEnabled.value = false
        // An option whose bank is reported down is flagged as erroneous as soon as the screen
        // opens.
        if (option?.bankDown == true) paymentOptionError.value = true
        // For a standing-instruction transaction, the summary title is the product info from the
        // payment params.
        if (Utils.isSiTxn()) siSummaryTitle.value = SdkUiInitializer.apiLayer?.payUPaymentParams?.productInfo
        // The placeholder drawable is passed along with the option; the image arrives later
        // through the listener and is published as walletImage.
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(ImageParam(option, true, R.drawable.payu_option_placeholder),
            object : OnFetchImageListener {
                override fun onImageGenerated(imageDetails: ImageDetails) {
                    walletImage.value = imageDetails
                }
            })
        // True only when the model carried an option.
        paymentOptionSelected.value = option != null
        // The payer's number fills the field, so the phone picker does not open over it.
        if (!isVpa) SdkUiInitializer.apiLayer?.payUPaymentParams?.phone?.let {
            phoneInputText.value = it
            input = it
        }
    }

    /**
     * A phone number counts as a TEZOMNI input only when that option exists, and it is only looked
     * up on a UPI ID screen.
     */
    private fun isOmniPhone(text: String) = tezOmni != null && text.matches(PHONE)

    /**
     * On a UPI ID screen both a UPI ID such as "abc.12@upi" and a TEZOMNI phone number such as
     * "9876543210" pass; on a mobile screen only ten digits starting with 6 to 9 pass, so
     * "5876543210" fails.
     */
    private fun isValid(text: String) = if (isVpa) text.matches(VPA) || isOmniPhone(text) else text.matches(PHONE)

    fun setPhoneFocus(focused: Boolean) {
        // PRIMARY_COLOR is a string key while the other value is a colour resource id, which is
        // why strokeColor holds Any.
        strokeColor.value = if (focused) PRIMARY_COLOR else R.color.payu_color_338f9dbd
        // The phone hint is requested only on a mobile number screen, with the field empty and the
        // hint not dismissed before.
        if (focused && !isVpa && input.isEmpty() && !hintDismissed) hintRequested.value = true
    }

    /** A new input needs verifying again before Pay. */
    fun onPhoneTextChanged(text: String) {
        input = text
        // Verify is enabled by the same check that decides how verify and submit treat the text.
        verifyEnabled.value = isValid(text)
        // The Google Pay message shows while the text is a phone number that would be paid through
        // tezOmni.
        gpayMessageVisible.value = isOmniPhone(text)
        verifyNumberVisible.value = true
        verifiedTextVisible.value = false
        verifiedImageVisible.value = false
        // Pay stays disabled until verifyPhoneNumber succeeds for the new text.
        payButtonEnabled.value = false
    }

    /**
     * Handled exactly like a text change.
     */
    fun updateInputText(text: String) = onPhoneTextChanged(text)

    /** While a UPI ID has no handle yet, the handles are offered to complete it. */
    fun updatePhoneInput(text: String, previous: String) {
        updateOffers.value = text.isNotEmpty() && !text.contains('@')
        // The cursor jumps to the end only when the text grew, e.g. after selectBankCode appends a
        // handle, and not while the payer deletes.
        if (text.length > previous.length) phoneCursorPosition.value = text.length
    }

    fun selectBankCode(bankCode: String) {
        // Keeps what comes before the first '@' and appends the handle, so "abc@ok" with "@ybl"
        // becomes "abc@ybl", and plain "abc" becomes "abc@ybl" too.
        phoneInputTextAndSelect.value = input.substringBefore('@') + bankCode
    }

    fun onPhoneHintSelected(phone: String) {
        // Keeps only the last ten digits, so "+91 98765 43210" gives "9876543210".
        phoneInputTextAndSelect.value = phone.filter { it.isDigit() }.takeLast(PHONE_LENGTH)
    }

    fun verifyPhoneNumber(text: String) {
        // The text is checked as a UPI ID only on a UPI ID screen when it is not a TEZOMNI phone
        // number; otherwise it is checked as a mobile number.
        val byVpa = isVpa && !isOmniPhone(text)
        // With no option to verify against, nothing is sent and the UI state stays as it was.
        val option = (if (isOmniPhone(text)) tezOmni else selectedPaymentOption) ?: return
        progressVisible.value = true
        // Verify stays disabled while the request runs, so it cannot be sent twice; the callback
        // re-enables it only on failure.
        verifyEnabled.value = false
        SdkUiInitializer.apiLayer?.verifyPaymentInput(option, text, byVpa) { verified, name ->
            val context = getApplication<Application>()
            progressVisible.value = false
            verifiedTextVisible.value = true
            // On success the check mark shows, Verify hides, Pay is enabled and the keyboard is
            // toggled. On failure an error text appears in red, worded for a UPI ID or a mobile
            // number by byVpa, along with a red stroke and a shake.
            verifiedImageVisible.value = verified
            verifyNumberVisible.value = !verified
            verifyEnabled.value = !verified
            payButtonEnabled.value = verified
            verifiedText.value = if (verified) context.getString(R.string.payu_verified, name)
            else context.getString(if (byVpa) R.string.payu_invalid_upi_id else R.string.payu_invalid_mobile_number)
            verifiedTextColor.value = if (verified) R.color.payu_color_36b37e else R.color.payu_color_de350b
            strokeColor.value = if (verified) R.color.payu_color_338f9dbd else R.color.payu_color_de350b
            shakeVerifiedText.value = !verified
            toggleKeyboard.value = verified
        }
    }

    /** Pays with the verified UPI ID or mobile number, once the offers in force apply to the option. */
    fun submitVpa(input: String, save: Boolean) {
        // Uses the same routing as verifyPhoneNumber, so the option paid is the one verified for
        // this input.
        val byVpa = isVpa && !isOmniPhone(input)
        val option = (if (isOmniPhone(input)) tezOmni else selectedPaymentOption) ?: return
        // A UPI ID is stored as the option's vpa only when the option is a UPIOption; a phone
        // number is stored as phoneNumber.
        if (byVpa) (option as? UPIOption)?.vpa = input else option.phoneNumber = input
        option.shouldSaveCard = save
        // pg and bankCode are read from the option's other params to pick the offer category and
        // the bank for the offer check.
        val params = option.otherParams as? HashMap<String, Any?>
        Utils.validateSelectedOffers(Utils.getCategoryForOffer(Utils.getValueFromPaymentOption("pg", params)),
            Utils.getValueFromPaymentOption("bankCode", params)) { failure ->
            if (failure != null) return@validateSelectedOffers run { offerFailureEvent.value = Pair(Event(true), failure) }
            // When the offers apply, the quick-pay info event fires before the payment is handed
            // to the API layer.
            quickPayInfoEvent.value = Event(true)
            SdkUiInitializer.apiLayer?.makePayment(option)
        }
    }

    private companion object {
        const val PRIMARY_COLOR = "primary"
        /**
         * Mobile numbers have ten digits; both the field's maximum length and the trimming of hint
         * numbers use this value.
         */
        const val PHONE_LENGTH = 10
        const val MAX_VPA_LENGTH = 50
        /**
         * A local part of 2 to 256 letters, digits, dots, hyphens or underscores, then '@' and a
         * handle of 2 to 64 letters.
         */
        val VPA = Regex("^[a-zA-Z0-9.\\-_]{2,256}@[a-zA-Z]{2,64}$")
        /**
         * Ten digits, the first of them 6 to 9.
         */
        val PHONE = Regex("^[6-9]\\d{9}$")
    }
}
