/*
 * Turns a PaymentParams and a payment mode into a URL-encoded form body wrapped in a PostData. If
 * a field is missing, it returns instead an ERROR PostData with code 5001 that names the first
 * missing field. Mandatory fields are checked and appended first, then each optional field that is
 * non-null, in a fixed order.
 */
package com.payu.paymentparamhelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Builds the form body of a payment from the payment params and mode (pg), checking the mandatory fields. */
public class PaymentPostParams {
    public static final int MANDATORY_PARAM_MISSING = 5001;

    private final PaymentParams params;
    private final String paymentMode;

    public PaymentPostParams(PaymentParams params, String paymentMode) {
        this.params = params;
        this.paymentMode = paymentMode;
    }

    public PostData getPaymentPostParams() {
        String[][] mandatory = {
                {"key", params.getKey()}, {"txnid", params.getTxnId()}, {"amount", params.getAmount()},
                {"productinfo", params.getProductInfo()}, {"firstname", params.getFirstName()},
                {"email", params.getEmail()}, {"surl", params.getSurl()}, {"furl", params.getFurl()},
                {"hash", params.getHash()}
        };
        // A new card needs its details; a saved card pays with its token.
        boolean newCard = ("CC".equals(paymentMode) || "DC".equals(paymentMode)) && params.getCardToken() == null;
        String[][] card = {
                {"ccnum", params.getCardNumber()}, {"ccvv", params.getCvv()},
                {"ccexpmon", params.getExpiryMonth()}, {"ccexpyr", params.getExpiryYear()}
        };
        StringBuilder body = new StringBuilder();
        // The groups are checked in order, mandatory before card. The first blank field found is
        // the one reported, and no partial body is returned.
        for (String[][] fields : newCard ? new String[][][]{mandatory, card} : new String[][][]{mandatory}) {
            for (String[] field : fields) {
                // A whitespace-only value counts as missing, the same as null.
                if (field[1] == null || field[1].trim().isEmpty()) {
                    return new PostData("ERROR", MANDATORY_PARAM_MISSING, "Mandatory param " + field[0] + " is missing");
                }
                append(body, field[0], field[1]);
            }
        }
        if (!newCard) {
            // A saved card, an EMI plan's card or a Sodexo card: the card details collected go with it.
            for (String[] field : card) {
                append(body, field[0], field[1]);
            }
        }
        append(body, "pg", paymentMode);
        append(body, "bankcode", params.getBankCode() != null ? params.getBankCode() : paymentMode);
        append(body, "ccname", params.getNameOnCard());
        append(body, "store_card_token", params.getCardToken());
        append(body, "vpa", params.getVpa());
        append(body, "phone", params.getPhone());
        append(body, "user_credentials", params.getUserCredentials());
        append(body, "store_card", params.isStoreCard() ? "1" : null);
        append(body, "offer_key", params.getOfferKey());
        append(body, "load_amount", params.getLoadAmount());
        append(body, "pan_number", params.getPanNumber());
        if (params.getSiParams() != null) {
            append(body, "si", "1");
            append(body, "si_details", params.getSiParams());
        }
        if (params.getSdkInfo() != null) {
            append(body, "sdk_info", params.getSdkInfo().toJson().toString());
        }
        append(body, "sdk_platform", params.getSdkPlatformData());
        append(body, "threeDSVersion", params.getThreeDSVersion());
        // Every appended field ends in &, and reaching this point means key was appended, so the
        // body is never empty and cutting the last character removes only the trailing &.
        return new PostData("SUCCESS", 0, body.substring(0, body.length() - 1));
    }

    private static void append(StringBuilder body, String name, String value) {
        // A null field is left out entirely rather than posted empty.
        if (value == null) {
            return;
        }
        try {
            // Values are encoded as UTF-8 form values, so a space becomes + and | becomes %7C.
            body.append(name).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
