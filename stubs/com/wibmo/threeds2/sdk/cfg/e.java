// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.cfg;

/** Challenge parameters. */
public class e {
    private String threeDSServerTransId;
    private String acsTransId;
    private String acsRefNumber;
    private String acsSignedContent;

    public void h(String threeDSServerTransId) { this.threeDSServerTransId = threeDSServerTransId; }

    public void i(String acsTransId) { this.acsTransId = acsTransId; }

    public void j(String acsRefNumber) { this.acsRefNumber = acsRefNumber; }

    public void g(String acsSignedContent) { this.acsSignedContent = acsSignedContent; }

    public String getThreeDSServerTransId() { return threeDSServerTransId; }

    public String getAcsTransId() { return acsTransId; }

    public String getAcsRefNumber() { return acsRefNumber; }

    public String getAcsSignedContent() { return acsSignedContent; }
}
