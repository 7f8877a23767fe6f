package com.payu.ui.model.utils

import android.content.Context
import com.payu.base.models.CustomNote
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.checkoutpro.RECoverter.QuickPayConverter
import com.payu.checkoutpro.RECoverter.UpiOptionBuilder
import com.payu.india.Model.QuickPay.QuickPayOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.viewmodel.PaymentViewModel

object Utils {
    /** Where the saved-options vault keeps the signed-in user's phone number and token. */
    const val GLOBAL_VAULT_PREFERENCES = "payu_global_vault"
    const val GLOBAL_VAULT_PHONE = "phone"
    const val GLOBAL_VAULT_TOKEN = "token"

    /** Whether an offer the user chose applies to the payment type. */
    fun isOfferAvailableInPaymentType(paymentType: PaymentType): Boolean =
        InternalConfig.userSelectedOfferInfo?.offerMap?.values?.any { paymentType.name in it.paymentTypes } == true

    /** Whether the payment is a standing instruction (a recurring payment). */
    fun isSiTxn(): Boolean = SdkUiInitializer.apiLayer?.payUPaymentParams?.siParams != null

    /** The signed-in vault user: the phone number (empty or null when signed out) and its label for the screen. */
    fun getGlobalVaultStoredUserToken(context: Context): Pair<String?, String?> {
        // Private preferences under GLOBAL_VAULT_PREFERENCES. Only the phone is read here; the
        // token is not.
        val preferences = context.getSharedPreferences(GLOBAL_VAULT_PREFERENCES, Context.MODE_PRIVATE)
        val phone = preferences.getString(GLOBAL_VAULT_PHONE, null)
        // The label puts +91 before the stored number, so 9000000000 shows as +91 9000000000. Both
        // are null when nothing is stored. An empty stored phone gives "+91 " as the label.
        return Pair(phone, phone?.let { "+91 $it" })
    }

    /** Whether the saved modes hold one that can be managed, i.e. one other than the Sodexo (closed-loop) cards. */
    fun isListHasItemsWithoutSodexoAndClw(modes: ArrayList<PaymentMode>?): Boolean =
        modes?.any { it.type != PaymentType.SODEXO } == true

    /**
     * The cast is unchecked: a value of another type is not caught here, but where the caller uses
     * it as T.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValueFromPaymentOption(key: String, params: Map<String, Any?>?): T? = params?.get(key) as T?

    /**
     * Checks every offer in force for a payment option's category and bank through the API layer, and
     * records the outcome on the offers, with their instant discounts added up and the amount left after them when all
     * apply: onResult gets null when all apply, else the first reason one does not.
     */
    fun validateSelectedOffers(category: String?, bankCode: String?, onResult: (String?) -> Unit) {
        val offers = InternalConfig.selectedOfferInfo?.offerMap?.values?.toList()
        val apiLayer = SdkUiInitializer.apiLayer
        // With no offer, or no API layer, onResult gets null at once, as if every offer applies.
        if (offers.isNullOrEmpty() || apiLayer == null) return onResult(null)
        // Counts the answers down. The outcome is written and onResult is called once, by
        // whichever answer comes last.
        var pending = offers.size
        var discount = 0.0
        var failure: String? = null
        offers.forEach { offer ->
            apiLayer.fetchOfferDiscount(offer, category, bankCode) { value, reason ->
                if (value == null) failure = failure ?: reason
                    ?: apiLayer.hostActivity?.getString(R.string.payu_offer_not_applicable_on_this).orEmpty()
                // A failed offer adds nothing to the discount. Only the first failure's reason is
                // kept, and the resource string stands in when that answer gives none.
                discount += value ?: 0.0
                if (--pending > 0) return@fetchOfferDiscount
                InternalConfig.selectedOfferInfo?.apply {
                    isValidated = failure == null
                    failureReason = failure
                    // The totals are recorded only when every offer applies. Amount 1000 with
                    // discounts 50 and 25 records 75 and 925. On any failure both totals are null.
                    totalInstantDiscount = discount.takeIf { failure == null }
                    // A missing or non-numeric amount leaves totalDiscountedAmount null even when
                    // all offers apply.
                    totalDiscountedAmount = apiLayer.payUPaymentParams?.amount?.toDoubleOrNull()?.minus(discount)?.takeIf { failure == null }
                }
                onResult(failure)
            }
        }
    }

    /** The offer category (a payment type's name) of an option's payment gateway code. */
    fun getCategoryForOffer(pg: String?): String? = pg?.let { QuickPayConverter.toPaymentType(it)?.name }

    /**
     * A payment type the merchant does not offer gives an empty list, never null.
     */
    private fun modeOptions(type: PaymentType) =
        InternalConfig.paymentModes?.firstOrNull { it.type == type }?.optionDetail ?: arrayListOf()

    /**
     * A missing key counts as not a top bank.
     */
    private fun isTopBank(option: PaymentOption) = getValueFromPaymentOption<Boolean>(IS_TOP_BANK, option.params()) == true

    /**
     * otherParams that is not a HashMap gives null, so every lookup on it finds nothing.
     */
    private fun PaymentOption.params() = otherParams as? HashMap<String, Any?>

    /** The merchant's popular banks, and the rest of its banks. */
    fun getTopBankList(): ArrayList<PaymentOption> = ArrayList(modeOptions(PaymentType.NB).filter { isTopBank(it) })

    /**
     * Together with getTopBankList this splits the NB options into two lists with no overlap.
     */
    fun getOtherBanksList(): ArrayList<PaymentOption> = ArrayList(modeOptions(PaymentType.NB).filterNot { isTopBank(it) })

    /** The merchant's UPI apps that are installed here, each with its package, looked up as a saved UPI app ("App-", INTENT) is. */
    fun getUpiIntentList(): ArrayList<PaymentOption> {
        // Without a host activity no installed app can be checked, so the list is empty.
        val context = SdkUiInitializer.apiLayer?.hostActivity ?: return arrayListOf()
        // Each INTENT option is kept only when the builder returns a UPIOption for it, and it is
        // given that app's package. The options held in InternalConfig are changed in place.
        return modeOptions(PaymentType.UPI).filterIsInstance<UPIOption>().filter { it.category == "INTENT" }
            .mapNotNullTo(ArrayList()) { option ->
                (UpiOptionBuilder.buildUpiOptions(context, QuickPayOption("upi", option.bankName + "-", "INTENT", true, null, null, "0"))
                    .firstOrNull() as? UPIOption)?.let { app -> option.apply { packageName = app.packageName } }
            }
    }

    /** Whether the payment type is an e-mandate (a bank mandate for recurring debits). */
    fun isEnachPayment(paymentType: PaymentType?): Boolean = paymentType?.name == "ENACH"

    /** The option that collects from a UPI ID the user enters. */
    fun getUpiCollectPaymentOption(options: ArrayList<PaymentOption>?): PaymentOption? =
        options?.firstOrNull { getValueFromPaymentOption<String>("bankCode", it.params()) == "UPI" }

    /** The merchant's option of a payment type with the bank code, if it offers one. */
    fun getPaymentOption(type: PaymentType, code: String): PaymentOption? =
        modeOptions(type).firstOrNull { getValueFromPaymentOption<String>("bankCode", it.params()) == code }

    /**
     * Null options count as not available.
     */
    fun isPaymentOptionAvailable(options: ArrayList<PaymentOption>?, code: String): Boolean =
        options?.any { getValueFromPaymentOption<String>("bankCode", it.params()) == code } == true

    fun isOfferSelected(): Boolean = InternalConfig.selectedOfferInfo != null

    /** The key of otherParams that marks a popular bank. */
    const val IS_TOP_BANK = "isTopBank"

    fun getPaymentModel(option: PaymentOption, state: PaymentFlowState?): PaymentModel =
        PaymentModel().apply {
            paymentOption = option
            paymentFlowState = state
        }

    /** Whether an optional library (its entry class) is in the app. */
    fun isSdkAvailable(className: String): Boolean = runCatching { Class.forName(className) }.isSuccess

    /**
     * Two decimals, or empty when the amount is null or not a number: "1234.5" gives "1234.50".
     * The default locale sets the decimal separator.
     */
    fun formatAmount(amount: String?): String = amount?.toDoubleOrNull()?.let { "%.2f".format(it) }.orEmpty()

    /** The merchant's note for a payment type's screen. */
    fun getCustomeNoteDetails(type: PaymentType, notes: List<CustomNote>?): String? =
        notes?.firstOrNull { type in it.paymentTypes }?.note

    /** A name as embossed on a card: 2 to 50 letters, spaces, dots or apostrophes, starting with a letter. */
    fun isValidNameOnCard(name: String): Boolean = name.trim().matches(Regex("[A-Za-z][A-Za-z .']{1,49}"))

    /**
     * Only ASCII digits count, and an empty string is not a valid number.
     */
    fun isValidNumberFormat(value: String): Boolean = value.isNotEmpty() && value.all { it in '0'..'9' }

    /** A PAN: five capital letters, four digits and a capital letter. */
    fun isValidPanNumber(pan: String): Boolean = pan.matches(Regex("[A-Z]{5}[0-9]{4}[A-Z]"))

    /** A Bajaj Finserv EMI card number: 16 digits starting 2030 that pass the Luhn check. */
    fun isValidBajajcardNumber(number: String): Boolean =
        number.length == 16 && number.startsWith("2030") && PaymentViewModel.isValidCardNumber(number)
}
