package com.payu.ui.model.models

/** A verification's outcome: the payer's name for a UPI ID (empty for a phone number), or the error. */
data class VerificationResult(val status: Boolean, val result: String, val errorMessage: String?)
