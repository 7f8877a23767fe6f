// Stand-in for the outside analytics library's CleverTap logger: kept like every other event.
package com.payu.payuanalytics.analytics.model

class ClevertapAnalytics : PayUAnalytics()
