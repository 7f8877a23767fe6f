// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.pojo;

/** EC public key as a JWK. */
public class EphemeralPublicKey {
    public String crv;
    public String kty;
    public String x;
    public String y;
}
