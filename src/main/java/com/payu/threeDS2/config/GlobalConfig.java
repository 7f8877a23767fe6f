/*
 * Process-wide mutable static settings; they default to null or false until assigned, and the
 * INSTANCE singleton holds no state of its own.
 */
package com.payu.threeDS2.config;

public final class GlobalConfig {
    public static final GlobalConfig INSTANCE = new GlobalConfig();
    public static String referenceId;
    public static String merchantKey;
    public static String merchantSalt;
    public static boolean debugEnabled;
    public static String txnId;
}
