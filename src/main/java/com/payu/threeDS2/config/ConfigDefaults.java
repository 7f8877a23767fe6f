/*
 * Empty final class with no state, only a public no-argument constructor.
 */
package com.payu.threeDS2.config;

public final class ConfigDefaults {

    public ConfigDefaults() {
    }
}
