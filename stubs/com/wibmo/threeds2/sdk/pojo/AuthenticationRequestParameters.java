// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.pojo;

/** Device-data packet returned by n.b; public fields are read as properties. */
public class AuthenticationRequestParameters {
    public String sdkAppID;
    public String sdkEncData;
    public String sdkTransID;
    public String sdkReferenceNumber;
    public EphemeralPublicKey sdkEphemPubKey;
}
