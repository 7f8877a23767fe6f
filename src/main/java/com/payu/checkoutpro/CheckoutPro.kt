package com.payu.checkoutpro

import android.app.Activity
import android.content.Intent
import com.payu.base.models.BaseConfig
import com.payu.base.models.PayUPaymentParams
import com.payu.checkoutpro.utils.CheckoutState
import com.payu.ui.CheckoutActivity
import com.payu.ui.SdkUiInitializer

/** Entry of the checkout: the merchant's payment and callback go to a new API layer, and the checkout screen opens. */
object CheckoutPro {
    /**
     * The layer keeps the application context, so it does not hold on to the calling activity.
     */
    fun open(activity: Activity, params: PayUPaymentParams, listener: CheckoutProListener, config: BaseConfig = BaseConfig()) {
        val apiLayer = CheckoutProApiLayer(activity.applicationContext, listener).apply {
            payUPaymentParams = params
            this.config = config
        }
        // Both holders get the same layer, and both are set before the checkout activity is
        // started.
        SdkUiInitializer.apiLayer = apiLayer
        CheckoutState.apiLayer = apiLayer
        activity.startActivity(Intent(activity, CheckoutActivity::class.java))
    }
}
