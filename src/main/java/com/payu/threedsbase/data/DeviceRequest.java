package com.payu.threedsbase.data;

import com.payu.threedsbase.enums.CardScheme;

/** The card scheme and 3DS message version that device details are generated for. */
public class DeviceRequest {
    private final CardScheme cardScheme;
    private final String threeDsVersion;

    /**
     * Neither argument is checked: the flow screen passes a null scheme when no CardScheme name
     * starts with the card type.
     */
    public DeviceRequest(CardScheme cardScheme, String threeDsVersion) {
        this.cardScheme = cardScheme;
        this.threeDsVersion = threeDsVersion;
    }

    public CardScheme getCardScheme() {
        return cardScheme;
    }

    public String getThreeDsVersion() {
        return threeDsVersion;
    }
}
