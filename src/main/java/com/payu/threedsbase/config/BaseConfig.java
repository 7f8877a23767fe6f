package com.payu.threedsbase.config;

/** Settings every 3DS session has: whether it talks to the production or the test gateway. */
public abstract class BaseConfig {
    /**
     * False by default, so a new config targets the test gateway.
     */
    public boolean isProduction;
}
