// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.cfg;

/** A security warning. */
public class o {
    private final String id;
    private final String message;
    private final k severity;

    public o(String id, String message, k severity) {
        this.id = id;
        this.message = message;
        this.severity = severity;
    }

    public String a() { return id; }

    public String b() { return message; }

    public k c() { return severity; }
}
