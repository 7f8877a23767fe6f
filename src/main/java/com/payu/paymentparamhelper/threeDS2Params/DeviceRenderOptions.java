/*
 * Holds the 3DS SDK's render options, set through setters and serialised by toJson into SdkInfo's
 * deviceRenderOptions.
 */
package com.payu.paymentparamhelper.threeDS2Params;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** The challenge interfaces and UI types the SDK can show. */
public class DeviceRenderOptions {
    private String sdkInterface;
    private List<String> sdkUiType;

    public void setSdkInterface(String sdkInterface) {
        this.sdkInterface = sdkInterface;
    }

    public void setSdkUiType(List<String> sdkUiType) {
        this.sdkUiType = sdkUiType;
    }

    /**
     * A null sdkUiType is put as null, which org.json drops, so the key is absent rather than
     * empty.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("sdkInterface", sdkInterface)
                .put("sdkUiType", sdkUiType == null ? null : new JSONArray(sdkUiType));
    }
}
