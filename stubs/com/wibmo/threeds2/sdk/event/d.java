// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.event;

/** Protocol error event. */
public class d {
    private final ErrorMessage errorMessage;

    public d(ErrorMessage errorMessage) { this.errorMessage = errorMessage; }

    public ErrorMessage a() { return errorMessage; }
}
