/*
 * Drives the mobile number field of a payment form. It binds the label, field, progress bar and
 * error view, prefills the phone from the payment parameters, and forwards typing and focus
 * changes to the view model. The view model in turn drives the loader and the error text through
 * LiveData observed here. Callbacks skip any view that bindViews has not found, so binding first
 * is what lets them show anything.
 */
package com.payu.ui.view.fragments.handlers;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.payu.base.models.BaseApiLayer;
import com.payu.base.models.PayUPaymentParams;
import com.payu.ui.R;
import com.payu.ui.SdkUiInitializer;
import com.payu.ui.model.utils.ViewUtils;
import com.payu.ui.view.CardTextWatcher;
import com.payu.ui.view.fragments.InputChangeListener;
import com.payu.ui.viewmodel.BaseFragmentViewModel;
import com.payu.ui.viewmodel.PaymentFormViewModel;

public final class MobileNumberHandler implements InputChangeListener, View.OnFocusChangeListener {

    public final BaseFragmentViewModel viewModel;
    public EditText mobileEditText;
    public ProgressBar progressBar;
    public CardTextWatcher mobileWatcher;
    public TextView mobileLabel;
    public TextView mobileErrorView;

    public MobileNumberHandler(BaseFragmentViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * Shows the progress bar while loading is true and removes it from layout otherwise; a missing
     * bar makes this a no-op.
     */
    public static final void updateLoader(MobileNumberHandler mobileNumberHandler, Boolean loading) {
        ProgressBar progressBar = mobileNumberHandler.progressBar;
        if (!loading) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        } else if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public static final void showMobileError(MobileNumberHandler mobileNumberHandler, String error) {
        // The error view shows the error text, and a null error hides it.
        if (mobileNumberHandler.mobileErrorView == null) return;
        mobileNumberHandler.mobileErrorView.setVisibility(error == null ? View.GONE : View.VISIBLE);
        // setText also runs with a null error, so the hidden view is emptied too.
        mobileNumberHandler.mobileErrorView.setText(error);
    }

    /**
     * The context must be a LifecycleOwner such as an activity; the observers are tied to its
     * lifecycle and are dropped when it is destroyed.
     */
    public final void observeViewModel(Context context) {
        viewModel.loaderState.observe((LifecycleOwner) context, loading -> {
            updateLoader(this, (Boolean) loading);
        });
        viewModel.mobileError.observe((LifecycleOwner) context, error -> {
            showMobileError(this, (String) error);
        });
    }

    /**
     * Only a PaymentFormViewModel receives the text: it is stored as mobileNumber before
     * updateMobile is called. The view id is not used.
     */
    @Override
    public void onInputChanged(String text, Integer viewId) {
        PaymentFormViewModel paymentFormViewModel;
        if (viewModel instanceof PaymentFormViewModel) {
            paymentFormViewModel = (PaymentFormViewModel) viewModel;
        } else {
            paymentFormViewModel = null;
        }
        if (paymentFormViewModel != null) {
            paymentFormViewModel.mobileNumber = text;
            paymentFormViewModel.updateMobile(text);
        }
    }

    public final void bindViews(View root) {
        mobileLabel = root.findViewById(R.id.tvMobileNumberLabel);
        progressBar = root.findViewById(R.id.pbMobileNumber);
        mobileEditText = root.findViewById(R.id.etMobileNumber);
        mobileErrorView = root.findViewById(R.id.tvMobileNumberError);
        if (mobileEditText != null) {
            PayUPaymentParams params;
            BaseApiLayer api = SdkUiInitializer.INSTANCE.getApiLayer();
            if (api == null) {
                params = null;
            } else {
                params = api.getPayUPaymentParams();
            }
            // Prefills the field from the payment parameters' phone, leaving it empty when there
            // is no API layer or no parameters.
            mobileEditText.setText(params == null ? null : params.getPhone());
        }
        // The watcher is attached after the prefill, so the prefilled text does not pass through
        // it. This handler is given to it as its InputChangeListener.
        mobileWatcher = new CardTextWatcher(mobileEditText, 6, (char) 0, this);
        if (mobileEditText != null) mobileEditText.addTextChangedListener(mobileWatcher);
        if (mobileEditText != null) mobileEditText.requestFocus();
        if (mobileEditText != null) {
            // The prefilled text is reported to the view model once with a focused state, matching
            // the requestFocus above.
            Editable editable = mobileEditText.getText();
            if (editable != null) {
                String mobile = editable.toString();
                if (mobile != null) {
                    ((PaymentFormViewModel) this.viewModel).updateMobileState(true, mobile);
                }
            }
        }
        if (mobileEditText != null) {
            ViewUtils.INSTANCE.showSoftKeyboard(mobileEditText);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        EditText editText = this.mobileEditText;
        // Reports the new focus state with the field's current text. If the field was never bound,
        // String.valueOf turns the null into the text "null".
        viewModel.updateMobileState(hasFocus, String.valueOf(editText == null ? null : editText.getText()));
    }
}
