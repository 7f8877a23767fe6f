/*
 * A mutable gateway response whose public fields are set directly; the flow reads cardType and
 * messageVersion from it.
 */
package com.payu.threedsbase.data.apiResponse;

/** A card BIN's details from the gateway, with the 3DS message version its issuer supports. */
public class VersionResponse {
    /**
     * The flow screen upper-cases this and takes the first CardScheme whose name starts with it.
     */
    public String cardType;
    public String isDomestic;
    public String isAtmPinCard;
    public String issuingBank;
    public String bin;
    public String category;
    public String messageVersion;
    public int isOtpOnTheFly;
    public int isSiSupported;

    /**
     * Returns messageVersion unchanged, null included.
     */
    public String getThreeDSVersion() {
        return messageVersion;
    }

    @Override
    public String toString() {
        return "VersionResponse(cardType=" + cardType + ", isDomestic=" + isDomestic + ", isAtmPinCard=" + isAtmPinCard
                + ", issuingBank=" + issuingBank + ", bin=" + bin + ", category=" + category + ", messageVersion="
                + messageVersion + ", isOtpOnTheFly=" + isOtpOnTheFly + ", isSiSupported=" + isSiSupported + ")";
    }
}
