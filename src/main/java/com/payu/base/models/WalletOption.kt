/*
 * A wallet's payment option; it adds nothing to PaymentOption.
 */
package com.payu.base.models

class WalletOption : PaymentOption()
