/*
 * Receives an error as a message only, with no code.
 */
package com.payu.threedsbase.interfaces.listeners;

public interface OnErrorListener {
    void onError(String message);
}
