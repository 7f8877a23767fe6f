// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.event;

/** Completion event (also used for a cancel). */
public class c {
    private final String value;
    private final String transStatus;

    public c(String value, String transStatus) {
        this.value = value;
        this.transStatus = transStatus;
    }

    /** The sdkTransID, or for a cancel the cancel text. */
    public String a() { return value; }

    /** The transStatus. */
    public String b() { return transStatus; }
}
