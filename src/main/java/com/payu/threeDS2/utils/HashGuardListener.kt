package com.payu.threeDS2.utils

import com.payu.threedsbase.interfaces.listeners.ResultCallback
import kotlin.jvm.internal.Ref

/**
 * Result callback wrapper that prevents double invocation after timeout.
 * Checks timeout flag before forwarding success and marks success after delegation.
 */
class HashGuardListener(
    val timerFlag: Ref.BooleanRef,
    val delegate: ResultCallback,
    val hashFlag: Ref.BooleanRef
) : ResultCallback {

    override fun onHashGenerated(response: HashMap<String, String>) {
        // Once the timeout has fired, a late hash is dropped, so the caller never gets both an
        // error and a result.
        if (!timerFlag.element) {
            delegate.onHashGenerated(response)
        }
        // Set even when the hash was dropped; this only stops the timeout task from reporting if
        // it runs later.
        hashFlag.element = true
    }
}
