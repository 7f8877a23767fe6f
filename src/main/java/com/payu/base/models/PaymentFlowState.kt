/*
 * Holds the payment step an option is at, and is serializable so it travels inside a PaymentModel.
 */
package com.payu.base.models

import java.io.Serializable

class PaymentFlowState : Serializable {
    var paymentState: PaymentState? = null
}
