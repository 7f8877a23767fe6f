/*
 * Takes the AuthorizePaymentHash from the generated hashes, builds the form body through the
 * validator and POSTs it to the authorize endpoint. AuthorizePaymentListener handles the reply. A
 * null or empty hash fails with code 105 before any request is made.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.HashType
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import com.payu.threedsbase.interfaces.listeners.ResultCallback

internal class AuthorizePaymentHashListener(private val callback: PaymentListener, private val validator: AuthorizePaymentValidator, private val input: Any?) : ResultCallback {

    override fun onHashGenerated(hashes: HashMap<String, String?>) {
        val generatedHash = hashes[HashType.AuthorizePaymentHash.hashName]
        if (generatedHash.isNullOrEmpty())
            callback.onFailure(105, "Hash cannot be null")
        else {
            // input must be PaymentParams, or the cast throws ClassCastException.
            val postBody = validator.buildPostData(generatedHash, input as PaymentParams)
            val request = ApiRequest()
            request.url = if (validator.manager.config.isProduction) "https://secure.gateway.example/AuthorizeTransaction.php" else "https://test.gateway.example/AuthorizeTransaction.php"
            request.body = postBody.toString()
            val apiClient = ApiClient()
            apiClient.execute("POST", request, AuthorizePaymentListener(validator, callback))
        }
    }
}
