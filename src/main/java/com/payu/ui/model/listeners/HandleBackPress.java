/*
 * A single no-argument callback for a back press.
 */
package com.payu.ui.model.listeners;

public interface HandleBackPress {
    void onBackPressed();
}
