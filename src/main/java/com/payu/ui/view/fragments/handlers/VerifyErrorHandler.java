/*
 * Shows or hides a verification error row from the view model's verifyError LiveData. bindViews
 * finds the row and its text view, and observeError renders each emitted value.
 */
package com.payu.ui.view.fragments.handlers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;

import com.payu.ui.R;
import com.payu.ui.viewmodel.BaseFragmentViewModel;

public final class VerifyErrorHandler {

    public final BaseFragmentViewModel viewModel;
    public TextView errorView;
    public ConstraintLayout errorLayout;

    public VerifyErrorHandler(BaseFragmentViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public static final void showVerifyError(VerifyErrorHandler verifyErrorHandler, String error) {
        // Null and empty strings both hide the row. Its old text stays in place until the next
        // non-empty error replaces it.
        if (error == null || error.length() == 0) {
            if (verifyErrorHandler.errorLayout != null) {
                verifyErrorHandler.errorLayout.setVisibility(View.GONE);
            }
            return;
        }
        if (verifyErrorHandler.errorLayout != null) {
            verifyErrorHandler.errorLayout.setVisibility(View.VISIBLE);
        }
        if (verifyErrorHandler.errorView != null) {
            verifyErrorHandler.errorView.setText(error);
        }
    }

    /**
     * The context must be a LifecycleOwner. Values arriving before bindViews find null views and
     * change nothing.
     */
    public final void observeError(Context context) {
        viewModel.verifyError.observe(((LifecycleOwner) context), error -> {
            showVerifyError(this, (String) error);
        });
    }

    public final void bindViews(View root) {
        errorView = root.findViewById(R.id.tvVerifyError);
        errorLayout = root.findViewById(R.id.layoutVerifyError);
    }
}
