// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.event;

/** Protocol error message. */
public class ErrorMessage {
    private final String description;

    public ErrorMessage(String description) { this.description = description; }

    /** The description. */
    public String b() { return description; }
}
