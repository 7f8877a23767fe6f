// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk;

import java.util.List;

/** The 3DS service. */
public interface o {
    void c(android.content.Context context, com.wibmo.threeds2.sdk.cfg.f config, String locale, Object uiCustomization);

    List<com.wibmo.threeds2.sdk.cfg.o> a();

    p b(String directoryServerId, String messageVersion);
}
