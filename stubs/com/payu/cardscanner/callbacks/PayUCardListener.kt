/* Stand-in for the card scanner library's callback (see com.payu.cardscanner.PayU). */
package com.payu.cardscanner.callbacks

interface PayUCardListener {
    fun onCardScanned(cardNumber: String, expiryMonth: Int, expiryYear: Int) {}

    fun onScanFailed(reason: String) {}
}
