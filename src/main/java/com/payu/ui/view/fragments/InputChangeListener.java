package com.payu.ui.view.fragments;

/**
 * Receives the current text of an input together with the input's view id.
 */
public interface InputChangeListener {
    void onInputChanged(String value, Integer viewId);
}
