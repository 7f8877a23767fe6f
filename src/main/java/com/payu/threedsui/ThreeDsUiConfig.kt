package com.payu.threedsui

/** The 3DS UI's own settings. */
class ThreeDsUiConfig(val timeoutConfig: TimeoutConfig = TimeoutConfig())

/** How long the 3DS1 page waits, after the merchant page reports, before the result goes to the app. */
class TimeoutConfig(val cancelTimerWaitTime: Long = 5000L)
