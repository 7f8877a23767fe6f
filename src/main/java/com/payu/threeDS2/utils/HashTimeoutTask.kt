package com.payu.threeDS2.utils

import android.os.Handler
import android.os.Looper
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import java.util.TimerTask
import kotlin.jvm.internal.Ref

/**
 * Timer task that handles hash generation timeout.
 * Notifies on the main thread when hash is not received within timeout period.
 */
class HashTimeoutTask(
    val timerFlag: Ref.BooleanRef,
    val hashFlag: Ref.BooleanRef,
    val callback: PaymentListener
) : TimerTask() {

    override fun run() {
        // Reports only if no hash has arrived and this task has not already run; the posted
        // onError runs on the main thread. timerFlag is set unconditionally, in the same locked
        // step as the check, so HashGuardListener ignores any hash arriving after this point.
        val timedOut = synchronized(timerFlag) { (!timerFlag.element && !hashFlag.element).also { timerFlag.element = true } }
        if (timedOut) {
            Handler(Looper.getMainLooper()).post {
                notifyHashTimeout(callback)
            }
        }
    }

    companion object {
        /**
         * Notifies caller that hash generation timed out.
         */
        private fun notifyHashTimeout(callback: PaymentListener) {
            callback.onError(1, "Hash not received")
        }
    }
}
