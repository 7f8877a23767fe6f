/*
 * Implements the checkout's API layer over a gateway post service. Every gateway query goes
 * through command, which asks the merchant's listener for a hash and then posts a form-encoded
 * body. Payments go through makePayment, which builds the payment parameters, has them hashed and
 * posts them to the payment endpoint. fetchPaymentOptions must run before fetchCardBinInfo,
 * because it records the card mode whose fee and GST the BIN lookup copies, and before any Sodexo
 * option is built, because it records the wallet details. A payment's outcome reaches the merchant
 * through report, which also closes the host screen; a UPI app payment is held in upiPayment until
 * onActivityResult brings the app's answer.
 */
package com.payu.checkoutpro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import android.view.View
import androidx.fragment.app.Fragment
import com.payu.assetprovider.task.ImageFetchTask
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.BaseApiLayer
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.CheckoutOptions
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.base.models.UPIOption
import com.payu.base.models.WalletOption
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.checkoutpro.RECoverter.QuickPayConverter
import com.payu.checkoutpro.utils.CheckoutState
import com.payu.checkoutpro.utils.ParamsFactory
import com.payu.checkoutpro.vault.GlobalVaultSignIn
import com.payu.india.Model.PaymentDetails
import com.payu.india.Model.QuickPay.QuickPayOption
import com.payu.india.Model.SodexoDetails
import com.payu.paymentparamhelper.HashType
import com.payu.paymentparamhelper.PaymentParamBuilder
import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.PaymentPostParams
import com.payu.threeDS2.interfaces.listeners.ApiListener
import com.payu.threeDS2.network.ApiClient
import com.payu.threeDS2.network.ApiRequest
import com.payu.threedsbase.interfaces.listeners.ResultCallback
import com.payu.ui.R
import com.payu.ui.model.utils.Utils
import com.payu.ui.view.fragments.PaymentFormFragment
import com.payu.ui.view.fragments.WalletFragment
import com.payu.ui.viewmodel.OfferViewModel
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The checkout's API layer: gateway calls (each hashed by the merchant's hash generator), the
 * saved-options vault, option images, payments and their outcome for the merchant, and back presses.
 */
class CheckoutProApiLayer(private val context: Context, private val listener: CheckoutProListener) : BaseApiLayer() {
    /**
     * True only when params are set and marked production; with no params every call goes to the
     * test endpoints.
     */
    private val isProduction get() = payUPaymentParams?.isProduction == true
    /**
     * The post service endpoint that command posts to, production or test according to
     * isProduction.
     */
    private val postServiceUrl
        get() = if (isProduction) "https://info.gateway.example/merchant/postservice.php?form=2"
        else "https://apitest.gateway.example/merchant/postservice.php?form=2"
    /**
     * The endpoint that makePayment posts the hashed payment form to, chosen the same way.
     */
    private val paymentUrl
        get() = if (isProduction) "https://secure.gateway.example/_payment" else "https://test.gateway.example/_payment"
    /** The card mode as the gateway lists it, with the convenience fee and GST of paying by card. */
    private var cardMode: JSONObject? = null
    /** The gateway's answer to the payment that a UPI app is paying, while the app is open. */
    private var upiPayment: JSONObject? = null

    /** Posts body to url and hands on the JSON answer, or the error message. */
    private fun post(url: String, body: String, onResult: (JSONObject?, String?) -> Unit) {
        // A new client is made for each request; a transport failure hands on a null answer with
        // the message, and a response body is parsed as one JSON object.
        ApiClient().execute("POST", ApiRequest().apply {
            this.url = url
            this.body = body
        }, object : ApiListener {
            override fun onFailure(errorCode: Int, errorMessage: String?, time: Long) = onResult(null, errorMessage)

            override fun onResponse(responseBody: Any?, time: Long) = onResult(JSONObject(responseBody.toString()), null)
        })
    }

    /** Runs a gateway command, hashed as key|command|var1| by the merchant (var2, when given, is not hashed); a status other than 1 is an error. */
    private fun command(command: String, var1: String, var2: String? = null, onResult: (JSONObject?, String?) -> Unit) {
        val key = payUPaymentParams?.key
        // The merchant computes the hash asynchronously, so nothing is posted until
        // onHashGenerated runs; the hash is read back under the command's name. Example: key "K",
        // command getPaymentOptions and var1 "100.00" ask for "K|getPaymentOptions|100.00|".
        listener.generateHash(hashMapOf(command to "$key|$command|$var1|"), object : ResultCallback {
            override fun onHashGenerated(hashes: HashMap<String, String>) {
                // listOfNotNull drops var2 when it is absent, and each value is URL-encoded as
                // UTF-8 (a null key as empty), giving
                // "key=K&command=getPaymentOptions&var1=100.00&hash=...".
                val body = listOfNotNull("key" to key, "command" to command, "var1" to var1, var2?.let { "var2" to it }, "hash" to hashes[command])
                    .joinToString("&") { "${it.first}=${java.net.URLEncoder.encode(it.second.orEmpty(), "UTF-8")}" }
                // Only status 1 counts as success; otherwise the caller gets the answer's msg, or
                // the transport error when there was no answer.
                post(postServiceUrl, body) { json, error ->
                    if (json?.optInt("status") == 1) onResult(json, null)
                    else onResult(null, json?.optString("msg") ?: error)
                }
            }
        })
    }

    override fun fetchPaymentOptions(onResult: (CheckoutOptions?, String?) -> Unit) {
        // var1 is the payment amount, or empty when it is unset.
        command("getPaymentOptions", payUPaymentParams?.amount.orEmpty()) { json, error ->
            if (json == null) return@command onResult(null, error)
            // optDouble yields NaN for a missing balance, which becomes null; with no sodexo block
            // the details are cleared to null.
            val sodexo = json.optJSONObject("sodexo")
            // This is set before the modes are mapped, because toOption reads the Sodexo balance
            // from it.
            CheckoutState.paymentDetails = sodexo?.let {
                PaymentDetails(it.optBoolean("enabled"), it.optBoolean("sourceEnabled"),
                    SodexoDetails(it.optString("walletUrn"), it.optDouble("balance").takeUnless { b -> b.isNaN() }))
            }
            // Each mode's type must name a PaymentType constant; the card mode is also kept for
            // fetchCardBinInfo's fee and GST.
            val modes = json.getJSONArray("modes").objects().mapTo(ArrayList()) { mode ->
                val type = PaymentType.valueOf(mode.getString("type"))
                if (type == PaymentType.CARD) cardMode = mode
                PaymentMode().apply {
                    this.type = type
                    name = mode.optString("name")
                    optionDetail = mode.getJSONArray("options").objects().mapTo(ArrayList()) { toOption(type, it) }
                }
            }
            // Each recommended entry becomes its own one-option mode, named by its title; a
            // missing list gives no recommended modes.
            val recommended = json.optJSONArray("recommended").objects().mapTo(ArrayList()) {
                val type = PaymentType.valueOf(it.getString("type"))
                PaymentMode().apply {
                    this.type = type
                    name = it.getString("title")
                    optionDetail = arrayListOf(toOption(type, it))
                }
            }
            // A missing offers list gives no offers; an offer without bankCodes gets an empty
            // list, which OfferInfo treats as any bank.
            val offers = json.optJSONArray("offers").objects().mapTo(ArrayList()) {
                OfferInfo().apply {
                    offerKey = it.getString("offerKey")
                    title = it.optString("title")
                    description = it.optString("description")
                    paymentTypes = it.getJSONArray("paymentTypes").strings()
                    bankCodes = it.optJSONArray("bankCodes").strings()
                    isSkuOffer = it.optBoolean("sku")
                    isAutoApply = it.optBoolean("autoApply")
                }
            }
            onResult(CheckoutOptions(modes, recommended, offers), null)
        }
    }

    /** An option of the gateway's list, as the model of its type, with what paying with it needs. */
    private fun toOption(type: PaymentType, json: JSONObject): PaymentOption {
        // For UPI only the code "INTENT" makes an app option; any other code, empty included,
        // makes a collect option.
        val code = json.optString("code")
        val option = when (type) {
            PaymentType.WALLET -> WalletOption()
            PaymentType.UPI -> UPIOption().apply {
                category = if (code == "INTENT") "INTENT" else "COLLECT"
                appName = json.optString("title")
            }
            // The balance comes from the details that fetchPaymentOptions recorded just before; it
            // is null when no sodexo block came.
            PaymentType.SODEXO -> SodexoCardOption().apply { balance = CheckoutState.paymentDetails?.sodexoDetails()?.balance() }
            // Marked as a bank option with an empty tenure list, so updatePaymentState opens the
            // EMI form for it rather than paying.
            PaymentType.EMI -> EMIOption().apply {
                isBankOption = true
                optionList = arrayListOf()
            }
            else -> PaymentOption()
        }
        return option.apply {
            bankName = json.optString("title")
            paymentType = type
            bankDown = json.optBoolean("down")
            // An empty URL becomes null, so getImageForPaymentOption shows the placeholder without
            // fetching.
            imageUrl = json.optString("imageUrl").takeIf { it.isNotEmpty() }
            // Every PaymentType has a pg code in PG_CODES, so getValue always finds one; the
            // top-bank flag is added to the same map only when the gateway marks the option.
            otherParams = (ParamsFactory.buildOtherParams(PG_CODES.getValue(type), code) as HashMap<String, Any>).apply {
                if (json.optBoolean("top")) put(Utils.IS_TOP_BANK, true)
            }
        }
    }

    override fun fetchSavedOptions(context: Context, onResult: (ArrayList<PaymentMode>) -> Unit) {
        // Without a stored vault phone the caller gets an empty list at once, with no gateway
        // call.
        val phone = Utils.getGlobalVaultStoredUserToken(context).first ?: return onResult(arrayListOf())
        // A failed call leaves json null, which objects() turns into no options, so the converter
        // still answers with an empty list.
        command("getSavedOptions", phone) { json, _ ->
            val options = json?.optJSONArray("options").objects().mapTo(ArrayList()) {
                // isActive defaults to true when the field is absent.
                QuickPayOption(it.getString("paymentModeCode"), it.getString("title"), it.optString("optionCode"),
                    it.optBoolean("isActive", true), it.optString("subText"), it.optString("phoneNumber"), it.getString("priority"))
            }
            onResult(QuickPayConverter.buildPaymentModes(context, options))
        }
    }

    override fun loginGlobalVault(context: Context, onResult: (Boolean) -> Unit) =
        onResult(GlobalVaultSignIn.signIn(context, payUPaymentParams?.phone))

    override fun logoutGlobalVault(context: Context) = GlobalVaultSignIn.signOut(context)

    override fun deleteSavedOption(context: Context, option: PaymentOption, onResult: (Boolean) -> Unit) {
        // When nobody is signed in the result is false, without a call.
        val phone = Utils.getGlobalVaultStoredUserToken(context).first ?: return onResult(false)
        // A saved card is named by its token and any other saved option by its bank code; var1
        // joins them as "phone|code".
        val code = (option as? SavedCardOption)?.cardToken
            ?: Utils.getValueFromPaymentOption<String>(ParamsFactory.BANK_CODE, option.otherParams as? HashMap<String, Any?>)
        // The result is true whenever the gateway answers with status 1.
        command("deleteSavedOption", "$phone|$code") { json, _ -> onResult(json != null) }
    }

    override fun updatePaymentState(model: PaymentModel, toolbar: View?) {
        val option = model.paymentOption ?: return
        // A null state, like any state not listed, pays at once.
        when (model.paymentFlowState?.paymentState) {
            // The verification states open the wallet screen, which receives the whole model
            // parcelled in its serialized form under "paymentModel".
            PaymentState.VPAEligibility, PaymentState.MobileEligibility -> showScreen(WalletFragment().apply {
                arguments = Bundle().apply { putParcelable("paymentModel", model) }
            }, "WalletFragment", option.paymentType, toolbar)
            // An EMI bank chosen in the EMI list opens its form; a card's tenure pays.
            PaymentState.CardTenureEligibility -> if ((option as? EMIOption)?.isBankOption == true) showScreen(PaymentFormFragment().apply {
                arguments = Bundle().apply { putParcelable("paymentModel", model) }
            }, "PaymentFormFragment", option.paymentType, toolbar) else makePayment(option)
            else -> makePayment(option)
        }
    }

    /** Shows a payment step's screen in the checkout, under its toolbar. */
    private fun showScreen(fragment: Fragment, tag: String, type: PaymentType?, toolbar: View?) {
        // With no host screen nothing is shown. The toolbar container's contents are replaced by
        // the new toolbar, and a null toolbar leaves the container empty.
        val host = hostActivity ?: return
        host.findViewById<ViewGroup>(R.id.checkoutToolbar)?.apply {
            removeAllViews()
            toolbar?.let { addView(it) }
        }
        // The OfferViewModel comes from a provider scoped to the host activity, so this is the
        // same instance the host's screens use.
        ViewModelProvider(host).get(OfferViewModel::class.java).openFragment(fragment, tag, type)
    }

    override fun verifyPaymentInput(option: PaymentOption, input: String, isVpa: Boolean, onResult: (Boolean, String?) -> Unit) {
        // The bank code is used only for phone checks, which send var1 as "code|input".
        val code = Utils.getValueFromPaymentOption<String>(ParamsFactory.BANK_CODE, option.otherParams as? HashMap<String, Any?>)
        // A VPA is valid only when isVPAValid is 1; when the call fails json is null, so the
        // result is false with a null name.
        if (isVpa) command("verifyVpa", input) { json, _ ->
            onResult(json?.optInt("isVPAValid") == 1, json?.optString("payerAccountName"))
        } else command("verifyPhone", "$code|$input") { json, _ ->
            onResult(json?.optBoolean("isValid") == true, json?.optString("maskedPhone"))
        }
    }

    override fun makePayment(paymentOption: PaymentOption) {
        // Without payment params nothing happens and no callback runs.
        val merchant = payUPaymentParams ?: return
        val otherParams = paymentOption.otherParams as? HashMap<String, Any?>
        // The pg code is empty when otherParams lacks it.
        val pgCode = Utils.getValueFromPaymentOption<String>(ParamsFactory.PG, otherParams).orEmpty()
        // An empty stored phone counts as nobody signed in.
        val payer = Utils.getGlobalVaultStoredUserToken(context).first?.takeIf { it.isNotEmpty() }
        // An EMI plan pays with the offers that apply to EMI; another option with those checked for it, of its type.
        val inForce = if (paymentOption is EMIOption) InternalConfig.emiOfferInfo else InternalConfig.selectedOfferInfo?.takeIf { it.isValidated }
        // Only offers whose payment types include this pg code's category are sent; with no offers
        // in force the list is null.
        val offers = inForce?.offerMap?.values?.filter { Utils.getCategoryForOffer(pgCode) in it.paymentTypes }
        val params = PaymentParams().apply {
            key = merchant.key
            txnId = merchant.transactionId
            amount = merchant.amount
            productInfo = merchant.productInfo
            firstName = merchant.firstName
            email = merchant.email
            surl = merchant.surl
            furl = merchant.furl
            siParams = merchant.siParams
            // The option's own phone number, when it has one, overrides the merchant's.
            phone = paymentOption.phoneNumber ?: merchant.phone
            bankCode = Utils.getValueFromPaymentOption(ParamsFactory.BANK_CODE, otherParams)
            // A saved card pays by its token; a Sodexo card not typed in, by the payer's wallet URN.
            cardToken = (paymentOption as? SavedCardOption)?.cardToken ?: (paymentOption as? CardOption)?.cardToken
                ?: (paymentOption as? SodexoCardOption)?.takeIf { it.card == null }?.let { CheckoutState.paymentDetails?.sodexoDetails()?.walletUrn() }
            vpa = (paymentOption as? UPIOption)?.vpa
            // A payer signed in to the saved options pays with their credentials; what they chose to save joins those options.
            userCredentials = payer?.let { "${merchant.key}:$it" }
            // Saving needs both a signed-in payer and the option's own save choice.
            isStoreCard = payer != null && paymentOption.shouldSaveCard
            // Keys are joined with commas, so offers "A" and "B" give "A,B"; no keys give null
            // rather than an empty string.
            offerKey = offers?.mapNotNull { it.offerKey }?.joinToString(",")?.takeIf { it.isNotEmpty() }
            loadAmount = (paymentOption as? SodexoCardOption)?.loadAmount
            panNumber = (paymentOption as? EMIOption)?.panNumber
            setCard(this, paymentOption)
        }
        val hashName = HashType.PaymentHash.hashName
        // The hash is built from the finished params, so every field must be set before this call;
        // the result is read under the payment hash's name.
        listener.generateHash(PaymentParamBuilder().buildHashParams(HashType.PaymentHash, params), object : ResultCallback {
            override fun onHashGenerated(hashes: HashMap<String, String>) {
                params.hash = hashes[hashName]
                // The pg code becomes the form's payment type: "cashcard" (wallets) becomes
                // "CASH", and any other code is uppercased, so "nb" becomes "NB".
                val postData = PaymentPostParams(params, if (pgCode == "cashcard") "CASH" else pgCode.uppercase())
                    .paymentPostParams
                // A form that cannot be built goes to the merchant's onError with its code and
                // message, and the checkout stays open.
                if (postData.status == "ERROR") return listener.onError(postData.code, postData.result)
                post(paymentUrl, postData.result) { json, error ->
                    val app = (paymentOption as? UPIOption)?.packageName
                    val link = json?.optString("intentURIData").orEmpty()
                    // Only a UPI app option whose answer carries an intent link opens the app;
                    // every other answer is reported now.
                    if (json != null && app != null && link.isNotEmpty()) startUpiApp(app, link, json) else report(json, error)
                }
            }
        })
    }

    /** The outcome of a payment goes to the merchant, and the checkout closes. */
    private fun report(json: JSONObject?, error: String?) {
        // No answer is reported as error code 1 with the transport message; only status "success"
        // counts as paid, and any other status counts as failed.
        when {
            json == null -> listener.onError(1, error)
            json.optString("status") == "success" -> listener.onPaymentSuccess(json.toString())
            else -> listener.onPaymentFailure(json.toString())
        }
        // The host screen closes after the callback, whatever the outcome.
        hostActivity?.finish()
    }

    /** The chosen UPI app pays the gateway's upi://pay link; its answer decides the payment. */
    private fun startUpiApp(packageName: String, link: String, payment: JSONObject) {
        // With no host screen the gateway's answer is reported unchanged.
        val host = hostActivity ?: return report(payment, null)
        // The answer is held until onActivityResult sees UPI_APP_REQUEST.
        upiPayment = payment
        // setPackage limits the link to the app the payer chose.
        host.startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(packageName), UPI_APP_REQUEST)
    }

    /** The UPI app's answer: paid when its response says Status=SUCCESS, else failed. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result for another request, or one that arrives with no payment held, is ignored.
        val payment = upiPayment?.takeIf { requestCode == UPI_APP_REQUEST } ?: return
        // The payment is cleared before it is reported, so a second result for the same request is
        // ignored.
        upiPayment = null
        val response = data?.getStringExtra("response").orEmpty()
        // Payment needs both RESULT_OK and a whole status=success field between & separators, in
        // any letter case. "txnId=7&Status=SUCCESS&code=00" counts as paid; "Status=SUCCESSFUL"
        // does not, and neither does a cancelled app.
        val paid = resultCode == Activity.RESULT_OK && Regex("(^|&)status=success(&|$)", RegexOption.IGNORE_CASE).containsMatchIn(response)
        // The held gateway answer is reported with its status overwritten and the app's raw
        // response added.
        report(payment.put("status", if (paid) "success" else "failure").put("upiResponse", response), null)
    }

    override fun getImageForPaymentOption(param: ImageParam, listener: OnFetchImageListener) {
        val url = param.paymentOption?.imageUrl
        // When no fetch is wanted, or there is no URL, the answer comes at once on the caller's
        // thread, with only the placeholder.
        if (!param.isFetchRequired || url == null) return listener.onImageGenerated(ImageDetails(null, param.defaultDrawable))
        fetchImage(url, param.defaultDrawable, listener)
    }

    /** Back goes to the previous screen; from the first screen it closes the checkout, cancelled. */
    override fun onBackPressed(fragment: Fragment) {
        val fragmentManager = fragment.parentFragmentManager
        // Only the back stack of the fragment's manager is checked; an empty one means the payer
        // cancels.
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            // The merchant hears of the cancel before the host screen finishes.
            listener.onPaymentCancel(false)
            fragment.requireActivity().finish()
        }
    }

    companion object {
        /**
         * The request code that ties a UPI app's result back to upiPayment.
         */
        private const val UPI_APP_REQUEST = 4201

        /** The payment gateway code (pg) of each payment type. */
        private val PG_CODES = mapOf(
            PaymentType.CARD to "cc", PaymentType.NB to "nb", PaymentType.UPI to "upi", PaymentType.UPI_INTENT to "upi",
            PaymentType.WALLET to "cashcard", PaymentType.EMI to "emi", PaymentType.BNPL to "bnpl",
            PaymentType.SODEXO to "sodexo"
        )

        /**
         * A null array counts as empty, so a missing key yields no items; the !! runs only inside
         * a non-empty range, which needs a non-null array.
         */
        private fun JSONArray?.objects(): List<JSONObject> = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }

        private fun JSONArray?.strings(): ArrayList<String> = (0 until (this?.length() ?: 0)).mapTo(ArrayList()) { this!!.getString(it) }
    }

    /**
     * var1 is "1" and the BIN goes in var2, so the hashed string is "key|getBinInfo|1|" and does
     * not include the BIN.
     */
    override fun fetchCardBinInfo(bin: String, onResult: (CardBinInfo?, String?) -> Unit) =
        command("getBinInfo", "1", bin) { json, error ->
            val data = json?.optJSONObject("data")?.optJSONObject("bins_data") ?: return@command onResult(null, error)
            onResult(CardBinInfo().apply {
                // The scheme is the first CardScheme whose name starts with card_type,
                // case-sensitively: "MAST" gives MASTERCARD, while empty or "visa" gives UNKNOWN.
                cardScheme = data.optString("card_type").takeIf { it.isNotEmpty() }
                    ?.let { type -> CardScheme.values().firstOrNull { it.name.startsWith(type) } } ?: CardScheme.UNKNOWN
                cardCategory = data.optString("category")
                // Only the category "debitcard" makes a debit card; any other category, empty
                // included, counts as credit.
                cardType = if (cardCategory == "debitcard") CardType.DC else CardType.CC
                issuingBank = data.optString("issuing_bank")
                bankCode = data.optString("bank_code").takeIf { it.isNotEmpty() }
                imageUrl = data.optString("image_url").takeIf { it.isNotEmpty() }
                isBankDown = data.optBoolean("is_bank_down")
                emiBankCodes = data.optJSONArray("emi_bank_codes").strings()
                // These are copied from the card mode that fetchPaymentOptions recorded: 0.0 when
                // that mode lacks the field, null when no card mode was fetched.
                additionalCharge = cardMode?.optDouble("additionalCharge", 0.0)
                gst = cardMode?.optDouble("gst", 0.0)
            }, null)
        }

    override fun calculateEmi(request: CalculateEmiRequest, onResult: (ArrayList<PaymentOption>?, String?) -> Unit) =
        command("calculateEmi", "%.2f".format(Locale.US, request.amount), request.bankCodes.joinToString(",")) { json, error ->
            if (json == null) return@command onResult(null, error)
            // The tenures of all banks flatten into one list; each tenure becomes an EMIOption
            // that carries its bank's title and its own bank code.
            onResult(json.optJSONArray("banks").objects().flatMapTo(ArrayList()) { bank ->
                bank.optJSONArray("tenures").objects().map {
                    EMIOption().apply {
                        bankName = bank.optString("title")
                        paymentType = PaymentType.EMI
                        otherParams = ParamsFactory.buildOtherParams(PG_CODES.getValue(PaymentType.EMI), it.getString("bankCode"))
                        months = it.getInt("months")
                        interestRate = it.getDouble("interestRate")
                        emiAmount = it.getDouble("emiAmount")
                        interestCharged = it.getDouble("interest")
                        discount = it.getDouble("discount")
                        processingFee = it.getDouble("processingFee")
                        totalAmount = it.getDouble("totalAmount")
                        isNoCostEmi = it.getBoolean("noCost")
                    }
                }
            }, null)
        }

    override fun fetchOfferDiscount(offer: OfferInfo, paymentType: String?, bankCode: String?, onResult: (Double?, String?) -> Unit) {
        // org.json's put removes a key whose value is null, so a missing payment type or bank code
        // is simply absent from the request.
        val request = JSONObject().put("offerKey", offer.offerKey).put("amount", payUPaymentParams?.amount)
            .put("paymentType", paymentType).put("bankCode", bankCode)
        // The whole JSON request is var1, so it is part of the hashed string.
        command("validateOffer", request.toString()) { json, error ->
            if (json?.optBoolean("isValid") == true) onResult(json.optDouble("discount", 0.0), null)
            else onResult(null, json?.optString("reason")?.takeIf { it.isNotEmpty() } ?: error)
        }
    }

    /** A typed-in card (a Sodexo card too), or the card of an EMI plan, pays with its number, expiry, CVV and name. */
    private fun setCard(params: PaymentParams, option: PaymentOption) {
        // A plain card option pays with its own card; a SodexoCardOption pays with the card typed
        // in for it, when there is one.
        val card = option as? CardOption ?: (option as? SodexoCardOption)?.card
        val emi = option as? EMIOption
        // Each card field falls back to the EMI plan's; nameOnCard has no fallback, and an empty
        // name becomes null.
        params.cardNumber = card?.cardNumber ?: emi?.cardNumber
        params.expiryMonth = card?.expiryMonth ?: emi?.expiryMonth
        params.expiryYear = card?.expiryYear ?: emi?.expiryYear
        params.cvv = card?.cvv ?: emi?.cvv
        params.nameOnCard = card?.nameOnCard?.takeIf { it.isNotEmpty() }
    }

    /**
     * No placeholder is given here, so a failed fetch gives ImageDetails with both values null.
     */
    override fun getBitmapImageFormURL(url: String, listener: OnFetchImageListener) = fetchImage(url, null, listener)

    private fun fetchImage(url: String, defaultDrawable: Int?, listener: OnFetchImageListener) {
        // ImageFetchTask's result is waited for, so off the main thread.
        Thread {
            // get() blocks this worker thread until the task finishes.
            val image = ImageFetchTask().execute(url).get().drawable
            // A Drawable (such as a PictureDrawable) is used as it is, and a Bitmap is wrapped
            // with the app's resources; anything else gives null, so the placeholder shows.
            val drawable = image as? Drawable ?: (image as? Bitmap)?.let { BitmapDrawable(context.resources, it) }
            // The listener is always called on the main thread.
            Handler(Looper.getMainLooper()).post { listener.onImageGenerated(ImageDetails(drawable, defaultDrawable)) }
        }.start()
    }
}
