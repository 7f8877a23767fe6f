/*
 * Reads the payment reply. When result.postToBank is present, it stores its referenceId in
 * GlobalConfig and returns the challenge data built by the flow context. Otherwise it builds a
 * failure, checking the error field first, then the metaData message, then falling back to a
 * generic message. Every failure is logged with its elapsed time; the success path logs nothing
 * here.
 */
package com.payu.threeDS2.network

import com.payu.threeDS2.config.GlobalConfig
import com.payu.threeDS2.interfaces.listeners.ApiListener
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import org.json.JSONObject

internal class PaymentResponseListener(private val flow: PaymentFlowContext, private val callback: PaymentListener) : ApiListener {

    override fun onFailure(errorCode: Int, errorMessage: String?, time: Long) {
        time?.let { PayUAnalyticsLogger.instance.logEventWithTime(flow.manager.activity, "_Payment API", "Error $errorMessage", it) }
        callback.onFailure(errorCode, errorMessage)
    }

    override fun onResponse(responseBody: Any?, time: Long) {
        // optJSONObject gives null when result or postToBank is missing or is not an object, so
        // both cases go to the failure branches.
        val postBank = JSONObject(responseBody.toString()).optJSONObject("result")?.optJSONObject("postToBank")
        if (postBank == null) {
            val error = JSONObject(responseBody.toString()).optString("error")
            // Any non-empty error first logs "Please check hash", even when the code differs. The
            // else branch then logs a second event with the server message.
            if (error.isNotEmpty()) {
                time?.let { PayUAnalyticsLogger.instance.logEventWithTime(flow.manager.activity, "_Payment API", "Error Please check hash", it) }
                // Example: {"error":"EX087"} gives onFailure(108, "Please check hash"), and
                // {"error":"E1","message":"Bad card"} gives onFailure(1, "Bad card").
                if (error == "EX087") {
                    callback.onFailure(
                        108,
                        "Please check hash"
                    )
                } else {
                    time?.let {
                        PayUAnalyticsLogger.instance.logEventWithTime(
                            flow.manager.activity,
                            "_Payment API", "Error " + JSONObject(responseBody.toString()).optString("message"), it
                        )
                    }
                    callback.onFailure(
                        1,
                        JSONObject(responseBody.toString()).optString("message")
                    )
                }
            } else {
                // With no error field, metaData.message is reported, and an absent message gives
                // "".
                val metaData = JSONObject(responseBody.toString()).optJSONObject("metaData")
                if (metaData != null) {
                    time?.let { PayUAnalyticsLogger.instance.logEventWithTime(flow.manager.activity, "_Payment API", "Error ${metaData.optString("message")}", it) }
                    callback.onFailure(
                        1,
                        metaData.optString("message")
                    )
                } else {
                    time?.let {
                        PayUAnalyticsLogger.instance.logEventWithTime(
                            flow.manager.activity,
                            "_Payment API", "Error Something went wrong, please try again", it
                        )
                    }
                    callback.onFailure(
                        1,
                        "Something went wrong, please try again"
                    )
                }
            }
        } else {
            // keep the reference id, then hand the challenge data back
            GlobalConfig.referenceId = postBank.optString("referenceId")
            // Runs only after referenceId holds the reference id, so prepareChallengeData can rely on
            // it.
            val challengeData = flow.prepareChallengeData(postBank)
            callback.onSuccess(challengeData)
        }
    }

}
