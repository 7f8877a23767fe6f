/*
 * Looks up card details for a card BIN in three steps. It validates the request, asks the caller's
 * PaymentListener to generate a BinInfoHash, and POSTs the hash through BinInfoHashListener once
 * it arrives. A HashTimeoutTask and a HashGuardListener wrapping that listener get the same two
 * flags and the same PaymentListener, and the task is scheduled for 10 seconds later. parseResult
 * turns the reply's bins_data into a VersionResponse for BinInfoResponseListener.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.HashType
import com.payu.paymentparamhelper.PaymentParamBuilder
import com.payu.threeDS2.config.GlobalConfig
import com.payu.threeDS2.utils.HashBuilder
import com.payu.threeDS2.utils.HashGuardListener
import com.payu.threeDS2.utils.HashTimeoutTask
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threedsbase.data.ValidationResult
import com.payu.threedsbase.data.apiRequest.BinInfoRequest
import com.payu.threedsbase.data.apiResponse.VersionResponse
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import org.json.JSONObject
import java.util.Timer
import kotlin.jvm.internal.Ref

internal class BinInfoFetcher(val manager: ThreeDSNetworkManager) {

    fun fetchBinInfo(request: Any?, listener: PaymentListener) {
        val paymentParams = PaymentParams()
        // request must be a BinInfoRequest, or the cast throws ClassCastException.
        paymentParams.cardBin = (request as BinInfoRequest).cardBin
        paymentParams.key = GlobalConfig.merchantKey
        val validationResult = ValidationResult()
        // The card BIN is checked before the merchant key, so when both are empty only code 101 is
        // reported.
        if (paymentParams.cardBin.isNullOrEmpty()) {
            PayUAnalyticsLogger.instance.logEvent(
                manager.activity,
                "Bin Info API",
                "Bin Info Validation Card details cannot be null or empty"
            )
            validationResult.errorCode = 101
            validationResult.errorMessage = "Card details cannot be null or empty"
        } else if (paymentParams.key.isNullOrEmpty()) {
            PayUAnalyticsLogger.instance.logEvent(manager.activity, "Bin Info API", "Bin Info Validation Merchant key cannot be null or empty")
            validationResult.errorCode = 102
            validationResult.errorMessage = "Merchant key cannot be null or empty"
        }

        // Each failing check sets both fields, so any failure stops here and no hash is requested.
        if (validationResult.errorCode != null && validationResult.errorMessage != null) listener.onFailure(
            validationResult.errorCode!!, validationResult.errorMessage!!
        )
        else {
            val hashRequest = PaymentParamBuilder().buildHashParams(HashType.BinInfoHash, paymentParams)
            // Flags shared by the timeout task and the hash callback
            val timerFlag = Ref.BooleanRef()
            // Ref.BooleanRef is a mutable boolean box, so the timer thread and the hash callback
            // read and write the same value.
            val hashFlag = Ref.BooleanRef()
            // The timeout is scheduled before generateHash is called, so the 10000 ms also covers
            // a hash that is produced synchronously.
            Timer().schedule(HashTimeoutTask(timerFlag, hashFlag, listener), 10000L)
            listener.generateHash(hashRequest, HashGuardListener(timerFlag, BinInfoHashListener(listener, this, paymentParams), hashFlag))
        }
    }

    fun buildPostData(hash: String, params: PaymentParams): String? =
        HashBuilder.buildPostData(HashType.BinInfoHash.hashName, hash, params)

    /**
     * Returns null when the reply has no "data" key, and the response listener reports that as a
     * generic failure. getJSONObject and getString throw JSONException if bins_data or any of
     * card_type, is_domestic, issuing_bank, bin or category is missing. optString gives "" and
     * optInt gives 0 for absent optional fields.
     */
    fun parseResult(json: JSONObject): VersionResponse? {
        if (!json.has("data")) return null
        val binsData = json.getJSONObject("data").getJSONObject("bins_data")
        return VersionResponse().apply {
            cardType = binsData.getString("card_type")
            isDomestic = binsData.getString("is_domestic")
            isAtmPinCard = binsData.optString("is_atmpin_card")
            issuingBank = binsData.getString("issuing_bank")
            bin = binsData.getString("bin")
            category = binsData.getString("category")
            isOtpOnTheFly = binsData.optInt("is_otp_on_the_fly")
            isSiSupported = binsData.optInt("is_si_supported")
            messageVersion = binsData.optString("messageVersion")
        }
    }
}
