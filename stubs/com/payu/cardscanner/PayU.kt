/*
 * Stand-in for the PayU card scanner library, which reads a card's number and expiry with the camera.
 * There is no camera here: a scan ends at once, with nothing read.
 */
package com.payu.cardscanner

import android.content.Context
import com.payu.cardscanner.callbacks.PayUCardListener

object PayU {
    /**
     * Always fails at once with "No camera"; the library opens a camera scanner instead.
     */
    @JvmStatic
    fun openScanner(context: Context, listener: PayUCardListener) = listener.onScanFailed("No camera")
}
