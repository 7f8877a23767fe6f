/*
 * Mutable settings bean for the 3DS2 flow, built on BaseConfig. Its fields are public, so callers
 * may write them directly as well as through the three setters. Getters return the stored
 * references, and currency starts as INR. toString gives a one-line dump for logging.
 */
package com.payu.threeDS2.config;

import com.payu.threedsbase.config.BaseConfig;
import com.payu.threedsbase.enums.CurrencyCode;

import java.util.ArrayList;

public final class ThreeDS2Config extends BaseConfig {
    public boolean authenticateOnly;
    public boolean fallbackTo3DS1;
    public boolean autoRead;
    public boolean autoSubmit;
    public ArrayList<String> supportedUiModes;
    public String defaultProgressLoaderColor;
    public boolean showDefaultLoader;
    public String merchantName;
    public String amount;
    /**
     * Defaults to INR, so a config whose currency is never set still reports a currency.
     */
    public CurrencyCode currency = CurrencyCode.INR;
    public com.payu.threedsui.uiCustomisation.UiCustomisation uiCustomisation;
    /**
     * Null until assigned; the getter returns this same set, not a copy made here.
     */
    public java.util.Set<String> enableTxnTimeoutTimer;
    public boolean enableCustomizedOtpUIFlow;
    public ConfigDefaults otpUiConfig;

    public final ConfigDefaults getOtpUiConfig() {
        return this.otpUiConfig;
    }

    public final String getAmount() {
        return this.amount;
    }

    public final boolean getAuthenticateOnly() {
        return this.authenticateOnly;
    }

    public final boolean getAutoRead() {
        return this.autoRead;
    }

    public final boolean getAutoSubmit() {
        return this.autoSubmit;
    }

    public final CurrencyCode getCurrency() {
        return this.currency;
    }

    public final String getDefaultProgressLoaderColor() {
        return this.defaultProgressLoaderColor;
    }

    public final boolean getEnableCustomizedOtpUIFlow() {
        return this.enableCustomizedOtpUIFlow;
    }

    public final java.util.Set<String> getEnableTxnTimeoutTimer() {
        return this.enableTxnTimeoutTimer;
    }

    public final boolean getFallbackTo3DS1() {
        return this.fallbackTo3DS1;
    }

    public final String getMerchantName() {
        return this.merchantName;
    }

    /**
     * Reads the same field as getMerchantName, so the two always agree.
     */
    public final String getMerchantNameValue() {
        return this.merchantName;
    }

    /**
     * Returns the same object as getOtpUiConfig, so the OTP and loader settings share one instance
     * and a change made through either is seen by both.
     */
    public final ConfigDefaults getLoaderUiConfig() {
        return this.otpUiConfig;
    }

    public final boolean getShowDefaultLoader() {
        return this.showDefaultLoader;
    }

    public final ArrayList<String> getSupportedUiModes() {
        return this.supportedUiModes;
    }

    public final com.payu.threedsui.uiCustomisation.UiCustomisation getUiCustomisation() {
        return this.uiCustomisation;
    }

    public final void setAutoRead(boolean autoRead) {
        this.autoRead = autoRead;
    }

    public final void setAutoSubmit(boolean autoSubmit) {
        this.autoSubmit = autoSubmit;
    }

    public final void setFallbackTo3DS1(boolean fallbackTo3DS1) {
        this.fallbackTo3DS1 = fallbackTo3DS1;
    }

    /**
     * Some labels differ from the field names, such as fallback3DS1 and supportedUIMode. The five
     * labels from submitButtonTitle to maxResendInfoContent always print "null", because no field
     * feeds them.
     */
    public String toString() {
        return "PayU3DS2Config(fallback3DS1=" + this.fallbackTo3DS1 + ",authenticateOnly=" + this.authenticateOnly + ", autoRead=" + this.autoRead + ",autoSubmit=" + this.autoSubmit + ", supportedUIMode=" + this.supportedUiModes + ",defaultProgressLoaderColor=" + this.defaultProgressLoaderColor + ", showDefaultLoader=" + this.showDefaultLoader + ",enableCustomizedOtpUIFlow=" + this.enableCustomizedOtpUIFlow + ", enableTxnTimeoutTimer=" + this.enableTxnTimeoutTimer + ",merchantName=" + this.merchantName + ", amount=" + this.amount + ",submitButtonTitle=" + null + ", resendButtonTitle=" + null + ",otpContent=" + null + ", currency=" + this.currency + ",resendInfoContent=" + null + ", maxResendInfoContent=" + null + ")";
    }
}
