package com.payu.threeDS2.utils

import android.content.Context
import android.os.Build
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.threeDS2.config.GlobalConfig
import org.json.JSONObject

/**
 * Handles CleverTap analytics event logging.
 * Automatically adds device and SDK info to analytics events.
 */
object CleverTapLogger {
    /**
     * Created lazily on the first sendEvent and reused afterwards; later calls ignore the context
     * they pass.
     */
    var cleverTapAnalytics: ClevertapAnalytics? = null
    
    /**
     * Logs analytics event to CleverTap.
     *
     * @param activity Context for analytics initialization
     * @param eventName Event name to log
     * @param status Event status
     * @param hasCollectionData Whether collection data is available (optional)
     */
    fun sendEvent(
        activity: Context,
        eventName: String,
        status: String,
        hasCollectionData: Boolean?
    ) {
        // Initialize CleverTap analytics if not already done
        if (cleverTapAnalytics == null) {
            val config = AnalyticsConfig()
            config.initiatorIdentifier = "com.payu.threeDS2"
            config.ctAccountId = "YOUR_CLEVERTAP_ACCOUNT_ID"
            config.ctPassCode = "YOUR_CLEVERTAP_PASS_CODE"
            
            cleverTapAnalytics = AnalyticsFactory(
                activity,
                config
            ).getAnalyticsClass(AnalyticsType.CLEVERTAP) as ClevertapAnalytics
        }
        
        val eventData = HashMap<String, Any>()
        val data = HashMap<String, Any>()
        
        val txnId = GlobalConfig.txnId
        val merchantKey = GlobalConfig.merchantKey
        
        eventData["evtName"] = eventName
        // String concatenation writes a null txnId or merchantKey as "null", e.g. "null" + "abc"
        // gives "nullabc".
        eventData["identity"] = txnId + merchantKey
        eventData["type"] = "event"

        // An empty status, the default from logEventWithDefaults, omits the status key entirely.
        status.takeIf { it.isNotEmpty() }?.let {
            data["status"] = it
        }

        merchantKey?.let {
            data["Merchant Identifier"] = it
        }

        data["Device"] = "Android"
        data["Device name"] = Build.MANUFACTURER + " " + Build.MODEL
        data["Device version"] = Build.VERSION.RELEASE
        data["SDK version"] = "1.0.26"

        // Added only when known, so the event can tell false apart from unknown.
        hasCollectionData?.let {
            data["Is Seamless"] = hasCollectionData
        }

        txnId?.let {
            data["Transaction identifier"] = it
        }

        eventData["evtData"] = data

        cleverTapAnalytics?.log(JSONObject(eventData).toString())
    }
    
    /**
     * Convenience method for logging analytics events with default parameters.
     */
    fun logEventWithDefaults(
        activity: Context,
        eventName: String,
        status: String = "",
        hasCollectionData: Boolean? = null
    ) {
        sendEvent(activity, eventName, status, hasCollectionData)
    }
}
