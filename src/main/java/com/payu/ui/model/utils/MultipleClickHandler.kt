package com.payu.ui.model.utils

import android.os.SystemClock

/** Lets one click through per second, so a double tap does not act twice. */
object MultipleClickHandler {
    private const val MIN_INTERVAL = 1000L
    private var lastClickTime = 0L

    fun isSafeOnClickListener(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // One clock is shared by every button, so any click within 1000 ms of the last allowed one
        // is refused. elapsedRealtime is not moved by changes to the wall clock.
        if (lastClickTime != 0L && now - lastClickTime < MIN_INTERVAL) return false
        lastClickTime = now
        return true
    }
}
