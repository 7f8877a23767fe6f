/*
 * Wraps a third-party 3DS SDK behind a single shared object that callers use in two steps:
 * initialise, then generateDeviceDetails. initialise clears any earlier SDK instance and scheme
 * session, stores the activity, builds the SDK configuration through buildSdkConfig, and reports
 * the outcome as a ResultStatus. generateDeviceDetails relies on the sdk and activity set by
 * initialise, opens a scheme session for VISA or MASTERCARD, and copies the generated fields into
 * a DeviceData. Every path logs through PayUAnalyticsLogger, and device collection also sends a
 * success or failure event. Status 0 means success with a payload, and status 1 means failure with
 * a message.
 */
package com.payu.threeDS2.utils

import android.app.Activity
import com.payu.threeDS2.config.GlobalConfig
import com.payu.threeDS2.config.ThreeDS2Config
import com.payu.threedsbase.data.DeviceData
import com.payu.threedsbase.data.DeviceRequest
import com.payu.threedsbase.data.ResultStatus
import com.wibmo.threeds2.sdk.n
import com.wibmo.threeds2.sdk.o
import com.wibmo.threeds2.sdk.p
import com.wibmo.threeds2.sdk.cfg.f
import java.util.Date
import java.util.Locale

/**
 * Because this is a singleton, every field here is shared by all callers, and each initialise call
 * replaces the previous state.
 */
internal object ThreeDsManager {
    /**
     * Set only in initialise, so reading it before the first initialise call throws, which
     * includes the logging in generateDeviceDetails.
     */
    lateinit var activity: Activity

    /**
     * Holds the instance created in initialise. generateDeviceDetails dereferences it with !!, so
     * it must run after a successful initialise.
     */
    var sdk: o? = null
    /**
     * Replaced on each generateDeviceDetails call. It stays null when the scheme is not
     * recognised.
     */
    var schemeSession: p? = null

    /**
     * True only when the configured timeout error-code set is non-empty. It is sent along with
     * each device-collection event.
     */
    var hasCollectionData: Boolean? = null
    var currentMessage : String? = null
    private var status = 0
    /**
     * Initialises the Wibmo SDK.
     *
     * @param config To initialise the SDK
     */
    fun initialise(currentActivity: Activity, config: ThreeDS2Config?): ResultStatus {
        // These are cleared first so that a failed initialisation cannot leave an earlier session
        // in use.
        sdk = null
        schemeSession = null
        status = 0
        activity = currentActivity
        hasCollectionData = !config?.enableTxnTimeoutTimer.isNullOrEmpty()

        val logger = PayUAnalyticsLogger
        logger.logEvent(activity,"ThreeDS SDK","ThreeDS SDK initialisation Started")
        sdk = com.wibmo.threeds2.sdk.impl.a()
        config!!.uiCustomisation

        try {
            //initialise the Wibmo SDK, which may throw certain exceptions.
            sdk?.c(activity,
                buildSdkConfig(config), "en_us", null)
            logger.logEvent(activity,"ThreeDS SDK","ThreeDS SDK successfully initialised")
            logger.logEvent(activity, "ThreeDS SDK", config.toString())
            // The third field carries the mapped security levels. The failure branches below
            // return status 1 with no payload.
            return ResultStatus(0, null,ParamUtils.mapSecurityLevels(sdk?.a()))
        } catch (sdkInitException: com.wibmo.threeds2.sdk.error.a) {
            logger.logEvent(activity,"ThreeDS SDK","ThreeDS SDK initialisation failed "+sdkInitException.message)
            return ResultStatus(1, sdkInitException.message, null)
        } catch (sdkAlreadyInitialisedException: com.wibmo.threeds2.sdk.error.b) {
            logger.logEvent(activity,"ThreeDS SDK","SDK already initialised " + sdkAlreadyInitialisedException.message)
            // This branch returns a fixed message instead of the exception text.
            return ResultStatus(1, "SDK already initialised.", null)
        }
        catch (sdkRuntimeException : com.wibmo.threeds2.sdk.error.d){
            logger.logEvent(activity,"ThreeDS SDK","Wibmo initialization RunTimeException " + sdkRuntimeException.message)
            return ResultStatus(1, sdkRuntimeException.message, null)
        }
    }

    /**
     * Generates the device details used for device identification in ThreeDS.
     *
     * @param request card scheme (VISA with application id A000000003, MasterCard with m0001) and ThreeDS version
     * @return result holding the device data, or the error message when the generation fails
     */
    fun generateDeviceDetails(request: DeviceRequest): ResultStatus {
        val startTime = System.currentTimeMillis()
        val logger = PayUAnalyticsLogger
        val cardScheme = request.getCardScheme()
        val threeDsVersion = request.getThreeDsVersion()
        // If either value is null, the code skips the session logic and falls through to the error
        // at the end.
        if (cardScheme != null && threeDsVersion != null) {
            // The scheme ids here are the same ones paired with the public keys in buildSdkConfig,
            // so each scheme uses its matching key. For example, MASTERCARD uses "m0001".
            schemeSession = if (cardScheme === com.payu.threedsbase.enums.CardScheme.MASTERCARD) sdk!!.b(
                "m0001",
                threeDsVersion
            ) else if (cardScheme === com.payu.threedsbase.enums.CardScheme.VISA) sdk!!.b(
                "A000000003",
                threeDsVersion
            ) else null
            // Both a scheme other than VISA or MASTERCARD and a null result from the SDK call end
            // here with status 1.
            if (schemeSession == null) {
                logger.logEventWithTime(
                    activity,
                    "ThreeDS SDK",
                    "Error while creating transaction to generate device details, please try again.",
                    (System.currentTimeMillis() - startTime)
                )
                return ResultStatus(
                    1,
                    "Scheme not recognised, please try with VISA or MASTERCARD.",
                    null
                )
            }
            try {
                // The current time is passed along with the session value. Each field of the
                // result is copied unchanged into DeviceData, with the ephemeral key split into
                // curve, key type, x and y.
                val pArq = n.b(schemeSession!!.b(), Date())
                val deviceDataBundle = DeviceData(
                    pArq.sdkAppID,
                    pArq.sdkEncData,
                    pArq.sdkEphemPubKey.crv,
                    pArq.sdkEphemPubKey.kty,
                    pArq.sdkEphemPubKey.x,
                    pArq.sdkEphemPubKey.y,
                    pArq.sdkTransID,
                    pArq.sdkReferenceNumber
                )
                // The elapsed time is measured from startTime, so it covers both session creation
                // and generation.
                logger.logEventWithTime(
                    activity,
                    "ThreeDS SDK",
                    deviceDataBundle.toString(),
                    (System.currentTimeMillis() - startTime)
                )
                CleverTapLogger.sendEvent(activity, "3DS_DEVICE_COLLECTION", "success", hasCollectionData)
                return ResultStatus(0,null, deviceDataBundle)
            } catch (e: com.wibmo.threeds2.sdk.error.d) {
                logger.logEventWithTime(
                    activity,
                    "ThreeDS SDK",
                    "Exception occurred while generating pArq " + e.message,
                    (System.currentTimeMillis() - startTime)
                )
                CleverTapLogger.sendEvent(activity, "3DS_DEVICE_COLLECTION", "failure", hasCollectionData)
                return ResultStatus(1, e.message, null)
            }
        }
        logger.logEventWithTime(
            activity,
            "ThreeDS SDK",
            "Card scheme or ThreeDS version cannot be null",
            (System.currentTimeMillis() - startTime)
        )
        return ResultStatus(1, "Card scheme or ThreeDS version cannot be null", null)

    }

    /**
     * Builds a new configuration on every call. config must be non-null, because it is
     * dereferenced with !!.
     */
    fun buildSdkConfig(config: ThreeDS2Config?): f {
        /**Creating the Wibmo SDK configuration that contains the SDK configuration, the schemes'
         * Rsa public keys, the merchant salt and the configurable parameters.
         */
        val sdkConfig = f()

        //Setting the Sdk config.
        sdkConfig.y("WIBMO_SDK_LICENSE_PLACEHOLDER")
        //Setting the Rsa public Key
        sdkConfig.a("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkgASyOWgJ3/AsqZ/7ChExPlN3t2K7mM1JKjaRDB9LDzKQgFtVd98YpJZuUdEt2RThM85Zi9trUco12gev1iVGuumo0c9g4mPPu8eQnDCTVZcKkujhk5Zr1xjsT1yFc+ocQrAG+5iku3J6RqZI1Q/znuLvGZnlK3D1inXh/nuQX3lqdiHpYfPaVOLaSfOD5T05S42d0y2tjrrRS7DARMXK+IqVpxHG6ZM7wDwUQAQVWW5FkwPYlTPb+TFyCRs1w7EFSRDoMZv5MkF3jtybTcrWDmkOrEIvs/YBd9qZT94bK1ENoydxwp2Zjsqx5fLUFsYQCDGf1h6IKbxBrn4teHsgQIDAQAB.RSA", "A000000003")
        // Each key is registered under a scheme id. The second argument must match the id passed
        // when a session is opened.
        sdkConfig.a("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApotEmif0j2SO+1jkga0shPNCO1QnRhuWIZ+qlAPlGyR+cjT446cnQk/8fPtty2i5Hr2jsVXj8dYOc/M16Npe53xcMywiRKzdVkinrFq2kvrs8I6a8EMOVPbJZezMmHDzd4X0sRYQ9yEMA9/DsMrjY+lmKCOvhKuvvhpP20DS3v23I0oeJtR+bsYMBnx9okVXBOnNziF/yOoT9V21eG6W14zje/p2wS+q43OK5+by00gz38GiacP5dsfxzepmfXlhuVDy193Cv0UR/TLRW/E1P/AYNZTmBgjmO5zNO8Xx6RWyJKt56W1a01LB/nf36BVyGWnfHiPreCPeee17rB/9UwIDAQAB.RSA", "m0001")

        // Collect configurable param
        sdkConfig.E(GlobalConfig.merchantSalt)
        sdkConfig.u(config!!.autoRead)
        sdkConfig.v(config.autoSubmit)
        // defaultProgressLoaderColor must be set, because the !! throws otherwise.
        sdkConfig.w(config.enableCustomizedOtpUIFlow, config.defaultProgressLoaderColor!!)
        //enabling Transaction timeout timer
        val errorCodes: MutableSet<String>? = config.enableTxnTimeoutTimer
        // A null set and an empty set are treated alike, so the timeout codes are passed on only
        // when at least one code exists.
        var emptyTimeout = if (errorCodes != null && errorCodes.isNotEmpty()) false else true
        if (!emptyTimeout)sdkConfig.C(config.enableTxnTimeoutTimer?.toTypedArray())

        // All of the loader and merchant settings below apply only when the default loader is
        // enabled.
        if (config.showDefaultLoader) {
            // Amount and merchant name are validated before they are written into the
            // configuration.
            ParamUtils.validateTransactionInput(config.amount,config.merchantNameValue)
            sdkConfig.x(config.showDefaultLoader)
            sdkConfig.B(config.merchantName)
            sdkConfig.z(config.merchantNameValue)
            // By default, only the integer part is kept. For example, "100" gives "100", and
            // "100." gives "100" because its fractional part is empty.
            var value = config.amount?.split(".")?.get(0)

            when {
                // A non-empty fractional part is reformatted to two decimals. For example, "100.5"
                // becomes "100.50", and "99.999" rounds to "100.00".
                config.amount?.split(".")?.size!! > 1 -> if(config.amount?.split(".")?.get(1) != ""){
                    value = String.format(Locale.ROOT, "%.2f", config.amount?.toDouble())
                }
            }
            // The currency value is prefixed directly, with no separator, to the formatted amount.
            sdkConfig.D(config.currency.value + value)
            config.loaderUiConfig
            sdkConfig.A("Successfully sent OTP to your registered mobile number")
            config.loaderUiConfig
            config.loaderUiConfig
            config.loaderUiConfig
            config.loaderUiConfig
        }
        return sdkConfig
    }
}
