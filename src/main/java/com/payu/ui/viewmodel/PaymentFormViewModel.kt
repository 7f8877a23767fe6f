package com.payu.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentType
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils

/**
 * The EMI form of a bank (param "paymentModel"): card number (the bank's own card for Bajaj Finserv),
 * mobile, PAN and tenure. Pay is enabled once all of them are valid, and pays with the tenure chosen.
 */
class PaymentFormViewModel(application: Application, params: Map<String, Any?>) : BaseFragmentViewModel(application) {
    private val apiLayer get() = SdkUiInitializer.apiLayer
    private val bank = (params["paymentModel"] as? PaymentModel)?.paymentOption
    val bankCode: String? = Utils.getValueFromPaymentOption("bankCode", bank?.otherParams as? HashMap<String, Any?>)
    /**
     * For Bajaj Finserv, isBajajCardValid stands in for the typed card number in the pay checks.
     */
    val isBajaj = bankCode == "BAJFIN"
    @JvmField val appContext: Context = application
    @JvmField var mobileNumber: String? = null
    @JvmField var panNumber: String = ""
    @JvmField var isPanValid = false
    @JvmField var isBajajCardValid = false
    @JvmField val focusState = MutableLiveData<Boolean>()
    @JvmField val payButtonEnabled = MutableLiveData(false)
    private var cardNumber = ""
    private var isCardNumberValid = false
    private var isMobileValid = false
    private var tenure: EMIOption? = null

    init {
        cardNumberLabelText.value = appContext.getString(R.string.payu_card_number)
        emiTenureValue.value = appContext.getString(R.string.payu_select_installment)
        showEmiTenureDescription.value = false
        emiTenureDisabled.value = true
        // Cleared so an offer from an earlier EMI form does not carry into this one.
        InternalConfig.emiOfferInfo = null
    }

    /** A number as typed (separators are dropped): valid for its scheme's length and the Luhn check; flagged once complete. */
    override fun onCardNumberChanged(number: String) {
        // Digits only, e.g. "4111 1111-1111 1111" becomes 16 digits.
        cardNumber = number.filter { it in '0'..'9' }
        cardScheme.value = PaymentViewModel.schemeOf(cardNumber)
        isCardNumberValid = PaymentViewModel.isValidCardNumber(cardNumber)
        checkCardOffer()
        // The error waits until 16 digits are typed, or until focus leaves the field.
        showCardError(cardNumber.length >= 16)
    }

    /** A valid card's bank is looked up, and the offers in force checked for it: when they apply, the offer text shows
     *  and they are the EMI payment's offers (InternalConfig.emiOfferInfo). */
    private fun checkCardOffer() {
        // Cleared first, so an edit drops the previous card's offer until the new number is
        // checked.
        cardOfferText.value = null
        InternalConfig.emiOfferInfo = null
        // Captured so that callbacks arriving for an older number are dropped.
        val number = cardNumber
        if (!isCardNumberValid || !Utils.isOfferSelected()) return
        // The first six digits are sent to look up the card's bank.
        apiLayer?.fetchCardBinInfo(number.take(6)) { info, _ ->
            if (info == null || number != cardNumber) return@fetchCardBinInfo
            Utils.validateSelectedOffers(PaymentType.EMI.name, info.bankCode) { failure ->
                if (failure != null || number != cardNumber) return@validateSelectedOffers
                cardOfferText.value = appContext.getString(R.string.payu_offer_applied_on_card)
                InternalConfig.emiOfferInfo = InternalConfig.selectedOfferInfo
            }
        }
    }

    override fun onCardNumberFocusChanged(isFocused: Boolean) {
        super.onCardNumberFocusChanged(isFocused)
        if (!isFocused) showCardError(true)
    }

    private fun showCardError(complete: Boolean) {
        // An empty field is never flagged.
        val flagged = !isCardNumberValid && cardNumber.isNotEmpty() && complete
        cardNumberError.value = if (flagged) appContext.getString(R.string.payu_invalid_card_number) else null
        updatePayButtonState(payButtonEnabled)
    }

    /** A mobile number: 10 digits starting 6-9; the error shows once it cannot become one, or on leaving the field. */
    fun updateMobile(text: String) = validateMobile(text, false)

    override fun updateMobileState(hasFocus: Boolean, text: String) = validateMobile(text, !hasFocus)

    private fun validateMobile(text: String, showError: Boolean) {
        mobileNumber = text
        isMobileValid = text.matches(Regex("[6-9][0-9]{9}"))
        // E.g. "5" is flagged at once, "98765" only on leaving the field, and any 10-character
        // entry that fails the pattern always.
        val flagged = !isMobileValid && text.isNotEmpty() && (showError || text.length >= 10 || text[0] !in '6'..'9')
        mobileError.value = if (flagged) appContext.getString(R.string.payu_invalid_mobile_number) else null
        updatePayButtonState(payButtonEnabled)
    }

    /** Sets the pay state: on only when the card, mobile, PAN and tenure are all valid; the tenure waits for a valid card. */
    fun updatePayButtonState(state: MutableLiveData<Boolean>) {
        val isCardValid = if (isBajaj) isBajajCardValid else isCardNumberValid
        // Set only on a change, so observers are not sent the same value again.
        if (emiTenureDisabled.value != !isCardValid) emiTenureDisabled.value = !isCardValid
        state.value = isCardValid && isMobileValid && isPanValid && tenure != null
    }

    /** Fetches the bank's tenures (the loader shows meanwhile), then opens the sheet; a failure shows as the tenure's
     *  error and on the verify error line. */
    override fun showBottomSheet() {
        verifyError.value = null
        emiTenureError.value = null
        loaderState.value = true
        // The keys of the offers in force go with the request; the list is empty when no offer is
        // in force.
        val offerKeys = InternalConfig.selectedOfferInfo?.offerMap?.keys?.toList().orEmpty()
        // A missing or non-numeric amount is sent as 0.
        val amount = apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
        apiLayer?.calculateEmi(CalculateEmiRequest(true, listOfNotNull(bankCode), offerKeys, amount)) { options, error ->
            loaderState.value = false
            // An empty tenure list counts as a failure too; the generic message is used when no
            // error text comes back.
            if (options.isNullOrEmpty()) {
                verifyError.value = error ?: appContext.getString(R.string.payu_payment_option_error_message)
                emiTenureError.value = verifyError.value
                return@calculateEmi
            }
            emiTenureList.value = options
            super.showBottomSheet()
        }
    }

    /** A tenure chosen in the sheet: its instalment and total show in the field, tagged when it costs no interest. */
    fun onTenureSelected(option: EMIOption) {
        tenure = option
        emiCardSelected.value = true
        showEmiTenureTag.value = option.isNoCostEmi
        // Two decimals, e.g. 1234.5 shows as "1234.50".
        emiTenureValue.value = appContext.getString(R.string.payu_emi_tenure, option.months, "%.2f".format(option.emiAmount))
        emiTenureDescription.value = appContext.getString(R.string.payu_emi_total, "%.2f".format(option.totalAmount))
        showEmiTenureDescription.value = true
        selectedEmiOption.value = option
        updatePayButtonState(payButtonEnabled)
    }

    /** Pays with the tenure chosen, carrying the card number (the Bajaj card's when given), the phone and the PAN; the
     *  form is locked, its card number cleared, while the payment goes. */
    fun pay(bajajCardNumber: String? = null) {
        // With no tenure chosen, nothing is paid and the form stays unlocked.
        val option = (tenure?.clone() as? EMIOption) ?: return
        // A Bajaj card number, when given, replaces the typed one.
        option.cardNumber = bajajCardNumber ?: cardNumber
        option.phoneNumber = mobileNumber
        option.panNumber = panNumber
        apiLayer?.makePayment(option)
        // Inputs are locked once the payment starts; nothing here unlocks them.
        loaderState.value = true
        cardInputDisabled.value = true
        panInputDisabled.value = true
    }
}
