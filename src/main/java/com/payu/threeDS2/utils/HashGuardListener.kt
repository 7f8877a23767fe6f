package com.payu.threeDS2.utils

import com.payu.threedsbase.interfaces.listeners.ResultCallback
import kotlin.jvm.internal.Ref

/**
 * Result callback wrapper that prevents double invocation after timeout.
 * Marks success and checks the timeout flag in one step before forwarding success.
 */
class HashGuardListener(
    val timerFlag: Ref.BooleanRef,
    val delegate: ResultCallback,
    val hashFlag: Ref.BooleanRef
) : ResultCallback {

    override fun onHashGenerated(response: HashMap<String, String>) {
        // Once the timeout has fired, a late hash is dropped, so the caller never gets both an
        // error and a result. The flag is set, even when the hash is dropped, in the same step as
        // the timeout task's check (both lock timerFlag), so the task cannot report meanwhile.
        val inTime = synchronized(timerFlag) { hashFlag.element = true; !timerFlag.element }
        if (inTime) {
            delegate.onHashGenerated(response)
        }
    }
}
