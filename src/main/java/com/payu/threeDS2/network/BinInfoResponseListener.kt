/*
 * Reads the BIN info reply and reports either a parsed VersionResponse or a failure with code 1 to
 * the PaymentListener, logging each case with its elapsed time. Transport and HTTP failures pass
 * through with their original code.
 */
package com.payu.threeDS2.network

import com.payu.threeDS2.interfaces.listeners.ApiListener
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import org.json.JSONObject

internal class BinInfoResponseListener(private val fetcher: BinInfoFetcher, private val callback: PaymentListener) : ApiListener {

    override fun onFailure(errorCode: Int, errorMessage: String?, time: Long) {
        time?.let {
            PayUAnalyticsLogger.instance.logEventWithTime(
                fetcher.manager.activity,
                "Bin Info API", "Error $errorMessage", it
            )
        }
        callback.onFailure(errorCode, errorMessage)
    }

    override fun onResponse(responseBody: Any?, time: Long) {
        // getInt also accepts a numeric string such as "1". A missing or non-numeric status throws
        // JSONException.
        val json = JSONObject(responseBody.toString())
        if (json.getInt("status") == 1) {
            val cardInfo = fetcher.parseResult(json)
            // A status of 1 with no "data" object still fails, with the generic message.
            if (cardInfo != null) {
                time?.let { PayUAnalyticsLogger.instance.logEventWithTime(fetcher.manager.activity, "Bin Info API", "", it) }
                callback.onSuccess(cardInfo)
            } else {
                time?.let {
                    PayUAnalyticsLogger.instance.logEventWithTime(
                        fetcher.manager.activity,
                        "Bin Info API", "Something went wrong, please try again", it
                    )
                }
                callback.onFailure(1, "Something went wrong, please try again")
            }
        } else {
            // The server's msg is used when it is non-empty; an absent or empty msg falls back to
            // the generic text. Example: {"status":0,"msg":"Invalid bin"} gives onFailure(1,
            // "Invalid bin").
            time?.let {
                PayUAnalyticsLogger.instance.logEventWithTime(
                    fetcher.manager.activity,
                    "Bin Info API",
                    "Error ${json.optString("msg").takeIf { msg -> msg.isNotEmpty() } ?: "Something went wrong, please try again"}",
                    it
                )
            }
            callback.onFailure(
                1, json.optString("msg").takeIf { it.isNotEmpty() } ?: "Something went wrong, please try again"
            )
        }
    }

}
