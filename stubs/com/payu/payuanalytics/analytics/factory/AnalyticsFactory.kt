// Stand-in for the outside analytics library: hands out loggers that keep events locally.
package com.payu.payuanalytics.analytics.factory

import android.content.Context
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.payuanalytics.analytics.model.PayUAnalytics

class AnalyticsFactory @JvmOverloads constructor(
    private val context: Context,
    private val config: AnalyticsConfig? = null
) {
    fun getAnalyticsClass(type: AnalyticsType): Any = when (type) {
        AnalyticsType.CLEVERTAP -> ClevertapAnalytics()
        AnalyticsType.PAYU_ANALYTICS -> PayUAnalytics()
    }
}
