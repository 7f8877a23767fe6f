// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.error;

/** Invalid input. */
public class a extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public a(String message) {
        super(message);
    }
}
