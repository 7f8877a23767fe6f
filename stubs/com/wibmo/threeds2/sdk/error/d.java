// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.error;

/** SDK runtime error. */
public class d extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public d(String message) {
        super(message);
    }
}
