/*
 * Checks payment params before an authorize-payment request and builds its post body. Each failure
 * is logged to analytics with the network manager's activity, and its code and message are written
 * to one ValidationResult. The amount check runs first, then key, then transaction id. A later
 * failure overwrites an earlier one, so the result holds only the last error found.
 */
package com.payu.threeDS2.network;

import com.payu.paymentparamhelper.PaymentParams;
import com.payu.paymentparamhelper.HashType;
import com.payu.threeDS2.utils.HashBuilder;
import com.payu.threeDS2.utils.PayUAnalyticsLogger;
import com.payu.threedsbase.data.ValidationResult;

public final class AuthorizePaymentValidator {
    public final ThreeDSNetworkManager manager;

    public AuthorizePaymentValidator(ThreeDSNetworkManager threeDSNetworkManager) {
        this.manager = threeDSNetworkManager;
    }

    public ValidationResult validatePayment(PaymentParams paymentParams) {
        ValidationResult res = new ValidationResult();

        try {
            // A null or empty amount skips parsing and passes. "5.00" parses. "abc" throws
            // NumberFormatException, which lands in the catch block as error 103.
            if (!(paymentParams.getAmount() == null || paymentParams.getAmount().length() == 0)) {
                Double.parseDouble(paymentParams.getAmount());
            }
        } catch (NumberFormatException | NullPointerException unused) {
            PayUAnalyticsLogger.INSTANCE.logEvent(
                    this.manager.activity,
                    "Authorize Payment API",
                    "Authorize Payment Validation Amount should be a Double value example 5.00"
            );
            res.setErrorCode(103);
            res.setErrorMessage("Amount should be a Double value example 5.00");
        }

        // Runs even after an amount failure and overwrites its code and message: a bad amount plus
        // an empty key reports 102. Key and transaction id are exclusive branches, so an empty
        // transaction id is reported only when the key is present.
        if (paymentParams.getKey() == null || paymentParams.getKey().length() == 0) {

            PayUAnalyticsLogger.INSTANCE.logEvent(
                    this.manager.activity,
                    "Authorize Payment API",
                    "Authorize Payment Validation Merchant key cannot be null or empty"
            );
            res.setErrorCode(102);
            res.setErrorMessage("Merchant key cannot be null or empty");

        } else if (paymentParams.getTxnId() == null || paymentParams.getTxnId().length() == 0) {
            PayUAnalyticsLogger.INSTANCE.logEvent(
                    this.manager.activity,
                    "Authorize Payment API",
                    "Authorize Payment Validation Transaction id cannot be null or empty"
            );
            res.setErrorCode(104);
            res.setErrorMessage("Transaction id cannot be null or empty");
        }

        return res;
    }

    public String buildPostData(String hash, PaymentParams paymentParams) {
        // Passes the authorize-payment hash name with the given hash to HashBuilder, which forms
        // the post string.
        return HashBuilder.INSTANCE.buildPostData(HashType.AuthorizePaymentHash.getHashName(), hash, paymentParams);
    }
}
