/*
 * Gathers the 3DS SDK's values through setters and writes them as one JSON object, which
 * PaymentPostParams posts as sdk_info. The ephemeral key and the render options are nested through
 * their own toJson.
 */
package com.payu.paymentparamhelper.threeDS2Params;

import org.json.JSONException;
import org.json.JSONObject;

/** The 3DS SDK's device details as the gateway's sdk_info. */
public class SdkInfo {
    /**
     * Some JSON names differ from the field names in case: sdkAppId is written as sdkAppID, and
     * sdkTransId as sdkTransID.
     */
    private String sdkAppId;
    private String sdkEncData;
    private String sdkReferenceNumber;
    private String sdkTransId;
    private String sdkMaxTimeout;
    private SdkEphemPubKey sdkEphemPubKey;
    private DeviceRenderOptions deviceRenderOptions;

    public void setSdkAppId(String sdkAppId) {
        this.sdkAppId = sdkAppId;
    }

    public void setSdkEncData(String sdkEncData) {
        this.sdkEncData = sdkEncData;
    }

    public void setSdkReferenceNumber(String sdkReferenceNumber) {
        this.sdkReferenceNumber = sdkReferenceNumber;
    }

    public void setSdkTransId(String sdkTransId) {
        this.sdkTransId = sdkTransId;
    }

    public void setSdkMaxTimeout(String sdkMaxTimeout) {
        this.sdkMaxTimeout = sdkMaxTimeout;
    }

    public void setSdkEphemPubKey(SdkEphemPubKey sdkEphemPubKey) {
        this.sdkEphemPubKey = sdkEphemPubKey;
    }

    public void setDeviceRenderOptions(DeviceRenderOptions deviceRenderOptions) {
        this.deviceRenderOptions = deviceRenderOptions;
    }

    /**
     * Null fields and null nested objects are left out of the result, since org.json drops null
     * values.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("sdkAppID", sdkAppId)
                    .put("sdkEncData", sdkEncData)
                    .put("sdkReferenceNumber", sdkReferenceNumber)
                    .put("sdkTransID", sdkTransId)
                    .put("sdkMaxTimeout", sdkMaxTimeout)
                    .put("sdkEphemPubKey", sdkEphemPubKey == null ? null : sdkEphemPubKey.toJson())
                    .put("deviceRenderOptions", deviceRenderOptions == null ? null : deviceRenderOptions.toJson());
        } catch (JSONException e) {
            // JSONException is wrapped as unchecked, so callers such as the post builder need no
            // handler.
            throw new IllegalStateException(e);
        }
    }
}
