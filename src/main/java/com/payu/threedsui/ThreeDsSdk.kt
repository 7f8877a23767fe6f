package com.payu.threedsui

import android.app.Activity
import android.content.Intent
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.config.GlobalConfig
import com.payu.threeDS2.config.ThreeDS2Config

/** Entry of the 3DS UI: keeps the payment's session, the merchant's callback and the UI settings. */
object ThreeDsSdk {
    /**
     * One session at a time: startPayment replaces any earlier one.
     */
    private var session: ThreeDsFlowSession? = null
    var callback: ThreeDsPaymentCallback? = null
    var config = ThreeDsUiConfig()

    /**
     * Requires startPayment to have run in this process; otherwise this throws.
     */
    fun getSession(): ThreeDsFlowSession = session!!

    fun getListener(): ThreeDsPaymentCallback = callback!!

    /**
     * Starts a 3DS2 card payment: the flow screen opens and runs BIN info, the 3DS SDK, the payment,
     * the challenge and authorization, then reports to the callback.
     */
    fun startPayment(
        activity: Activity,
        threeDS2Config: ThreeDS2Config,
        callback: ThreeDsPaymentCallback,
        uiConfig: ThreeDsUiConfig = ThreeDsUiConfig(),
        paymentParams: PaymentParams.() -> Unit
    ) {
        // The caller's block fills the payment params before anything reads them.
        session = ThreeDsFlowSession(threeDS2Config).apply { getPaymentParams().paymentParams() }
        this.callback = callback
        config = uiConfig
        // Read once here: later changes to key or txnId in the params don't reach GlobalConfig.
        GlobalConfig.merchantKey = getSession().getPaymentParams().key
        GlobalConfig.txnId = getSession().getPaymentParams().txnId
        // Started last, so the screen finds session, callback and config already set.
        activity.startActivity(Intent(activity, ThreeDsActivity::class.java))
    }
}
