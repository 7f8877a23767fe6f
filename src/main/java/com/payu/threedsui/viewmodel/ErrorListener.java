/*
 * Turns error callbacks into view model updates: each error first posts loading as false, then
 * posts the message as the status text.
 */
package com.payu.threedsui.viewmodel;

public final class ErrorListener implements com.payu.threedsbase.interfaces.listeners.OnErrorListener {
    public final ThreeDsViewModel viewModel;

    public ErrorListener(ThreeDsViewModel threeDsViewModel) {
        this.viewModel = threeDsViewModel;
    }

    @Override // com.payu.threedsbase.interfaces.listeners.OnErrorListener
    public void onError(String message) {
        this.viewModel.getLoading().postValue(Boolean.FALSE);
        this.viewModel.getStatusMessage().postValue(message);
    }
}
