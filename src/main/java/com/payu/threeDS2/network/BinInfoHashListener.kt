/*
 * Turns a generated BinInfoHash into the form body built by BinInfoFetcher and POSTs it to the BIN
 * info endpoint. A missing or empty hash fails the PaymentListener with code 105.
 * BinInfoResponseListener handles the reply.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.HashType
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import com.payu.threedsbase.interfaces.listeners.ResultCallback

internal class BinInfoHashListener(private val callback: PaymentListener, private val fetcher: BinInfoFetcher, private val params: PaymentParams) : ResultCallback {

    override fun onHashGenerated(hashes: HashMap<String, String?>) {
        val generatedHash = hashes[HashType.BinInfoHash.hashName]
        if (generatedHash.isNullOrEmpty()) callback.onFailure(
            105,
            "Hash cannot be null"
        )
        else {
            val postBody = fetcher.buildPostData(generatedHash, params)
            val request = ApiRequest()
            // The URL already carries form=2, and the POST branch of ApiClient uses the URL as
            // given, so the query survives alongside the form body.
            request.url = if (fetcher.manager.config.isProduction) "https://info.gateway.example/merchant/postservice.php?form=2" else "https://apitest.gateway.example/merchant/postservice.php?form=2"
            request.body = postBody.toString()
            val apiClient = ApiClient()
            apiClient.execute("POST", request, BinInfoResponseListener(fetcher, callback))
        }
    }
}
