// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.error;

/** SDK already initialised. */
public class b extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public b(String message) {
        super(message);
    }
}
