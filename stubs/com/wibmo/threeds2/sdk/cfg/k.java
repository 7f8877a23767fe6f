// Stand-in for the external (obfuscated) Wibmo 3DS2 SDK; not the real SDK.
package com.wibmo.threeds2.sdk.cfg;

/** Warning severity. */
public enum k { LOW, MEDIUM, HIGH }
