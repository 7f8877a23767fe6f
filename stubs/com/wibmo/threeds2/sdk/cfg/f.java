// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.cfg;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Config parameters. */
public class f {
    private String licence;
    private final Map<String, String> dsKeys = new LinkedHashMap<>();
    private String salt;
    private boolean autoRead;
    private boolean autoSubmit;
    private boolean customOtpUi;
    private String loaderColour;
    private String[] timeoutErrorCodes;
    private boolean showLoader;
    private String merchantName;
    private String merchantNameValue;
    private String amountText;
    private String otpSentText;

    public void y(String licence) { this.licence = licence; }

    /** Registers the RSA key ("base64 SubjectPublicKeyInfo" + ".RSA") of a directory server. */
    public void a(String rsaKey, String dsId) { dsKeys.put(dsId, rsaKey); }

    public void E(String salt) { this.salt = salt; }

    public void u(boolean autoRead) { this.autoRead = autoRead; }

    public void v(boolean autoSubmit) { this.autoSubmit = autoSubmit; }

    public void w(boolean customOtpUi, String loaderColour) {
        this.customOtpUi = customOtpUi;
        this.loaderColour = loaderColour;
    }

    public void C(String[] timeoutErrorCodes) {
        this.timeoutErrorCodes = timeoutErrorCodes == null ? null : timeoutErrorCodes.clone();
    }

    public void x(boolean showLoader) { this.showLoader = showLoader; }

    public void B(String merchantName) { this.merchantName = merchantName; }

    public void z(String merchantNameValue) { this.merchantNameValue = merchantNameValue; }

    public void D(String amountText) { this.amountText = amountText; }

    public void A(String otpSentText) { this.otpSentText = otpSentText; }

    public String getLicence() { return licence; }

    /** DS id to key string, in registration order. */
    public Map<String, String> getDsKeys() { return Collections.unmodifiableMap(dsKeys); }
}
