/*
 * Holds one decoupled payment's auth_only value, fixed from the manager's config, and maps the
 * gateway's postToBank JSON field by field into a ChallengeResponse.
 */
package com.payu.threeDS2.network

import com.payu.threedsbase.data.apiResponse.ChallengeResponse
import org.json.JSONObject

/** One decoupled 3DS2 payment: its auth_only flag, and the gateway's postToBank read as a ChallengeResponse. */
internal class PaymentFlowContext(val manager: ThreeDSNetworkManager) {
    /**
     * Read from the config once, at construction, so a later change to authenticateOnly does not
     * reach an existing context.
     */
    var authOnly: String = if (manager.config.authenticateOnly) "1" else "0"

    /**
     * optString gives an empty string, not null, for any missing key.
     */
    fun prepareChallengeData(postToBank: JSONObject) = ChallengeResponse().apply {
        referenceId = postToBank.optString("referenceId")
        challengeType = postToBank.optString("transStatus")
        threeDSServerTransId = postToBank.optString("threeDSServerTransID")
        acsTransId = postToBank.optString("acsTransID")
        acsRefNumber = postToBank.optString("acsReferenceNumber")
        acsSignedContent = postToBank.optString("acsSignedContent")
    }
}
