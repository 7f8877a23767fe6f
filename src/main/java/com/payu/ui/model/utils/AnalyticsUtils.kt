/*
 * Builds every checkout analytics event in logData as one JSON object. It holds the caller's
 * properties plus the event name, transaction id, merchant key and a timestamp, and is logged as a
 * string through the PayU analytics class from the factory. The other functions only choose the
 * event name and the property keys.
 */
package com.payu.ui.model.utils

import android.content.Context
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.ui.SdkUiInitializer
import org.json.JSONObject

/** The checkout screens' analytics events, logged through the analytics library with the payment's ids. */
object AnalyticsUtils {

    fun logData(context: Context, eventName: String, properties: HashMap<String, Any>) {
        val params = SdkUiInitializer.apiLayer?.payUPaymentParams
        // The properties go in first, so the four fixed keys overwrite any property of the same
        // name. org.json drops a key whose value is null, so missing payment params leave txnid
        // and merchant_key out.
        val event = JSONObject(properties)
            .put("event_key", eventName)
            .put("txnid", params?.transactionId)
            .put("merchant_key", params?.key)
            .put("ts", System.currentTimeMillis())
        (AnalyticsFactory(context).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) as PayUAnalytics).log(event.toString())
    }

    fun logCheckoutL1CTAClickEvent(context: Context, cta: String, section: String) =
        logData(context, "L1 CTA Clicked", hashMapOf("CTA name" to cta, "Section" to section))

    fun logCheckoutScreenLoadedEvent(context: Context, startTime: Long?) =
        logData(context, "Checkout Screen Loaded", hashMapOf<String, Any>().apply {
            // Elapsed milliseconds since startTime; a start 1500 ms ago logs 1500, and a null
            // start leaves the property out.
            startTime?.let { put("Time to load", System.currentTimeMillis() - it) }
        })

    fun logGvDataShown(context: Context, eventName: String, lastIndex: Int, gvDataShown: Boolean, gvHidden: Boolean, savedCount: Int) =
        logData(context, eventName, hashMapOf("Recommended last index" to lastIndex, "GV data shown" to gvDataShown,
            "GV hidden" to gvHidden, "Saved options" to savedCount))

    /**
     * Logs the same properties under the event name with " Kibana" appended. The parameters come
     * in a different order from logGvDataShown, so they are mapped by name here.
     */
    fun logGVDataForKibana(context: Context, eventName: String, lastIndex: Int, savedCount: Int, gvHidden: Boolean, gvDataShown: Boolean) =
        logGvDataShown(context, "$eventName Kibana", lastIndex, gvDataShown, gvHidden, savedCount)

    fun logL2ClickEvents(context: Context, paymentType: PaymentType, section: String) =
        logData(context, "L2 Option Clicked", hashMapOf("Payment type" to paymentType.name, "Section" to section))

    fun logSaveCard(context: Context, level: String) = logData(context, "Save Card", hashMapOf("Level" to level))

    /**
     * A null option logs an empty payment type and bank.
     */
    fun logMakePaymentEvent(context: Context, option: PaymentOption?, level: String? = null, subType: String? = null) =
        logData(context, "Make Payment", hashMapOf<String, Any>("Payment type" to option?.paymentType?.name.orEmpty(),
            "Bank" to option?.bankName.orEmpty()).apply {
            // Level and sub type are added only when given.
            level?.let { put("Level", it) }
            subType?.let { put("Sub type", it) }
        })
}
