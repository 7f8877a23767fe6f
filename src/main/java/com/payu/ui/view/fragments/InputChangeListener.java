package com.payu.ui.view.fragments;

/**
 * Receives the current text of an input together with the cursor position.
 */
public interface InputChangeListener {
    void onInputChanged(String value, int cursorPosition);
}
