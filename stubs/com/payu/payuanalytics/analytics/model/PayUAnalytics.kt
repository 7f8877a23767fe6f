// Stand-in for the outside analytics library: an event goes to Logcat and to a list a test can
// read; nothing is sent.
package com.payu.payuanalytics.analytics.model

import android.util.Log

open class PayUAnalytics {
    fun log(event: String) {
        Log.d(javaClass.simpleName, event)
        synchronized(loggedEvents) { loggedEvents.add(event) }
    }

    companion object {
        @JvmField
        val loggedEvents = mutableListOf<String>()
    }
}
