package com.payu.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentModel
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
    val isBajaj = bankCode == "BAJFIN"
    @JvmField val appContext: Context = application
    @JvmField var mobileNumber: String? = null
    @JvmField var panNumber: String = ""
    @JvmField var isPanValid = false
    @JvmField var isBajajCardValid = false
    @JvmField val validationState = MutableLiveData<Boolean>()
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
    }

    /** A number as typed (separators are dropped): valid for its scheme's length and the Luhn check; flagged once complete. */
    override fun onCardNumberChanged(number: String) {
        cardNumber = number.filter { it in '0'..'9' }
        cardScheme.value = PaymentViewModel.schemeOf(cardNumber)
        isCardNumberValid = PaymentViewModel.isValidCardNumber(cardNumber)
        showCardError(cardNumber.length >= 16)
    }

    override fun onCardNumberFocusChanged(isFocused: Boolean) {
        super.onCardNumberFocusChanged(isFocused)
        if (!isFocused) showCardError(true)
    }

    private fun showCardError(complete: Boolean) {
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
        val flagged = !isMobileValid && text.isNotEmpty() && (showError || text.length >= 10 || text[0] !in '6'..'9')
        mobileError.value = if (flagged) appContext.getString(R.string.payu_invalid_mobile_number) else null
        updatePayButtonState(payButtonEnabled)
    }

    /** Sets the pay state: on only when the card, mobile, PAN and tenure are all valid. */
    fun updatePayButtonState(state: MutableLiveData<Boolean>) {
        val valid = (if (isBajaj) isBajajCardValid else isCardNumberValid) && isMobileValid && isPanValid && tenure != null
        validationState.value = valid
        state.value = valid
    }

    /** Fetches the bank's tenures, then opens the sheet; a failure shows on the verify error line. */
    override fun showBottomSheet() {
        verifyError.value = null
        val offerKeys = InternalConfig.selectedOfferInfo?.offerMap?.keys?.toList().orEmpty()
        val amount = apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
        apiLayer?.calculateEmi(CalculateEmiRequest(true, listOfNotNull(bankCode), offerKeys, amount)) { options, error ->
            if (options.isNullOrEmpty()) {
                verifyError.value = error ?: appContext.getString(R.string.payu_payment_option_error_message)
                return@calculateEmi
            }
            emiTenureList.value = options
            super.showBottomSheet()
        }
    }

    /** A tenure chosen in the sheet: its instalment and total show in the field. */
    fun onTenureSelected(option: EMIOption) {
        tenure = option
        emiTenureValue.value = appContext.getString(R.string.payu_emi_tenure, option.months, "%.2f".format(option.emiAmount))
        emiTenureDescription.value = appContext.getString(R.string.payu_emi_total, "%.2f".format(option.totalAmount))
        showEmiTenureDescription.value = true
        selectedEmiOption.value = option
        updatePayButtonState(payButtonEnabled)
    }

    /** Pays with the tenure chosen, carrying the card number (the Bajaj card's when given), the phone and the PAN. */
    fun pay(bajajCardNumber: String? = null) {
        val option = (tenure?.clone() as? EMIOption) ?: return
        option.cardNumber = bajajCardNumber ?: cardNumber
        option.phoneNumber = mobileNumber
        option.panNumber = panNumber
        apiLayer?.makePayment(option)
    }
}
