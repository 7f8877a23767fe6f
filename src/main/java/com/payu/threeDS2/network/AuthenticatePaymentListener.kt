/*
 * Logs the outcome of the authenticate call with its elapsed time, then forwards it to the
 * PaymentListener. A reply whose status is "FAILURE" becomes a failure with code 1 and the
 * server's errorMessage. Any other status passes the raw body string to onSuccess.
 */
package com.payu.threeDS2.network

import com.payu.threeDS2.interfaces.listeners.ApiListener
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import org.json.JSONObject

internal class AuthenticatePaymentListener(private val context: RequestContext, private val callback: PaymentListener) : ApiListener {

    override fun onFailure(errorCode: Int, errorMessage: String?, time: Long) {
        time?.let { PayUAnalyticsLogger.instance.logEventWithTime(context.manager.activity, "Authenticate Payment API", "Error $errorMessage", it) }
        callback.onFailure(errorCode, errorMessage)
    }

    override fun onResponse(responseBody: Any?, time: Long) {
        // ApiCallback passes the body as a String that has already passed isJson. getString throws
        // JSONException if "status", or "errorMessage" on the failure path, is missing.
        val json = JSONObject(responseBody as String)
        if (json.getString("status") == "FAILURE") {
            time?.let {
                PayUAnalyticsLogger.instance.logEventWithTime(
                    context.manager.activity,
                    "Authenticate Payment API",
                    json.getString("errorMessage"), it
                )
            }
            callback.onFailure(1, json.getString("errorMessage"))
        } else {
            time?.let { PayUAnalyticsLogger.instance.logEventWithTime(context.manager.activity, "Authenticate Payment API", "", it) }
            callback.onSuccess(responseBody)
        }
    }

}
