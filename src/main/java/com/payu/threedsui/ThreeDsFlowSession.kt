package com.payu.threedsui

import com.payu.threeDS2.config.ThreeDS2Config
import com.payu.threeDS2.network.ThreeDSNetworkManager
import com.payu.threedsbase.data.ChallengeParams
import com.payu.threedsbase.data.DeviceRequest
import com.payu.threedsbase.data.apiRequest.BinInfoRequest
import com.payu.threedsbase.enums.FlowStep
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import com.payu.threedsui.viewmodel.ThreeDsViewModel

/** The 3DS session as the flow's view model uses it: each step runs on the network manager. */
class ThreeDsFlowSession(config: ThreeDS2Config) : ThreeDSNetworkManager(config) {

    fun getDeviceDetails(request: DeviceRequest) = generateDeviceDetails(request)

    fun isFallbackEnabled() = isFallbackTo3DS1Enabled()

    /**
     * False when supportedUiModes is null or lacks FULL_SCREEN; the result then shows in a dialog.
     */
    fun isFullScreenMode() = config.supportedUiModes?.contains(FULL_SCREEN) == true

    /** Runs the view model's current step. */
    fun makeApiCall(listener: PaymentListener) {
        // Only the flow's view model may be passed; any other listener fails this cast.
        val viewModel = listener as ThreeDsViewModel
        when (viewModel.flowType) {
            // The BIN is the card number's first six characters; a null card number sends a null
            // BIN.
            FlowStep.BinInfo -> fetchBinInfo(BinInfoRequest(getPaymentParams().cardNumber?.take(6)), listener)
            FlowStep.InitiatePayment -> initiatePayment(listener)
            // Needs InitiatePayment's response held and a screen attached; the challenge runs on
            // that screen.
            FlowStep.ChallengeFlow -> viewModel.challengeResponse.value!!.let {
                startChallenge(activity!!, ChallengeParams(it.threeDSServerTransId, it.acsTransId, it.acsRefNumber,
                    it.acsSignedContent), listener)
            }
            FlowStep.AuthorizePayment -> authorizePayment(listener)
            FlowStep.AuthenticatePayment -> authenticatePayment(listener)
            // Null after the 3DS1 page opens: no 3DS2 step runs.
            null -> Unit
        }
    }

    /** The flow has ended and the app has its result: the SDK session is cleared and the flow screen closes. */
    fun markFlowCompleted() {
        // The session is cleared first, then the screen closes; with no screen attached only the
        // clear happens.
        clearSession()
        activity?.finish()
    }

    companion object {
        /** The supported UI mode that shows the challenge result full screen rather than in a dialog. */
        const val FULL_SCREEN = "FULL_SCREEN"
    }
}
