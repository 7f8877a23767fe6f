/*
 * Connects the 3DS session held by ThreeDsSdk to the UI. initialiseSdk readies the session and
 * publishes the device details. Each startFlow call then records a FlowStep in flowType and passes
 * this object to makeApiCall as the PaymentListener. The session reports back through onSuccess,
 * onError or generateHash, and onSuccess branches on flowType: it publishes a LiveData value for
 * the screen, chains the next step, or reports the result to the SDK listener. Failures either
 * raise retryRequested, when fallback is enabled, or report to the listener and end the session.
 */
package com.payu.threedsui.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.threedsbase.data.DeviceRequest
import com.payu.threedsbase.data.PArqResponse
import com.payu.threedsbase.data.apiResponse.ChallengeResponse
import com.payu.threedsbase.data.apiResponse.VersionResponse
import com.payu.threedsbase.enums.ChallengeType
import com.payu.threedsbase.enums.FlowStep
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import com.payu.threedsbase.interfaces.listeners.ResultCallback
import com.payu.threedsui.ThreeDsSdk
import org.json.JSONObject
import java.util.HashMap

/**
 * Sets the value synchronously through LiveData.setValue, so callers must be on the main thread,
 * and observers see each update before the next line runs.
 */
private fun <T> MutableLiveData<T>.update(value: T) {
    this.value = value
}

/**
 * Drives one 3DS session step by step: each call to startFlow records the step, and onSuccess or
 * onError reads flowType to decide what comes next. Every path that ends the flow notifies the
 * listener and then calls markFlowCompleted.
 */
class ThreeDsViewModel(application: Application) : AndroidViewModel(application),
    PaymentListener {

    /**
     * These are observed by the UI: response objects are published for the next screen, and the
     * Boolean flags ask it to show loading, progress, a retry, or the full-screen or dialog
     * result.
     */
    val pArqResponse = MutableLiveData<PArqResponse>()
    val versionResponse = MutableLiveData<VersionResponse>()
    val loading = MutableLiveData<Boolean>()
    val showProgress = MutableLiveData<Boolean>()
    val retryRequested = MutableLiveData<Boolean>()
    val challengeResponse = MutableLiveData<ChallengeResponse>()
    val fullScreenRequested = MutableLiveData<Boolean>()
    val statusMessage = MutableLiveData<String>()
    val dialogRequested = MutableLiveData<Boolean>()
    /**
     * Holds the step whose API call is in flight, and onSuccess and onError read it to interpret
     * each response. It is null until the first startFlow call, and while it is null onSuccess
     * ignores responses.
     */
    var flowType: FlowStep? = null

    /**
     * The context must be an Activity, or the cast throws. A status code of 0 from initialise and
     * then from getDeviceDetails counts as success, and only then is the device result published
     * as a PArqResponse. If either call fails, the code retries when fallback is enabled;
     * otherwise it stops loading, logs, passes the code and message to the listener and ends the
     * session.
     */
    fun initialiseSdk(context: Context, deviceRequest: DeviceRequest) {
        val initResponse = ThreeDsSdk.getSession().initialise(context as Activity)
        if (initResponse.getStatusCode() == 0) {
            val deviceStatus = ThreeDsSdk.getSession().getDeviceDetails(deviceRequest)
            if (deviceStatus.getStatusCode() == 0)
                pArqResponse.update(deviceStatus.getResult() as PArqResponse)
            else {
                if (ThreeDsSdk.getSession().isFallbackEnabled())
                    retryRequested.update(true)
                else {
                    loading.update(false)
                    ThreeDsSdk.getSession()
                        .logEvent("Device Details", "Flow Completed marked because fallback was not passed by merchant")
                    ThreeDsSdk.getListener().onError(deviceStatus.getStatusCode(), deviceStatus.getMessage())
                    ThreeDsSdk.getSession().markFlowCompleted()
                }
            }
        } else {
            if (ThreeDsSdk.getSession().isFallbackEnabled())
                retryRequested.update(true)
            else {
                loading.update(false)
                ThreeDsSdk.getSession()
                    .logEvent("SDK Initialisation", "Flow Completed marked because fallback was not passed by merchant")
                ThreeDsSdk.getListener().onError(initResponse.getStatusCode(), initResponse.getMessage())
                ThreeDsSdk.getSession().markFlowCompleted()
            }
        }
    }

    /**
     * flowType is set before makeApiCall because the session calls back into this object and the
     * callbacks read it. Chained steps re-enter here and overwrite it, such as AuthorizePayment
     * after a frictionless InitiatePayment.
     */
    fun startFlow(flowType: FlowStep) {
        this.flowType = flowType
        loading.update(true)
        ThreeDsSdk.getSession().makeApiCall(this)
    }

    override fun onSuccess(response: Any?) {
        when (flowType) {
            FlowStep.BinInfo -> {
                response as VersionResponse
                // only 3DS 2.x versions are handled by this flow
                if(response.getThreeDSVersion()!=null && response.getThreeDSVersion().startsWith("2.")) {
                    // For example, "2.1.0" passes, is copied into the payment params and is
                    // published. "1.0.2" or a null version goes to the fallback retry or to error
                    // 106.
                    ThreeDsSdk.getSession()?.getPaymentParams()?.setThreeDSVersion(response.getThreeDSVersion())
                    versionResponse.update(response)
                }
                else {
                    if (ThreeDsSdk.getSession().isFallbackEnabled()) {
                        loading.update(false)
                        retryRequested.update(true)
                    } else {
                        loading.update(false)
                        ThreeDsSdk.getListener().onError(
                            106,
                            "Card is not supported on 3DS2.0 flow"
                        )
                        ThreeDsSdk.getSession().markFlowCompleted()
                    }
                }
            }
            FlowStep.InitiatePayment -> {
                response as ChallengeResponse
                // A frictionless result skips the challenge and chains straight into
                // AuthorizePayment, with loading left on. A challenge result goes to the UI
                // through challengeResponse, and any other type fails with code 1.
                if(response.getChallengeType().equals(ChallengeType.Frictionless.value))
                    startFlow(FlowStep.AuthorizePayment)
                else if(response.getChallengeType().equals(ChallengeType.Challenge.value))
                    challengeResponse.update(response)
                else {
                    loading.update(false)
                    ThreeDsSdk.getListener().onError(
                        1,
                        "Transaction failed"
                    )
                    ThreeDsSdk.getSession().markFlowCompleted()
                }
            }
            FlowStep.ChallengeFlow -> {
                loading.update(false)
                // "Y" marks a successful challenge
                if(response as String == "Y")
                    // The session's screen mode picks the success presentation: full screen when
                    // isFullScreenMode is true, otherwise a dialog.
                    if (ThreeDsSdk.getSession().isFullScreenMode())
                        fullScreenRequested.update(true)
                    else
                    dialogRequested.update(true)
                else {
                    loading.update(false)
                    ThreeDsSdk.getListener().onError(
                        1,
                        "Transaction failed"
                    )
                    ThreeDsSdk.getSession().markFlowCompleted()
                }
            }
            FlowStep.AuthorizePayment -> {
                loading.update(false)
                // The response's string form is parsed as JSON, and statusCode "E000" under
                // metaData means success; anything else is a failure. A missing key or unparsable
                // text throws JSONException out of onSuccess.
                if(JSONObject(response.toString()).getJSONObject("metaData").getString("statusCode") == "E000")
                    ThreeDsSdk.getListener()?.onPaymentSuccess(response)
                else
                    ThreeDsSdk.getListener()?.onPaymentFailure(response)
                ThreeDsSdk.getSession().markFlowCompleted()
            }
            FlowStep.AuthenticatePayment -> {
                loading.update(false)
                val authenticateResponse = JSONObject(response.toString())
                // Here the top-level status field decides, and only "FAILURE" reports a failure,
                // passing its errorMessage string instead of the whole response.
                if(authenticateResponse.getString("status") == "FAILURE")
                    ThreeDsSdk.getListener()?.onPaymentFailure(authenticateResponse.getString(
                        "errorMessage"))
                else
                    ThreeDsSdk.getListener()?.onPaymentSuccess(response)
                ThreeDsSdk.getSession().markFlowCompleted()
            }
            else -> {

            }
        }
    }

    /**
     * Hash generation goes to the merchant listener's optInPayment, which gets the same callback
     * so it can return the result to the session.
     */
    override fun generateHash(params: HashMap<String, String>, resultCallback: ResultCallback) {
        ThreeDsSdk.getListener().optInPayment(params, resultCallback)
    }

    override fun onError(errorCode: Int, errorMessage: String?) {

        // The fallback retry applies only to a failed BinInfo step; errors in any other step end
        // the session.
        if (ThreeDsSdk.getSession().isFallbackEnabled() && flowType == FlowStep.BinInfo) {
            retryRequested.update(true)
        } else {
            loading.update(false)

            // error code 5 is reported as a cancelled payment
            if (errorCode == 5){
                // For this code, onPaymentCancel(true) replaces onError, so the listener never
                // receives error 5 through onError.
                ThreeDsSdk.getListener()?.onPaymentCancel(true)
            } else {
                ThreeDsSdk.getListener()?.onError(errorCode, errorMessage)
            }
            ThreeDsSdk.getSession()?.markFlowCompleted()
        }
    }
}
