// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

/** Authentication request parameters of a transaction (input of {@link n#b}). */
public final class q {
    public final String sdkTransID;
    public final String sdkAppID;
    public final String sdkReferenceNumber;
    public final ECPublicKey ephemeralPublicKey;
    public final PublicKey dsPublicKey;
    public final String dsId;
    public final String messageVersion;
    /** Device data collected when the transaction was created, as JSON text. */
    public final String deviceDataJson;

    public q(String sdkTransID, String sdkAppID, String sdkReferenceNumber, ECPublicKey ephemeralPublicKey,
             PublicKey dsPublicKey, String dsId, String messageVersion, String deviceDataJson) {
        this.sdkTransID = sdkTransID;
        this.sdkAppID = sdkAppID;
        this.sdkReferenceNumber = sdkReferenceNumber;
        this.ephemeralPublicKey = ephemeralPublicKey;
        this.dsPublicKey = dsPublicKey;
        this.dsId = dsId;
        this.messageVersion = messageVersion;
        this.deviceDataJson = deviceDataJson;
    }
}
