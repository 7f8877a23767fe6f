/*
 * Holds the card entry screen's state and publishes it to the view as LiveData. Typing the number
 * feeds onCardNumberChanged, which strips the separators, starts a BIN lookup once six digits
 * exist, and derives the scheme and validity again. The lookup result, the scheme rules in RULES
 * and the expiry and CVV checks all end in updatePayButtonState. Replies to the BIN, offer and EMI
 * requests are dropped when the card's BIN has changed since the request was made. Offers checked
 * against the card's bank, together with any EMI tenure chosen, decide the figures shown and which
 * loader precedes makePayment.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.PayUSIParams
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SodexoCardOption
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.checkoutpro.utils.ParamsFactory
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.Utils
import java.time.YearMonth

/**
 * The card screen's state: the card typed in (number, expiry, CVV, name) and its rules, what the BIN
 * lookup tells (scheme, type, bank, bank down, EMI banks), the EMI tenure chosen, the offers in force
 * checked against the card, and the payment.
 */
class PaymentViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application context, used for strings and for reading the stored vault token.
     */
    val context: Context = application
    val cardOption = CardOption()
    val sodexoCardOption = SodexoCardOption()
    var emiOption: EMIOption? = null
    var isEmiSelected = false
    var isBankDown = false
    /**
     * Only ever set to true or false in this class; readers compare it with == true.
     */
    var isCardNumberValid: Boolean? = false
    /** While the card number field has no focus, an offer message does not move the focus back to it. */
    var skipCardNumberFocus = false
    val cardNumberSeparator = " "
    /**
     * The value "Sodexo" makes applyScheme treat the card as a Sodexo card, whatever its digits.
     */
    var initiatedFrom = "Cards"
    var isNameOnCardValid = false

    val cardScheme = MutableLiveData<CardScheme?>()
    val additionalCharge = MutableLiveData<Double?>()
    val gst = MutableLiveData<Double?>()
    /** Lengths of the fields as typed, separators included. */
    val cardNumberMaxLength = MutableLiveData<Int>()
    val gvCardNumberMaxLength = MutableLiveData<Int>()
    val cvvMaxLength = MutableLiveData<Int>()
    val emiOptions = MutableLiveData<ArrayList<PaymentOption>?>()
    val cardNumberError = MutableLiveData<String?>()
    val offerMessage = MutableLiveData<String?>()
    val offerTextColor = MutableLiveData<Int>()
    val customNote = MutableLiveData<String?>()
    val expiryError = MutableLiveData<String?>()
    val cvvError = MutableLiveData<String?>()
    val bankDownStatus = MutableLiveData<Boolean?>()
    val cardNumberFocused = MutableLiveData<Boolean>()
    val nameOnCardFocused = MutableLiveData<Boolean>()
    val expiryFocused = MutableLiveData<Boolean>()
    val cvvFocused = MutableLiveData<Boolean>()
    val isPayEnabled = MutableLiveData(false)
    val clearExpiry = MutableLiveData<Boolean>()
    val transparentViewVisible = MutableLiveData<Boolean>()
    val expiryToolTip = MutableLiveData<ToolTipModel?>()
    val cvvToolTip = MutableLiveData<ToolTipModel?>()
    val hideToolTip = MutableLiveData<Boolean>()
    val cardNumberLabel = MutableLiveData<String?>()
    val bottomSheetLayout = MutableLiveData<Int>()
    val dismissBottomSheet = MutableLiveData<Boolean>()
    val showBackButton = MutableLiveData<Boolean>()
    val hideKeyboard = MutableLiveData<Boolean>()
    val cardCategory = MutableLiveData<String?>()
    val cardType = MutableLiveData<CardType?>()
    val showSaveCardSwitch = MutableLiveData<Boolean>()
    val showConsent = MutableLiveData<Boolean>()
    val showNameOnCard = MutableLiveData<Boolean>()
    val showProgress = MutableLiveData<Boolean>()
    val progressEvent = MutableLiveData<Event<Boolean>>()
    val resetCardNumberState = MutableLiveData<Boolean>()
    val hideCvvKeyboard = MutableLiveData<Boolean>()
    val requestCvvFocus = MutableLiveData<Boolean>()
    val isGlobalVault = MutableLiveData<Boolean>()
    val paymentOptionError = MutableLiveData<Boolean>()
    val cardBin = MutableLiveData<String?>()
    val offerFilterEvent = MutableLiveData<Event<Boolean>>()
    val offerAppliedEvent = MutableLiveData<Event<Boolean>>()
    val offerFailureEvent = MutableLiveData<Pair<Event<Boolean>, String?>>()
    val showEmiSwitch = MutableLiveData<Boolean>()
    val showEmiTenures = MutableLiveData<Boolean>()
    val emiInstallmentFocused = MutableLiveData<Boolean>()
    val calculateEmiEvent = MutableLiveData<Event<Boolean>>()
    val calculateEmiRequest = MutableLiveData<CalculateEmiRequest>()
    val selectedTenureText = MutableLiveData<String?>()
    val emiTenureSummary = MutableLiveData<String?>()
    val resetTenureSelection = MutableLiveData<Boolean>()
    val isTenureChanged = MutableLiveData<Boolean>()
    val showTenureRevisitMessage = MutableLiveData<Boolean>()
    val showEmiInterest = MutableLiveData<Boolean>()
    val emiInterest = MutableLiveData<String?>()
    val showNoCostEmi = MutableLiveData<Boolean>()
    val emiSummary = MutableLiveData<String?>()
    val emiProcessingFee = MutableLiveData<String?>()
    val emiCashBack = MutableLiveData<String?>()
    /** What the EMI tenure chosen costs in all; null while paying in full. */
    val totalAmount = MutableLiveData<Double?>()

    private val apiLayer get() = SdkUiInitializer.apiLayer
    /**
     * Falls back to 0.0 when the params or the amount are absent or not numeric; e.g. "499.00"
     * gives 499.0.
     */
    private val amount get() = apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
    /**
     * Only the digits of the number; the scheme, the validation and the BIN are all taken from
     * this.
     */
    private var digits = ""
    private var expiry = ""
    private var cvv = ""
    /**
     * The BIN whose lookup was started last, or null while the number has fewer than six digits;
     * replies are compared against it to drop stale results.
     */
    private var lookedUpBin: String? = null
    /**
     * The lookup result for lookedUpBin; it is cleared as soon as the BIN changes, so an earlier
     * card's bank data is never used.
     */
    private var binInfo: CardBinInfo? = null
    private var isExpiryValid = false
    private var isCvvValid = false
    /**
     * The state of the EMI switch; while it is on, Pay also needs a tenure.
     */
    private var isEmiOn = false
    /** The offers in force apply to this card; the message that says so. */
    private var isOfferValidForCard = false
    private var offerNote: String? = null

    /** A scheme told by a number's first digits: its number lengths and CVV length. */
    private class Rule(val scheme: CardScheme, val prefix: String, val lengths: IntRange, val cvvLength: Int = 3)

    /**
     * A scheme that is null or has no rule falls back to the last rule, UNKNOWN, which allows 12
     * to 19 digits and a 3-digit CVV.
     */
    private fun rule(scheme: CardScheme?) = RULES.firstOrNull { it.scheme == scheme } ?: RULES.last()

    private fun string(id: Int, vararg args: Any) = context.getString(id, *args)

    /** A number as typed (separators are dropped); its BIN is looked up once it has 6 digits. */
    fun onCardNumberChanged(number: String) {
        // e.g. "4111 1111 1111 1111" becomes "4111111111111111".
        digits = number.filter { it in '0'..'9' }
        cardOption.cardNumber = digits
        // Null while there are fewer than six digits, so deleting back below six digits clears the
        // BIN.
        val bin = digits.take(6).takeIf { it.length == 6 }
        // Only a changed BIN resets and repeats the lookup, so typing past the sixth digit does
        // not trigger a new one.
        if (bin != lookedUpBin) {
            lookedUpBin = bin
            binInfo = null
            cardOption.cardBinInfo = null
            // Leaving a card whose bank was down tells the view to restore the number field.
            if (isBankDown) {
                isBankDown = false
                resetCardNumberState.value = true
            }
            if (bin == null) cardBin.value = null else lookUpBin(bin)
        }
        // The scheme is derived first because validateCardNumber reads its rule from cardScheme.
        applyScheme(false)
        validateCardNumber(false)
    }

    private fun lookUpBin(bin: String) {
        apiLayer?.fetchCardBinInfo(bin) { info, _ ->
            if (bin != lookedUpBin) return@fetchCardBinInfo
            binInfo = info
            cardOption.cardBinInfo = info
            cardOption.imageUrl = info?.imageUrl
            cardOption.bankName = info?.issuingBank.orEmpty()
            cardType.value = info?.cardType
            cardCategory.value = info?.cardCategory
            // A card's convenience fee and its GST count in the total (a Sodexo card has none).
            val fee = info?.takeIf { it.cardScheme != CardScheme.SODEXO }
            additionalCharge.value = fee?.additionalCharge
            gst.value = fee?.gst
            // Forced, because the BIN may confirm the same scheme while labels, lengths and the
            // custom note still need refreshing.
            applyScheme(true)
            cardBin.value = bin
            validateCardNumber(false)
            // checkOffers needs binInfo to be set, so it runs last.
            checkOffers()
        }
    }

    /** The scheme from the BIN, or else from the first digits, sets the lengths, labels and the name row. */
    private fun applyScheme(force: Boolean) {
        // The BIN's scheme wins unless it is UNKNOWN; otherwise the first rule whose prefix
        // matches is used. The last rule has an empty prefix that matches any text, so first never
        // throws. Order matters: "508" is RUPAY before MAESTRO's "50", and "637513" is SODEXO
        // before the "6" rules.
        val scheme = binInfo?.cardScheme?.takeIf { it != CardScheme.UNKNOWN }
            ?: RULES.first { Regex(it.prefix).containsMatchIn(digits) }.scheme
        // When the scheme has not changed and force is false, the work is skipped, so typing more
        // digits does not publish everything again.
        if (scheme == cardScheme.value && !force) return
        val length = rule(scheme).lengths.last
        // The typed length, separators included: 16 digits in groups of four give 16 + 15/4 = 19
        // characters, AMEX's 15 digits in three groups give 17, and 19 digits give 23.
        cardNumberMaxLength.value = if (scheme == CardScheme.AMEX) length + 2 else length + (length - 1) / 4
        // The typed length of a number four digits shorter; e.g. 16 digits give 12 + 11/4 = 14.
        gvCardNumberMaxLength.value = length - 4 + (length - 5) / 4
        cvvMaxLength.value = rule(scheme).cvvLength
        val sodexo = scheme == CardScheme.SODEXO || initiatedFrom == "Sodexo"
        cardNumberLabel.value = string(if (sodexo) R.string.payu_sodexo_card_number else R.string.payu_card_number)
        // Set only when the value changes, so observers do not receive a repeat.
        if (showNameOnCard.value != sodexo) showNameOnCard.value = sodexo
        // A note is set only when one exists for the payment type; otherwise the previous note
        // stays.
        Utils.getCustomeNoteDetails(if (sodexo) PaymentType.SODEXO else PaymentType.CARD, apiLayer?.config?.customNoteDetails)
            ?.let { customNote.value = it }
        cardScheme.value = scheme
        // The CVV is checked again because a new scheme can change its length; AMEX, for example,
        // needs 4 digits.
        validateCvv()
    }

    /** Valid: a length of the scheme and the Luhn check. The error shows once the number is complete, or on leaving it. */
    private fun validateCardNumber(showError: Boolean) {
        val rule = rule(cardScheme.value)
        // e.g. "4111111111111111": counting from the right, every second digit is doubled (minus 9
        // when over 9), which gives a sum of 30. That is divisible by 10, and 16 is a Visa length,
        // so the number is valid.
        isCardNumberValid = digits.length in rule.lengths && luhn(digits)
        // The error shows when the field is left or when the maximum length is reached; 15 wrong
        // Visa digits show nothing yet, while 16 that fail Luhn show it at once.
        val flagged = isCardNumberValid == false && digits.isNotEmpty() && (showError || digits.length >= rule.lengths.last)
        cardNumberError.value = if (flagged) string(R.string.payu_invalid_card_number) else null
        // A valid or still incomplete number brings back the offer note (green when one exists)
        // and the bank-down status from the BIN.
        if (!flagged) {
            offerNote?.let { offerTextColor.value = R.color.payu_color_36b37e }
            offerMessage.value = offerNote
            bankDownStatus.value = binInfo?.isBankDown
        }
        // Saving is offered only when a global vault token is stored and the card is not already a
        // global vault card.
        val canSave = !Utils.getGlobalVaultStoredUserToken(context).first.isNullOrEmpty() && isGlobalVault.value != true
        showSaveCardSwitch.value = canSave
        showConsent.value = canSave
        updatePayButtonState()
    }

    fun onCardNumberFocusChanged(isFocused: Boolean) {
        cardNumberFocused.value = isFocused
        skipCardNumberFocus = !isFocused
        // Leaving the field shows the error even for an incomplete number.
        if (!isFocused) validateCardNumber(true)
    }

    /** MM/YY: the month 01-12 (else cleared), the month not past. */
    fun onExpiryChanged(text: String) {
        expiry = text
        isExpiryValid = false
        cardOption.expiryMonth = null
        cardOption.expiryYear = null
        // "08/27" gives month 8 and year 2027. Parts that do not parse count as 0, so a month of
        // "ab" is invalid, and a year of "ab" gives 2000, which is already past.
        val month = text.take(2).toIntOrNull() ?: 0
        val year = 2000 + (text.drop(3).toIntOrNull() ?: 0)
        when {
            // With fewer than five characters the entry is still incomplete and shows no error.
            text.length < 5 -> expiryError.value = null
            month !in 1..12 -> {
                // An impossible month clears the field.
                clearExpiry.value = true
                expiryError.value = string(R.string.payu_invalid_expiry)
            }
            // The current month still counts as valid; only earlier months are expired.
            YearMonth.of(year, month) < YearMonth.now() -> expiryError.value = string(R.string.payu_card_expired)
            else -> {
                isExpiryValid = true
                cardOption.expiryMonth = text.take(2)
                cardOption.expiryYear = year.toString()
                expiryError.value = null
                // A valid expiry moves the focus on to the CVV.
                requestCvvFocus.value = true
            }
        }
        updatePayButtonState()
    }

    fun onExpiryFocusChanged(isFocused: Boolean) {
        expiryFocused.value = isFocused
        // Leaving an incomplete expiry shows the invalid-expiry error.
        if (!isFocused && expiry.isNotEmpty() && expiry.length < 5) expiryError.value = string(R.string.payu_invalid_expiry)
    }

    fun onCvvChanged(text: String) {
        cvv = text
        validateCvv()
        if (isCvvValid) hideCvvKeyboard.value = true
    }

    fun onCvvFocusChanged(isFocused: Boolean) {
        cvvFocused.value = isFocused
        validateCvv()
    }

    /** The scheme's CVV length in digits; the error shows once the field is left. */
    private fun validateCvv() {
        // The CVV must have exactly the scheme's length and be numeric; cardOption receives it
        // only when it is valid.
        isCvvValid = cvv.length == rule(cardScheme.value).cvvLength && Utils.isValidNumberFormat(cvv)
        cardOption.cvv = cvv.takeIf { isCvvValid }
        // The error shows only while the field is not focused.
        cvvError.value = if (!isCvvValid && cvv.isNotEmpty() && cvvFocused.value != true) string(R.string.payu_invalid_cvv) else null
        updatePayButtonState()
    }

    fun onMobileNumberChanged(text: String) {
        // Only ten digits starting with 6 to 9 are kept; anything else clears the card's phone
        // number.
        cardOption.phoneNumber = text.takeIf { it.matches(Regex("[6-9]\\d{9}")) }
    }

    fun updatePayButtonState() {
        // Pay needs a valid number, expiry and CVV, plus a valid name only while the name row
        // shows, and a tenure only while EMI is on.
        isPayEnabled.value = isCardNumberValid == true && isExpiryValid && isCvvValid &&
                (showNameOnCard.value != true || isNameOnCardValid) && (!isEmiOn || isEmiSelected)
    }

    /**
     * Runs the number check and the offer check again for the current card.
     */
    fun revalidateCard() {
        validateCardNumber(false)
        checkOffers()
    }

    /** Checks the offers in force against the card's bank: all must apply, and their discounts add up. */
    private fun checkOffers() {
        val info = binInfo
        // The state is reset first, so with no offers or no BIN result the card counts as having
        // no offer.
        isOfferValidForCard = false
        offerNote = null
        if (InternalConfig.selectedOfferInfo?.offerMap.isNullOrEmpty() || info == null) return
        Utils.validateSelectedOffers(PaymentType.CARD.name, info.bankCode) { failure ->
            if (info !== binInfo || InternalConfig.selectedOfferInfo == null) return@validateSelectedOffers
            isOfferValidForCard = failure == null
            offerNote = if (failure == null) string(R.string.payu_offer_applied_on_card) else null
            if (failure != null) offerFailureEvent.value = Pair(Event(true), failure)
            // The event carries whether the offers apply.
            offerFilterEvent.value = Event(failure == null)
            // Publishes the new offerNote through the number check.
            validateCardNumber(false)
        }
    }

    /** Whether the offers count for this card (the payment then starts with the offer loader). */
    fun updateOfferState(isApplied: Boolean) {
        // An offer counts only while offers are still selected.
        isOfferValidForCard = isApplied && InternalConfig.selectedOfferInfo != null
        if (!isApplied) offerNote = null
        // With EMI on, the tenures are requested again so that they reflect the offers.
        if (isEmiOn) requestEmiCalculation()
    }

    fun removeOffer() {
        // Clears both the selected offer info and the EMI offer info.
        InternalConfig.selectedOfferInfo = null
        InternalConfig.emiOfferInfo = null
        offerNote = null
        offerMessage.value = null
    }

    fun getEmiBankCodes(): List<String> = binInfo?.emiBankCodes.orEmpty()

    /** The card's EMI banks and their tenures for the amount: the EMI switch shows when there are any. */
    fun fetchEmiEligibility(bin: String?) {
        val codes = getEmiBankCodes()
        // With no BIN yet, or no EMI banks for it, the switch is hidden and nothing is requested.
        if (bin == null || codes.isEmpty()) {
            showEmiSwitch.value = false
            return
        }
        // An eligibility request: the flag is true, there are no offer keys, and the amount is the
        // payment amount.
        apiLayer?.calculateEmi(CalculateEmiRequest(true, codes, emptyList(), amount)) { options, _ ->
            if (bin != lookedUpBin) return@calculateEmi
            emiOptions.value = options ?: arrayListOf()
            showEmiSwitch.value = !options.isNullOrEmpty()
        }
    }

    fun onEmiSwitchChanged(isOn: Boolean) {
        isEmiOn = isOn
        // The chosen tenure is cleared either way, so turning EMI on again means choosing anew.
        clearTenure()
        showEmiTenures.value = isOn
        resetTenureSelection.value = true
        // With EMI off the payment is made in full, so the EMI total is dropped.
        if (!isOn) totalAmount.value = null
        updatePayButtonState()
    }

    /** Opening the tenure sheet: its tenures are calculated again, with the offers in force. */
    fun fetchEmiTenures() {
        emiInstallmentFocused.value = true
        calculateEmiEvent.value = Event(true)
    }

    private fun requestEmiCalculation() {
        // The keys of the selected offers, or an empty list when there are none.
        val offerKeys = InternalConfig.selectedOfferInfo?.offerMap?.keys?.toList().orEmpty()
        // Published for the view, which passes it back to calculateEmi.
        calculateEmiRequest.value = CalculateEmiRequest(false, getEmiBankCodes(), offerKeys, amount)
    }

    /** New tenures: the one chosen is kept with its new figures, or, when it is gone, the payer chooses again. */
    fun calculateEmi(request: CalculateEmiRequest) {
        showProgress.value = true
        apiLayer?.calculateEmi(request) { options, _ ->
            showProgress.value = false
            // Null options mean the request failed: the error is flagged and the earlier tenures
            // stay.
            if (options == null) {
                paymentOptionError.value = true
                return@calculateEmi
            }
            emiOptions.value = options
            val chosen = emiOption ?: return@calculateEmi
            // The chosen tenure is found again by its months and its other params, so e.g. the
            // same bank's 6-month tenure is kept with its new figures.
            val same = options.filterIsInstance<EMIOption>()
                .firstOrNull { it.months == chosen.months && it.otherParams == chosen.otherParams }
            if (same != null) return@calculateEmi selectTenure(same)
            // When the tenure is gone it is cleared, the selection is reset, the revisit message
            // shows, and Pay is disabled again.
            clearTenure()
            resetTenureSelection.value = true
            showTenureRevisitMessage.value = true
            updatePayButtonState()
        }
    }

    fun onTenureSelected(option: EMIOption) {
        selectTenure(option)
        isTenureChanged.value = true
        // Choosing a tenure closes the sheet.
        dismissBottomSheet.value = true
    }

    private fun selectTenure(option: EMIOption) {
        emiOption = option
        isEmiSelected = true
        selectedTenureText.value = string(R.string.payu_emi_tenure, option.months, money(option.emiAmount))
        // The rate loses trailing zeros, so 13.50 shows as "13.5" and 14.0 shows as "14".
        emiInterest.value = string(R.string.payu_emi_interest, money(option.interestCharged), option.interestRate.toBigDecimal().stripTrailingZeros().toPlainString())
        showEmiInterest.value = true
        emiSummary.value = string(R.string.payu_emi_total, money(option.totalAmount))
        // The processing fee and cash-back lines are set only when the amount is positive;
        // otherwise they are null.
        emiProcessingFee.value = option.processingFee.takeIf { it > 0 }?.let { string(R.string.payu_emi_processing_fee, money(it)) }
        emiCashBack.value = option.discount.takeIf { it > 0 }?.let { string(R.string.payu_emi_cash_back, money(it)) }
        showNoCostEmi.value = option.isNoCostEmi
        totalAmount.value = option.totalAmount
        updatePayButtonState()
    }

    private fun clearTenure() {
        emiOption = null
        isEmiSelected = false
        showEmiInterest.value = false
        emiSummary.value = null
        emiProcessingFee.value = null
        emiCashBack.value = null
        showNoCostEmi.value = false
    }

    fun showSaveCardNudge() {
        hideKeyboard.value = true
        showBackButton.value = false
        // Opens the save-card nudge sheet with the keyboard hidden and no back button.
        bottomSheetLayout.value = R.layout.save_card_nudge_bottomsheet
    }

    fun closeBottomSheet() {
        dismissBottomSheet.value = true
    }

    fun showExpiryToolTip() {
        expiryToolTip.value = ToolTipModel(string(R.string.payu_expiry_tooltip))
        transparentViewVisible.value = true
    }

    fun showCvvToolTip() {
        // The CVV tooltip's text carries the scheme's CVV length.
        cvvToolTip.value = ToolTipModel(string(R.string.payu_cvv_tooltip, rule(cardScheme.value).cvvLength), R.drawable.payu_cards_placeholder)
        transparentViewVisible.value = true
    }

    /** A new card pays as a credit or debit card (pg CC or DC), by what its BIN told. */
    fun prepareCardPayment(option: CardOption) {
        option.paymentType = PaymentType.CARD
        // Only a card the BIN calls debit pays as "dc"; a credit card, or a card with no BIN
        // result, pays as "cc".
        option.otherParams = ParamsFactory.buildOtherParams(if (binInfo?.cardType == CardType.DC) "dc" else "cc", null)
    }

    /** A Sodexo card pays as itself: the card typed in, by its bank's code. */
    fun prepareSodexoPayment(option: SodexoCardOption) {
        option.card = cardOption
        option.paymentType = PaymentType.SODEXO
        option.bankName = binInfo?.issuingBank.orEmpty()
        // The bank name and code come from the BIN result; both are empty or null before the
        // lookup answers.
        option.otherParams = ParamsFactory.buildOtherParams("sodexo", binInfo?.bankCode)
    }

    /**
     * Returns SI params only when the payment params carry them.
     */
    fun getSiParams(): PayUSIParams? = apiLayer?.payUPaymentParams?.takeIf { it.siParams != null }?.let { PayUSIParams(it) }

    /** Pays through the API layer: with the offer loader when the offers in force apply to the card, else the progress. */
    fun makePayment(option: PaymentOption) {
        // The offer loader event fires when the offers apply to the card; otherwise the plain
        // progress event fires.
        if (isOfferValidForCard) offerAppliedEvent.value = Event(true) else progressEvent.value = Event(true)
        apiLayer?.makePayment(option)
    }

    companion object {
        /**
         * The first match wins, so the order settles overlapping prefixes, and the final empty
         * prefix catches every number.
         */
        private val RULES = listOf(
            Rule(CardScheme.AMEX, "^3[47]", 15..15, 4),
            Rule(CardScheme.DINERS, "^3(0[0-5]|[689])", 14..14),
            Rule(CardScheme.VISA, "^4", 16..16),
            Rule(CardScheme.MASTERCARD, "^(5[1-5]|2[2-7])", 16..16),
            Rule(CardScheme.SODEXO, "^637513", 16..16),
            Rule(CardScheme.RUPAY, "^(60|65|81|82|508)", 16..16),
            Rule(CardScheme.MAESTRO, "^(50|5[6-9]|6)", 12..19),
            Rule(CardScheme.UNKNOWN, "", 12..19)
        )

        private fun luhn(number: String) = number.reversed().mapIndexed { i, c ->
            val d = c - '0'
            // Digits at odd positions from the right are doubled, and 9 is subtracted from any
            // result over 9.
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum() % 10 == 0

        /**
         * Two decimals, e.g. 1234.5 becomes "1234.50".
         */
        private fun money(value: Double) = "%.2f".format(value)

        /** A number's scheme from its first digits. */
        fun schemeOf(digits: String) = RULES.first { Regex(it.prefix).containsMatchIn(digits) }.scheme

        /** Valid: a length of the number's scheme and the Luhn check. */
        fun isValidCardNumber(digits: String) =
            digits.length in RULES.first { Regex(it.prefix).containsMatchIn(digits) }.lengths && luhn(digits)
    }
}
