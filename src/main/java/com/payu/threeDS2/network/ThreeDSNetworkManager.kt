/*
 * Implements the ThreeDsSession operations for the 3DS2 flow: payment authentication,
 * authorization, initiation, post-data generation, BIN lookup, the challenge start and the
 * download of the initialize file. The four hash-based flows follow one pattern. Each builds hash
 * parameters, asks the merchant's PaymentListener.generateHash for the hash, and starts a 10 s
 * timer. HashGuardListener and HashTimeoutTask share two flags so that the caller gets the hashed
 * result or the timeout error, never both. Shared state lives in ThreeDsManager (sdk,
 * schemeSession) and in the activity field, which attachActivity must set before
 * downloadInitializeFile or logEvent can use it.
 */
package com.payu.threeDS2.network

import android.app.Activity
import android.content.Context
import com.payu.paymentparamhelper.HashType
import com.payu.paymentparamhelper.PaymentParamBuilder
import com.payu.paymentparamhelper.PaymentPostParams
import com.payu.threeDS2.config.GlobalConfig
import com.payu.threeDS2.config.ThreeDS2Config
import com.payu.threeDS2.utils.ChallengeEventListener
import com.payu.threeDS2.utils.CleverTapLogger
import com.payu.threeDS2.utils.HashGuardListener
import com.payu.threeDS2.utils.HashTimeoutTask
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threeDS2.utils.SdkInfoPopulator
import com.payu.threeDS2.utils.ThreeDsManager
import com.payu.threedsbase.data.ChallengeParams
import com.payu.threedsbase.data.DeviceData
import com.payu.threedsbase.data.DeviceRequest
import com.payu.threedsbase.data.ResultStatus
import com.payu.threedsbase.data.ThreeDsSession
import com.payu.threedsbase.data.apiRequest.BinInfoRequest
import com.payu.threedsbase.interfaces.listeners.ChallengeListener
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import com.payu.threedsbase.interfaces.listeners.PostDataListener
import com.payu.threedsbase.interfaces.listeners.ResultCallback
import java.io.IOException
import java.net.URL
import java.util.Timer
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * config is handed to ThreeDsSession and kept as a property, because initialise and
 * isFallbackTo3DS1Enabled read it later.
 */
open class ThreeDSNetworkManager(val config: ThreeDS2Config) : ThreeDsSession(config) {
    /**
     * Set only by attachActivity and null until then. downloadInitializeFile writes nothing
     * without it, and logEvent passes it on to PayUAnalyticsLogger, whose first call needs it
     * non-null.
     */
    @JvmField
    var activity: Activity? = null

    override fun authenticatePayment(paymentListener: PaymentListener) {
        val requestContext = RequestContext(this)
        // Read once, so the hash parameters and the listener use the same reference id even if
        // GlobalConfig changes before the hash arrives.
        val referenceId = GlobalConfig.referenceId
        val hashListener = AuthenticatePaymentHashListener(paymentListener, requestContext, referenceId)
        PaymentParamBuilder().buildAuthenticateHashParams(
            GlobalConfig.merchantKey,
            referenceId,
            requestContext.date,
            HashType.AuthenticatePaymentHash
        ).let {
            // Whichever of the timeout task and the guard listener locks timerFlag first decides
            // the outcome: the hash is forwarded, or "Hash not received" is reported, but not
            // both.
            val timerFlag = Ref.BooleanRef()
            val hashFlag = Ref.BooleanRef()
            // Reports an error if the hash does not arrive within 10 seconds
            Timer().schedule(HashTimeoutTask(timerFlag, hashFlag, paymentListener), 10000L)
            paymentListener.generateHash(it, HashGuardListener(timerFlag, hashListener, hashFlag))
        }
    }

    override fun authorizePayment(paymentListener: PaymentListener) {
        val validator = AuthorizePaymentValidator(this)
        val mainParams = getPaymentParams()
        // A non-null errorCode goes straight to onError and no hash is requested. Only a fully
        // valid set of params continues to hashing.
        val validationResult = validator.validatePayment(mainParams)
        validationResult.errorCode?.let {
            paymentListener.onError(it, validationResult.errorMessage)
        } ?: run {
            val hashListener = AuthorizePaymentHashListener(paymentListener, validator, mainParams)
            PaymentParamBuilder().buildHashParams(HashType.AuthorizePaymentHash, mainParams)
                .let {
                    val timerFlag = Ref.BooleanRef()
                    val hashFlag = Ref.BooleanRef()
                    Timer().schedule(HashTimeoutTask(timerFlag, hashFlag, paymentListener), 10000L)
                    paymentListener.generateHash(it, HashGuardListener(timerFlag, hashListener, hashFlag))
                }
        }
    }

    override fun clearSession() {
        // Both are cleared together. While schemeSession is null, startChallenge reports error 2
        // instead of starting a challenge.
        ThreeDsManager.sdk = null
        ThreeDsManager.schemeSession = null
    }

    override fun generateDeviceDetails(request: DeviceRequest) = ThreeDsManager.generateDeviceDetails(request)

    override fun fetchBinInfo(request: BinInfoRequest, paymentListener: PaymentListener) {
        BinInfoFetcher(this).fetchBinInfo(request, paymentListener)
    }

    override fun generatePostData(
        hashType: HashType,
        paymentListener: PaymentListener,
        callback: PostDataListener
    ) {
        val mainParams = getPaymentParams()
        // paymentListener is used here only for generateHash and the timeout error. The finished
        // post string goes to callback through HashGeneratedListener.
        val resultListener = HashGeneratedListener(hashType, this, callback)
        PaymentParamBuilder().buildHashParams(hashType, mainParams)
            .let {
                val timerFlag = Ref.BooleanRef()
                val hashFlag = Ref.BooleanRef()
                Timer().schedule(HashTimeoutTask(timerFlag, hashFlag, paymentListener), 10000L)
                paymentListener.generateHash(it, HashGuardListener(timerFlag, resultListener, hashFlag))
            }
    }

    override fun downloadInitializeFile(url: String) {
        var connection: HttpsURLConnection? = null
        val bufferSize = 1024

        try {
            // Any failure while opening or configuring the connection leaves connection null, so
            // the next block downloads nothing.
            connection = URL(url).openConnection() as HttpsURLConnection
            connection.requestMethod = "GET"
            connection.sslSocketFactory = TlsSocketFactory()
            connection.setRequestProperty("Accept-Charset", "UTF-8")
        } catch (ignored: Exception) {
            connection = null
        }

        try {
            // Only an HTTP 200 response is read. Any other status leaves the existing file as it
            // is, because openFileOutput is never reached.
            if (connection != null && connection.responseCode == HttpsURLConnection.HTTP_OK) {
                val iStream = connection.inputStream
                // If no activity is attached, the NullPointerException is absorbed by the outer
                // catch and nothing is written.
                val context = activity!!

                try {
                    // The body must be gzip data. A plain body throws IOException here, and the
                    // inner catch swallows it.
                    val gzipInputStream = GZIPInputStream(iStream)
                    val buffer = ByteArray(bufferSize)

                    // MODE_PRIVATE replaces the app-private file named "initialize" on each
                    // successful download.
                    val output = context.openFileOutput(
                        "initialize",
                        Context.MODE_PRIVATE
                    )

                    var bytesRead = gzipInputStream.read(buffer)
                    // read returns -1 at end of stream, which ends the loop. Each pass copies at
                    // most 1024 decompressed bytes.
                    while (bytesRead > 0) {
                        output.write(buffer, 0, bytesRead)
                        bytesRead = gzipInputStream.read(buffer)
                    }
                    gzipInputStream.close()
                    output.close()
                } catch (ignored: IOException) {
                }
            }
        } catch (ignored: Exception) {
        }
    }

    override fun initialise(activity: Activity): ResultStatus {
        return ThreeDsManager.initialise(activity, config)
    }

    override fun startChallenge(
        activity: Activity,
        challengeParams: ChallengeParams,
        challengeListener: ChallengeListener
    ) {
        // Without a scheme session, the run branch logs the problem and calls onError with code 2.
        ThreeDsManager.schemeSession?.let {
            // The four challenge values are copied into cfg before the challenge call below
            // receives it.
            val cfg = com.wibmo.threeds2.sdk.cfg.e()
            cfg.h(challengeParams.threeDSServerTransId)
            cfg.i(challengeParams.acsTransId)
            cfg.j(challengeParams.acsRefNumber)
            cfg.g(challengeParams.acsSignedContent)

            PayUAnalyticsLogger.logEvent(
                activity,
                "Challenge Flow",
                "Challenge Flow Initiated $challengeParams"
            )

            CleverTapLogger.logEventWithDefaults(
                activity = activity,
                eventName = "THREEDS_ACS_INITIATED",
                hasCollectionData = ThreeDsManager.hasCollectionData
            )
            // This holder is shared by reference with ChallengeEventListener, which measures
            // elapsed times from it and resets it when an OTP is submitted.
            val startTime = Ref.LongRef()
            startTime.element = System.currentTimeMillis()

            it.a(
                activity,
                cfg,
                ChallengeEventListener(activity, startTime, challengeListener),
                5
            )
        } ?: run {
            PayUAnalyticsLogger.logEvent(
                activity,
                "ThreeDS SDK",
                "Error while creating transaction to generate device details, please try again."
            )
            challengeListener.onError(
                2,
                "Error while creating transaction to generate device details, please try again."
            )
        }
    }

    override fun initiatePayment(paymentListener: PaymentListener) {
        val flow = PaymentFlowContext(this)
        val mainParams = getPaymentParams()
        // Same hash-and-timeout pattern as authenticatePayment, using PaymentHash over the current
        // payment params.
        val hashListener = PaymentHashListener(paymentListener, flow, mainParams)
        PaymentParamBuilder().buildHashParams(HashType.PaymentHash, mainParams)
            .let {
                val timerFlag = Ref.BooleanRef()
                val hashFlag = Ref.BooleanRef()
                Timer().schedule(HashTimeoutTask(timerFlag, hashFlag, paymentListener), 10000L)
                paymentListener.generateHash(it, HashGuardListener(timerFlag, hashListener, hashFlag))
            }
    }

    override fun isDebugEnabled() = GlobalConfig.debugEnabled

    /**
     * Comes from the constructor's config, while isDebugEnabled reads GlobalConfig.
     */
    override fun isFallbackTo3DS1Enabled() = config.fallbackTo3DS1

    override fun logEvent(eventKey: String, eventValue: String) {
        PayUAnalyticsLogger.logEvent(activity, eventKey, eventValue)
    }

    override fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    override fun populateSdkInfo(deviceData: DeviceData) {
        SdkInfoPopulator().populateSdkInfo(deviceData, getPaymentParams())
    }

    /**
     * Receives the generated hash map, writes the hash and SDK platform data into the session's
     * payment params, and passes the resulting post string to the PostDataListener.
     */
    class HashGeneratedListener(
        val hashType: HashType,
        val manager: ThreeDSNetworkManager,
        val listener: PostDataListener
    ) : ResultCallback {
        override fun onHashGenerated(hashMap: HashMap<String, String>) {
            // The hash is looked up under hashType.hashName. A missing key sets the params' hash
            // to null.
            val hash = hashMap[hashType.hashName]
            manager.getPaymentParams().hash = hash
            manager.getPaymentParams().setSdkInfo(null)

            manager.getPaymentParams().apply {
                val sdkDataString = sdkPlatformData
                var sdkPlatformListObj = JSONArray()

                val details = JSONObject()

                try {
                    // A null sdkPlatformData starts a new array. For example, null becomes a
                    // one-element array holding the android/ThreeDS entry. Each call appends one
                    // more entry, so repeated calls on the same params repeat it.
                    sdkPlatformListObj = sdkDataString?.let { JSONArray(it) } ?: JSONArray()
                    details.put("platform", "android")
                    details.put("name", "ThreeDS")
                    details.put("version", "1.0.26")
                    sdkPlatformListObj.put(details)
                } catch (ignored: JSONException) {
                }

                // If the stored string is not a valid JSON array, the catch leaves
                // sdkPlatformListObj empty, and "[]" replaces the old data.
                setSdkPlatformData(sdkPlatformListObj.toString())
            }
            // The post string is built from the params just updated, with the fixed "CC" argument.
            val result = PaymentPostParams(
                manager.getPaymentParams(),
                "CC"
            ).paymentPostParams.result
            listener.onPostDataGenerated(result)
        }
    }
}
