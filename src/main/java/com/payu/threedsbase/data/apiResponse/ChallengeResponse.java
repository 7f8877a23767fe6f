package com.payu.threedsbase.data.apiResponse;

/**
 * The gateway's answer to a 3DS2 payment: frictionless or challenge (ChallengeType values), with
 * the data the SDK needs for the challenge.
 */
public class ChallengeResponse {
    public String referenceId;
    /**
     * The gateway's status string, matching ChallengeType values: "Y" frictionless, "C" challenge.
     */
    public String challengeType;
    public String threeDSServerTransId;
    public String acsTransId;
    public String acsRefNumber;
    public String acsSignedContent;

    public String getChallengeType() {
        return challengeType;
    }

    @Override
    public String toString() {
        // acsSignedContent is kept out of this text; only the identifiers appear when the response
        // is logged.
        return "ChallengeResponse(referenceId=" + referenceId + ", challengeType=" + challengeType
                + ", threeDSServerTransId=" + threeDSServerTransId + ", acsTransId=" + acsTransId
                + ", acsRefNumber=" + acsRefNumber + ")";
    }
}
