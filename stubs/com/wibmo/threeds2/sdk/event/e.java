// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.event;

/** Runtime error event. */
public class e {
    private final String message;

    public e(String message) { this.message = message; }

    public String a() { return message; }
}
