/*
 * Receives the challenge-flow callbacks registered by ThreeDSNetworkManager.startChallenge, logs
 * each to PayU analytics or CleverTap, and forwards it to the merchant's ChallengeListener.
 * Elapsed times are measured from the shared startTime, which e() resets when an OTP is submitted,
 * so later response times count from the submission. Only d() and f() call onSuccess. The other
 * handlers call onError with fixed codes: 3 from a(), 5 from b(), 6 from c() and 4 from g(). Most
 * handlers skip analytics when the activity is finishing or destroyed, but they still notify the
 * callback.
 */
package com.payu.threeDS2.utils

import android.app.Activity
import com.payu.threedsbase.data.ChallengeDetails
import com.payu.threedsbase.data.ImageInfo
import com.payu.threedsbase.interfaces.listeners.ChallengeListener
import com.wibmo.threeds2.sdk.c
import com.wibmo.threeds2.sdk.event.a
import com.wibmo.threeds2.sdk.event.d
import kotlin.jvm.internal.Ref

/**
 * Challenge event listener that handles 3DS challenge flow events.
 * Monitors challenge progress, analytics events, and completion states.
 */
class ChallengeEventListener(
    val activity: Activity,
    val startTime: Ref.LongRef,
    val callback: ChallengeListener
) : c {

    /**
     * Always ends with onError(3, "Time out"). The elapsed time is logged only while the activity
     * is alive.
     */
    override fun a() {
        if (!activity.isDestroyed && !activity.isFinishing) {
            val executionTime = System.currentTimeMillis() - startTime.element
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "Challenge Flow",
                "ThreeDS SDK Challenge Response Time out",
                executionTime)
        }
        callback.onError(
            3,
            "Time out")
    }

    /**
     * Reports through onError with code 5, passing the event's own string as the message, rather
     * than through onSuccess.
     */
    override fun b(iCompletionEvent: com.wibmo.threeds2.sdk.event.c) {
        if (!activity.isDestroyed && !activity.isFinishing) {
            val event = iCompletionEvent.a()
            val executionTime = System.currentTimeMillis() - startTime.element
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "Challenge Flow",
                "ThreeDS SDK Challenge Response $event",
                executionTime
            )
        }
        callback.onError(
            5,
            iCompletionEvent.a()
        )
    }

    /**
     * An empty or null runtime message is replaced by a generic text. Both branches log with the
     * elapsed time and use code 6.
     */
    override fun c(iRuntimeErrorEvent: com.wibmo.threeds2.sdk.event.e) {
        if (iRuntimeErrorEvent.a().isNullOrEmpty()) {
            val executionTime = System.currentTimeMillis() - startTime.element
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "Challenge Flow",
                "ThreeDS SDK Challenge Response ThreeDS SDK Challenge Response: Run time error is null",
                executionTime
            )
            callback.onError(
                6,
                "Something went wrong, please try again"
            )
        } else {
            val executionTime = System.currentTimeMillis() - startTime.element
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "Challenge Flow",
                "ThreeDS SDK Challenge Response " + iRuntimeErrorEvent.a(),
                executionTime
            )
            callback.onError(
                6,
                iRuntimeErrorEvent.a()
            )
        }
    }

    /**
     * Passes the event's string result to onSuccess. This is the String overload, unlike the
     * ChallengeDetails one used in f().
     */
    override fun d(iSuccessEvent: com.wibmo.threeds2.sdk.event.c) {
        if (!activity.isDestroyed && !activity.isFinishing) {
            val executionTime = System.currentTimeMillis() - startTime.element
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "Challenge Flow",
                "ThreeDS SDK Challenge Response ${iSuccessEvent.b()}",
                executionTime
            )
        }

        callback.onSuccess(iSuccessEvent.b())
    }

    /**
     * The render time is logged only for THREEDS_ACS_LOADED on a live activity. After
     * OTP_AUTO_SUBMIT or SUBMIT_OTP, startTime restarts, so the next response time covers only the
     * wait after submission.
     */
    override fun e(uiEvent: a) {
        if (uiEvent == a.THREEDS_ACS_LOADED && !activity.isDestroyed && !activity.isFinishing) {
            val executionTime = System.currentTimeMillis() - startTime.element
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "threeds_ch_render_time",
                uiEvent.name,
                executionTime
            )
        } else if (uiEvent == a.OTP_AUTO_SUBMIT || uiEvent == a.SUBMIT_OTP) {
            startTime.element = System.currentTimeMillis()
        }

        // Every UI event is sent to CleverTap under its enum name, including the ones handled
        // above.
        CleverTapLogger.logEventWithDefaults(
            activity = activity,
            eventName = uiEvent.name,
            hasCollectionData = ThreeDsManager.hasCollectionData
        )
    }

    override fun f(challengeEvent: com.wibmo.threeds2.sdk.event.f) {
        CleverTapLogger.logEventWithDefaults(
            activity = activity,
            eventName = a.THREEDS_ACS_LOADED.name,
            hasCollectionData = ThreeDsManager.hasCollectionData
        )
        // The challenge message is kept in ThreeDsManager so code outside this listener can read
        // it.
        ThreeDsManager.currentMessage = challengeEvent.b()

        // Both ImageInfo objects are built from the same medium, high and extraHigh values of
        // challengeEvent.c().
        val challengeDetails = ChallengeDetails(
                challengeEvent.b(),
                challengeEvent.a(),
                ImageInfo(
                    challengeEvent.c().medium,
                    challengeEvent.c().high,
                    challengeEvent.c().extraHigh
                ),
                ImageInfo(
                    challengeEvent.c().medium,
                    challengeEvent.c().high,
                    challengeEvent.c().extraHigh
                )
            )

        callback.onSuccess(challengeDetails)
    }

    override fun g(protocolErrorEvent: d) {
        // The scheme session is closed before the error is reported, whatever the message holds.
        ThreeDsManager.schemeSession?.close()

        // A null inner object or a null or empty message falls to the generic error text. Both
        // paths use code 4.
        val message = protocolErrorEvent.a()?.b()
        if (!message.isNullOrEmpty()) {
            val executionTime = System.currentTimeMillis() - startTime.element
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "Challenge Flow",
                "ThreeDS SDK Challenge Response ${message}",
                executionTime
            )
            callback.onError(
                4,
                message
            )
        } else {
            val executionTime = System.currentTimeMillis() - startTime.element
            PayUAnalyticsLogger.logEventWithTime(
                activity,
                "Challenge Flow",
                "ThreeDS SDK Challenge Response ThreeDS SDK Challenge Response: Protocol error is null ",
                executionTime
            )
            callback.onError(
                4,
                "Something went wrong, please try again"
            )
        }
    }
}
