// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.impl;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;
import com.wibmo.threeds2.sdk.cfg.f;
import com.wibmo.threeds2.sdk.cfg.k;
import com.wibmo.threeds2.sdk.p;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The 3DS service. State is per instance. */
public class a implements com.wibmo.threeds2.sdk.o {
    public static final String SDK_REFERENCE_NUMBER = "3DS_LOA_SDK_STANDIN_000001";
    private static final String KEY_SUFFIX = ".RSA";

    /** Licence-server stand-in: no licence string is accepted unless a test sets this. */
    private static volatile boolean licensedForTest = false;

    private final String sdkAppID = UUID.randomUUID().toString();
    private boolean initialised;
    private f config;
    private String locale;
    private Map<String, PublicKey> dsKeys = Collections.emptyMap();

    public a() {
    }

    /** Test hook: makes the licence check pass (true) or refuse every licence (false, default). */
    public static void markLicensedForTest(boolean licensed) {
        licensedForTest = licensed;
    }

    private static boolean isLicenceAccepted(String licence) {
        // This stub never reads the licence argument, so acceptance depends only on the test flag
        // and every licence is refused until a test sets it, whereas the SDK it imitates checks
        // the licence string it is given.
        return licensedForTest;
    }

    @Override
    public synchronized void c(Context context, f config, String locale, Object uiCustomization) {
        if (context == null) throw new com.wibmo.threeds2.sdk.error.a("Invalid input: context is null");
        if (config == null) throw new com.wibmo.threeds2.sdk.error.a("Invalid input: config is null");
        if (locale == null) throw new com.wibmo.threeds2.sdk.error.a("Invalid input: locale is null");
        if (config.getDsKeys().isEmpty()) {
            throw new com.wibmo.threeds2.sdk.error.a("Invalid input: config has no directory server key");
        }
        if (initialised) throw new com.wibmo.threeds2.sdk.error.b("SDK already initialised");
        if (!isLicenceAccepted(config.getLicence())) throw new com.wibmo.threeds2.sdk.error.d("Invalid SDK licence");

        Map<String, PublicKey> keys = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : config.getDsKeys().entrySet()) {
            keys.put(entry.getKey(), parseRsaKey(entry.getKey(), entry.getValue()));
        }
        this.config = config;
        this.locale = locale;
        this.dsKeys = keys;
        this.initialised = true;
    }

    private static PublicKey parseRsaKey(String dsId, String key) {
        if (dsId == null || key == null || !key.endsWith(KEY_SUFFIX)) {
            throw new com.wibmo.threeds2.sdk.error.a("Invalid directory server key for " + dsId);
        }
        try {
            byte[] der = Base64.decode(key.substring(0, key.length() - KEY_SUFFIX.length()), Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            throw new com.wibmo.threeds2.sdk.error.a("Invalid directory server key for " + dsId);
        }
    }

    @Override
    public synchronized List<com.wibmo.threeds2.sdk.cfg.o> a() {
        if (!initialised) throw new com.wibmo.threeds2.sdk.error.d("SDK not initialised");
        List<com.wibmo.threeds2.sdk.cfg.o> warnings = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 23) {
            warnings.add(new com.wibmo.threeds2.sdk.cfg.o("SW01", "The OS is not supported", k.HIGH));
        }
        if (looksLikeEmulator()) {
            warnings.add(new com.wibmo.threeds2.sdk.cfg.o("SM03", "An emulator is being used to run the App", k.HIGH));
        }
        if (Debug.isDebuggerConnected()) {
            warnings.add(new com.wibmo.threeds2.sdk.cfg.o("SM04", "A debugger is attached to the App", k.MEDIUM));
        }
        return warnings;
    }

    private static boolean looksLikeEmulator() {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        return fingerprint.startsWith("generic")
                || fingerprint.contains("robolectric")
                || model.contains("Emulator")
                || model.contains("Android SDK");
    }

    @Override
    public synchronized p b(String directoryServerId, String messageVersion) {
        if (!initialised) throw new com.wibmo.threeds2.sdk.error.d("SDK not initialised");
        PublicKey dsKey = directoryServerId == null ? null : dsKeys.get(directoryServerId);
        if (dsKey == null) throw new com.wibmo.threeds2.sdk.error.a("Invalid directory server id");
        if (messageVersion == null || !messageVersion.startsWith("2.")) {
            throw new com.wibmo.threeds2.sdk.error.a("Invalid message version");
        }
        return new Transaction(sdkAppID, SDK_REFERENCE_NUMBER, directoryServerId, dsKey, messageVersion, locale);
    }
}
