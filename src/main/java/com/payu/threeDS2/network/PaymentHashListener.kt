/*
 * Completes the payment request once the PaymentHash arrives. It writes the hash into the
 * PaymentParams, builds the post parameters for a "CC" payment, appends the decoupled-flow fields
 * and POSTs to the payment endpoint. A null or empty hash fails with code 105. An ERROR status
 * from the post-parameter builder fails with that builder's code and result. Nothing is sent in
 * either case.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.PaymentPostParams
import com.payu.paymentparamhelper.HashType
import com.payu.threeDS2.config.GlobalConfig
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import com.payu.threedsbase.interfaces.listeners.ResultCallback

internal class PaymentHashListener(private val callback: PaymentListener, private val flow: PaymentFlowContext, private val input: Any?) : ResultCallback {

    override fun onHashGenerated(hashes: HashMap<String, String?>) {
        val generatedHash = hashes[HashType.PaymentHash.hashName]
        if (generatedHash.isNullOrEmpty()) callback.onFailure(
            105,
            "Hash cannot be null"
        )
        else {
            val request = ApiRequest()
            val paymentParams = input as PaymentParams
            // apply changes the given PaymentParams in place, so the caller's object also holds
            // the hash afterwards.
            val paymentPostBuilder = PaymentPostParams(paymentParams.apply {
                hash = generatedHash
            }, "CC")
            val paymentPostParams = paymentPostBuilder.paymentPostParams
            if (paymentPostParams.status?.equals("ERROR", true) == true)
                callback.onFailure(paymentPostParams.code, paymentPostParams.result)
            else {
                request.url = if (flow.manager.config.isProduction)
                    "https://secure.gateway.example/_payment"
                else
                    "https://test.gateway.example/_payment"

                // With debug enabled, authOnly on the shared flow context is overwritten with "2",
                // and the change stays on flow after this call.
                if (GlobalConfig.debugEnabled) {
                    flow.authOnly = "2"
                }
                request.body = paymentPostParams.result.toString().plus("&txn_s2s_flow=4").plus("&auth_only=").plus(flow.authOnly).plus(
                    "&termUrl=https://acssimuat.gateway.example/termUrl/DecoupledResponse"
                )
                val apiClient = ApiClient()
                apiClient.execute("POST", request, PaymentResponseListener(flow, callback))
            }
        }
    }
}
