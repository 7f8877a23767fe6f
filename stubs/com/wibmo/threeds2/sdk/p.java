// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk;

/** A 3DS transaction. */
public interface p {
    q b();

    void a(android.app.Activity activity, com.wibmo.threeds2.sdk.cfg.e challengeParameters, c receiver, int timeoutMinutes);

    void close();
}
