package com.payu.threedsbase.data;

import com.payu.threedsbase.enums.CardScheme2;

/** The card scheme and 3DS message version that device details are generated for. */
public class DeviceRequest {
    private final CardScheme2 cardScheme;
    private final String threeDsVersion;

    public DeviceRequest(CardScheme2 cardScheme, String threeDsVersion) {
        this.cardScheme = cardScheme;
        this.threeDsVersion = threeDsVersion;
    }

    public CardScheme2 getCardScheme() {
        return cardScheme;
    }

    public String getThreeDsVersion() {
        return threeDsVersion;
    }
}
