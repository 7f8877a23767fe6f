/*
 * Logs PayU analytics events as JSON strings. Each event joins caller-supplied keys with a common
 * metadata block from buildEventJson. That block holds a timestamp, the outermost com.payu class
 * on the stack, transaction ids from GlobalConfig, and device details with a free-memory
 * percentage. The analytics instance and an Activity are cached on the first logEvent or
 * logEventWithTime call and reused afterwards, so that first call needs a non-null activity.
 */
package com.payu.threeDS2.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.threeDS2.config.GlobalConfig
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

/**
 * Handles PayU-specific analytics event logging.
 * Provides device info, transaction details, and SDK version metadata.
 */
object PayUAnalyticsLogger {
    /**
     * Created lazily by the first logging call and never reset here.
     */
    var payuAnalytics: PayUAnalytics? = null
    /**
     * Holds the activity from the first logging call only. Later calls with other activities do
     * not replace it.
     */
    var activity: Activity? = null
    val instance: PayUAnalyticsLogger
        get() = this
    
    /**
     * Extracts caller class name from stack trace.
     * Returns the last PayU package class found in the stack.
     */
    val callerClassName: String?
        get() {
            // The stack runs from the innermost frame outward, so overwriting target on each match
            // leaves the outermost frame whose class name contains "com.payu".
            var target: StackTraceElement? = null
            Thread.currentThread().stackTrace.forEach { element ->
                if (element.className.contains("com.payu")) {
                    target = element
                }
            }
            return target?.className
        }
    
    /**
     * Builds base event metadata JSON object.
     * Contains timestamp, SDK info, transaction details, and device info.
     */
    fun buildEventJson(activity: Context?): JSONObject {
        return JSONObject().apply {
            put(
                "ts",
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(Date())
            )
            put("sdkIntegration", callerClassName)
            put("SDK version", "1.0.26")
            // Despite its key, this value is the package name of the cached activity, or null
            // before any logging call.
            put("application_version", PayUAnalyticsLogger.activity?.applicationContext?.packageName)
            put("loggingSDK", "com.payu.threeDS2 1.0.26")
            put("txnid", GlobalConfig.txnId)
            put("merchant_key", GlobalConfig.merchantKey)

            val deviceName = Build.MANUFACTURER + "_" + Build.MODEL
            val version = Build.VERSION.SDK_INT

            try {
                val actManager = activity!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memInfo = ActivityManager.MemoryInfo()
                actManager.getMemoryInfo(memInfo)
                // Memory is converted to whole MiB. For example, 1536 MiB free of 3072 MiB total
                // gives 1536*100/3072, which appends "50%".
                val totalMemory = memInfo.totalMem / (1024 * 1024).toLong()
                val actManagerUsed = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memoryInfoUsed = ActivityManager.MemoryInfo()
                actManagerUsed.getMemoryInfo(memoryInfoUsed)

                put(
                    "device_details",
                    deviceName + "_" + version + "_" + memoryInfoUsed.availMem / (1024 * 1024) * 100 / totalMemory + "%"
                )
            } catch (e: Exception) {
                // A null activity, a zero totalMemory or any service error falls back to device
                // name and API level only.
                put("device_details", deviceName + "_" + version)
            }
        }
    }
    
    /**
     * Logs PayU analytics event with key-value pair.
     */
    fun logEvent(
        activity: Activity?,
        eventKey: String,
        eventValue: String
    ) {
        if (payuAnalytics == null) {
            // Only the first call stores its activity. If that activity is null, the call throws
            // before anything is logged.
            this.activity = activity
            payuAnalytics = AnalyticsFactory(activity!!)
                .getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) as PayUAnalytics
        }

        val metaData = buildEventJson(activity)

        metaData.put("event_key", eventKey)
        metaData.put("event_value", eventValue)

        payuAnalytics?.log(metaData.toString())
    }
    
    /**
     * Logs PayU analytics event with timing information.
     * Used for tracking challenge flow performance metrics.
     */
    fun logEventWithTime(
        activity: Activity?,
        eventKey: String,
        eventValue: String,
        time: Long
    ) {
        if (payuAnalytics == null) {
            this.activity = activity
            payuAnalytics = AnalyticsFactory(activity!!)
                .getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) as PayUAnalytics
        }

        val metaData = buildEventJson(activity)

        metaData.put("event_key", eventKey)
        metaData.put("event_value", eventValue)
        // Same payload as logEvent plus sdkTime, the elapsed milliseconds as a string.
        metaData.put("sdkTime", time.toString())

        payuAnalytics?.log(metaData.toString())
    }
}
