// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.event;

/** Challenge UI events. */
public enum a { THREEDS_ACS_LOADED, OTP_AUTO_SUBMIT, SUBMIT_OTP }
