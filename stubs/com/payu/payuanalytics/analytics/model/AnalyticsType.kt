// Stand-in for the outside analytics library's logger kinds.
package com.payu.payuanalytics.analytics.model

enum class AnalyticsType {
    CLEVERTAP,
    PAYU_ANALYTICS
}
