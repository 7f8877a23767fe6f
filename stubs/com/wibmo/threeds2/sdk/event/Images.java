// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.event;

/** Challenge screen image URLs. */
public class Images {
    public String medium;
    public String high;
    public String extraHigh;
}
