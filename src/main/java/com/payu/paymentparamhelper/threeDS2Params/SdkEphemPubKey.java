/*
 * Holds the key's JWK members, set one by one and written by toJson into SdkInfo's sdkEphemPubKey.
 */
package com.payu.paymentparamhelper.threeDS2Params;

import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's ephemeral public key as a JWK. */
public class SdkEphemPubKey {
    private String kty;
    private String crv;
    private String x;
    private String y;

    public void setKty(String kty) {
        this.kty = kty;
    }

    public void setCrv(String crv) {
        this.crv = crv;
    }

    public void setX(String x) {
        this.x = x;
    }

    public void setY(String y) {
        this.y = y;
    }

    /**
     * Each null member is left out of the JSON, since org.json drops keys put with null.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("kty", kty).put("crv", crv).put("x", x).put("y", y);
    }
}
