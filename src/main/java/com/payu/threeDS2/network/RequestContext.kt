package com.payu.threeDS2.network

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * One authenticate call: its date goes in the "Date" header and into the hashed string, so the
 * gateway checks the hash over the date it receives.
 */
internal class RequestContext(val manager: ThreeDSNetworkManager) {
    /**
     * Computed once per context in GMT with a US locale, so day and month names stay English. Use
     * one context for header and hash so both carry the same second.
     */
    val date: String = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }
        .format(Date())
}
