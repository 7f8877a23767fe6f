/*
 * Fills the 3DS2 SDK fields of PaymentParams from device data. It builds an SdkInfo from the
 * device ids, encrypted data and ephemeral key parts, adds fixed timeout and render options, and
 * stores it on the params. It then appends a platform entry to the JSON array text in
 * sdkPlatformData, starting from the existing array when present.
 */
package com.payu.threeDS2.utils;

import com.payu.paymentparamhelper.PaymentParams;
import com.payu.paymentparamhelper.threeDS2Params.DeviceRenderOptions;
import com.payu.paymentparamhelper.threeDS2Params.SdkEphemPubKey;
import com.payu.paymentparamhelper.threeDS2Params.SdkInfo;

import com.payu.threedsbase.data.DeviceData;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkInfoPopulator {

    public final void populateSdkInfo(DeviceData data, PaymentParams params) {

        SdkInfo sdkInfo = new SdkInfo();
        sdkInfo.setSdkAppId(data.getSdkAppId() );
        sdkInfo.setSdkEncData(data.getSdkEncData() );
        sdkInfo.setSdkReferenceNumber(data.getSdkReferenceNumber() );
        sdkInfo.setSdkTransId(data.getSdkTransId() );
        // These are fixed string codes sent as given; none is derived from the device data.
        sdkInfo.setSdkMaxTimeout("05" );

        SdkEphemPubKey ephemPubKey = new SdkEphemPubKey();
        ephemPubKey.setKty(data.getKty() );
        ephemPubKey.setCrv(data.getCrv() );
        ephemPubKey.setX(data.getX() );
        ephemPubKey.setY(data.getY() );
       sdkInfo.setSdkEphemPubKey(ephemPubKey );

        DeviceRenderOptions renderOptions = new DeviceRenderOptions();
        renderOptions.setSdkInterface("03" );
        renderOptions.setSdkUiType(new ArrayList<>(Arrays.asList("05", "01", "02", "03", "04")) );
        sdkInfo.setDeviceRenderOptions(renderOptions );

        // Sets a new SdkInfo on every call, so one set on the params before the call is not kept.
        params.setSdkInfo(sdkInfo );

        final String existing = params.getSdkPlatformData();
        JSONArray platformArray = new JSONArray();

        try {
            // When sdkPlatformData is not a valid JSON array, the JSONException skips the append.
            // platformArray stays empty and "[]" is written back, replacing the old text.
            if (existing != null) {
                platformArray = new JSONArray(existing);
            }

            JSONObject platformEntry = new JSONObject();
            platformEntry.put("platform", "android" );
            platformEntry.put("name", "ThreeDS" );
            platformEntry.put("version", "1.0.26" );

            // Appended after any existing entries; calling populateSdkInfo twice on the same
            // params adds two entries.
            platformArray.put(platformEntry );

        } catch (JSONException ignored) {
        }

        params.setSdkPlatformData(platformArray.toString() );
    }
}
