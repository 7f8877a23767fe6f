package com.payu.threedsbase.data

/** A request check's result: both fields stay null when the request is valid. */
class ValidationResult {
    var errorCode: Int? = null
    var errorMessage: String? = null
}
