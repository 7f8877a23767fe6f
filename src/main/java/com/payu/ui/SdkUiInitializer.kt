package com.payu.ui

import com.payu.base.models.BaseApiLayer

/** Holds the API layer that the checkout screens call. */
object SdkUiInitializer {
    /**
     * Null until set; every screen shown reads it with a null check.
     */
    var apiLayer: BaseApiLayer? = null
}
