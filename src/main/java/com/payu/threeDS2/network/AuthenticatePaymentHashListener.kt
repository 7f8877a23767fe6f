/*
 * Handles the generated hashes. When the AuthenticatePaymentHash entry is present, it sends a GET
 * for authentication data keyed by the reference id, with the merchant key, the hash and the
 * context date as headers. A missing or empty hash fails the PaymentListener with code 105, and no
 * request is sent. AuthenticatePaymentListener handles the reply.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.HashType
import com.payu.threeDS2.config.GlobalConfig
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import com.payu.threedsbase.interfaces.listeners.ResultCallback

internal class AuthenticatePaymentHashListener(private val callback: PaymentListener, private val context: RequestContext, private val input: Any?) : ResultCallback {

    override fun onHashGenerated(hashes: HashMap<String, String?>) {
        val generatedHash = hashes[HashType.AuthenticatePaymentHash.hashName]
        if (generatedHash.isNullOrEmpty()) callback.onFailure(
            105,
            "Hash cannot be null"
        )
        else {
            val request = ApiRequest()
            val headers = HashMap<String, String>()
            val params = HashMap<String, Any>()
            headers["key"] = GlobalConfig.merchantKey
            headers["hash"] = generatedHash
            headers["Date"] = context.date

            // input must be the String reference id; any other type throws ClassCastException
            // here.
            params["referenceId"] = input as String
            request.params = params
            request.headers = headers

            // The config's isProduction flag picks the host. The GET branch of ApiClient adds
            // referenceId as the query string.
            request.url =
                if (context.manager.config.isProduction) "https://secure.gateway.example/decoupled/AuthData" else "https://test.gateway.example/decoupled/AuthData"
            val apiClient = ApiClient()
            apiClient.execute("GET", request, AuthenticatePaymentListener(context, callback))
        }
    }
}
