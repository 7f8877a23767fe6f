/*
 * One abstract 3DS2 session: subclasses implement every step, and all of them share the single
 * PaymentParams object made with the session, which callers fill through the getter before the
 * steps run. In the shown flow the order is attachActivity, fetchBinInfo, device details,
 * populateSdkInfo, initiatePayment, startChallenge, authorizePayment, then clearSession.
 */
package com.payu.threedsbase.data

import android.app.Activity
import com.payu.paymentparamhelper.HashType
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threedsbase.config.BaseConfig
import com.payu.threedsbase.data.apiRequest.BinInfoRequest
import com.payu.threedsbase.interfaces.listeners.ChallengeListener
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import com.payu.threedsbase.interfaces.listeners.PostDataListener

/**
 * One 3DS2 payment: the steps a caller runs, over one set of payment params that every step reads
 * and fills in.
 */
abstract class ThreeDsSession(config: BaseConfig) {
    /**
     * Made once and never replaced, so every getPaymentParams call returns the same object and
     * what one step writes stays there for the next.
     */
    private val paymentParams = PaymentParams()

    fun getPaymentParams(): PaymentParams = paymentParams

    abstract fun fetchBinInfo(request: BinInfoRequest, paymentListener: PaymentListener)
    /**
     * initialise and generateDeviceDetails report at once through a ResultStatus; the other steps
     * report through their listeners.
     */
    abstract fun initialise(activity: Activity): ResultStatus
    abstract fun generateDeviceDetails(request: DeviceRequest): ResultStatus
    abstract fun populateSdkInfo(deviceData: DeviceData)
    abstract fun initiatePayment(paymentListener: PaymentListener)
    abstract fun startChallenge(activity: Activity, challengeParams: ChallengeParams, challengeListener: ChallengeListener)
    abstract fun authorizePayment(paymentListener: PaymentListener)
    abstract fun authenticatePayment(paymentListener: PaymentListener)
    /**
     * The flow screen passes its view model as paymentListener and takes the post data for the
     * 3DS1 page through callback.
     */
    abstract fun generatePostData(hashType: HashType, paymentListener: PaymentListener, callback: PostDataListener)
    abstract fun downloadInitializeFile(url: String)
    abstract fun clearSession()
    abstract fun isDebugEnabled(): Boolean
    abstract fun isFallbackTo3DS1Enabled(): Boolean
    abstract fun logEvent(eventKey: String, eventValue: String)
    abstract fun attachActivity(activity: Activity)
}
