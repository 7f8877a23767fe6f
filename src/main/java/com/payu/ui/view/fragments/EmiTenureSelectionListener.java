package com.payu.ui.view.fragments;

import com.payu.base.models.EMIOption;
import com.payu.ui.model.adapters.EmiTenuresAdapter;
import com.payu.ui.viewmodel.PaymentViewModel;

/**
 * Hands the EMI tenure picked in the tenure sheet to the fragment's view model.
 */
public final class EmiTenureSelectionListener implements EmiTenuresAdapter.OnTenureSelectedListener {

    public final PaymentFragment fragment;

    public EmiTenureSelectionListener(PaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTenureSelected(EMIOption option) {
        // With no view model, the picked tenure is dropped.
        PaymentViewModel viewModel = fragment.getPaymentViewModel();
        if (viewModel != null) {
            viewModel.onTenureSelected(option);
        }
    }

}
