package com.payu.threedsbase.interfaces.listeners;

import java.util.HashMap;

/** Receives the merchant's hashes, keyed by hash name. */
public interface ResultCallback {
    /**
     * A single-method Java interface, so Kotlin callers can pass a lambda.
     */
    void onHashGenerated(HashMap<String, String> hashes);
}
