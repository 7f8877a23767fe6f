/*
 * Logs each authorize outcome with its elapsed time under "Authorize Payment API" and then passes
 * it on unchanged: a failure keeps its code and message, and an accepted body goes to onSuccess.
 */
package com.payu.threeDS2.network

import com.payu.threeDS2.interfaces.listeners.ApiListener
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threedsbase.interfaces.listeners.PaymentListener

internal class AuthorizePaymentListener(private val validator: AuthorizePaymentValidator, private val callback: PaymentListener) : ApiListener {

    override fun onFailure(errorCode: Int, errorMessage: String?, time: Long) {
        time?.let {
            PayUAnalyticsLogger.instance.logEventWithTime(
                validator.manager.activity,
                "Authorize Payment API", "Error $errorMessage", it
            )
        }
        callback.onFailure(errorCode, errorMessage)
    }

    /**
     * No status field is read here; any body that ApiCallback accepted counts as success.
     */
    override fun onResponse(responseBody: Any?, time: Long) {
        time?.let {
            PayUAnalyticsLogger.instance.logEventWithTime(
                validator.manager.activity,
                "Authorize Payment API", "", it
            )
        }
        callback.onSuccess(responseBody)
    }

}
