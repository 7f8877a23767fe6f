/*
 * Builds the form-encoded post body for two hash commands, chosen by comparing commandStr with
 * HashType names. BinInfoHash and AuthorizePaymentHash each get their own field list, joined with
 * ParamUtils.buildQueryParam and then passed through removeTrailingAmpersand. Any other command
 * returns null.
 */
package com.payu.threeDS2.utils

import com.payu.paymentparamhelper.HashType
import com.payu.paymentparamhelper.PaymentParams

object HashBuilder {
    fun buildPostData(
        commandStr: String,
        hashStr: String,
        paymentParams: PaymentParams
    ): String? {

        // commandStr must equal a hashName exactly. For example, passing
        // HashType.BinInfoHash.hashName selects this branch.
        if (commandStr == HashType.BinInfoHash.hashName) {
            val stringBuilder = StringBuilder()
            stringBuilder.append(ParamUtils.buildQueryParam("key", paymentParams.key))
                .append(ParamUtils.buildQueryParam("hash", hashStr))
                .append(ParamUtils.buildQueryParam("command", commandStr))
                .append(ParamUtils.buildQueryParam("var1", "1"))
            // var2 carries the card BIN when one is set. A null or empty BIN falls back to
            // cardToken, which may itself be null.
            if (paymentParams.cardBin == null || paymentParams.cardBin!!.isEmpty()) {
                stringBuilder.append(
                    ParamUtils.buildQueryParam(
                        "var2",
                        paymentParams.cardToken
                    )
                )
            } else {
                stringBuilder.append(
                    ParamUtils.buildQueryParam(
                        "var2",
                        paymentParams.cardBin
                    )
                )
            }
            stringBuilder.append(
                ParamUtils.buildQueryParam(
                    "var7",
                    "2.2.0"
                )
            )
            // var5=1 is added only when siParams is present, so it appears last in the string.
            if (paymentParams.siParams != null) {
                stringBuilder.append(ParamUtils.buildQueryParam("var5", "1"))
            }
            return ParamUtils.removeTrailingAmpersand(stringBuilder.toString())
        } else if (commandStr == HashType.AuthorizePaymentHash.hashName) {
            return ParamUtils.removeTrailingAmpersand(
                ParamUtils.buildQueryParam("key", paymentParams.key) +
                        ParamUtils.buildQueryParam("txnid", paymentParams.txnId) +
                        ParamUtils.buildQueryParam("amount", paymentParams.amount) +
                        ParamUtils.buildQueryParam("hash", hashStr) +
                        ParamUtils.buildQueryParam("authentication_info", "[]")
            )

        }
        // Commands other than these two produce no post data, and callers must handle null.
        return null
    }
}
