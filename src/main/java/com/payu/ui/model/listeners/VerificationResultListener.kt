/*
 * Receives a VerificationResult: its status, the name or an empty string, and the error.
 */
package com.payu.ui.model.listeners

import com.payu.ui.model.models.VerificationResult

interface VerificationResultListener {
    fun onResult(result: VerificationResult)
}
