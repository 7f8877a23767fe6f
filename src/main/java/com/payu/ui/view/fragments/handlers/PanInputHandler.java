/*
 * Drives a PAN entry field. Typing and focus changes are validated and written into the payment
 * form view model. That view model's LiveData for the disabled state, error text and stroke colour
 * is observed back into the field, its label, frame and error view. A blur therefore makes a round
 * trip: onFocusChange sets errorMessage and strokeColor, and the observers from observeViewModel
 * render them through showPanError and applyFocusStroke. Input and focus handling act only on a
 * PaymentFormViewModel.
 */
package com.payu.ui.view.fragments.handlers;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.payu.base.models.BaseApiLayer;
import com.payu.base.models.BaseConfig;
import com.payu.ui.R;
import com.payu.ui.SdkUiInitializer;
import com.payu.ui.model.utils.Utils;
import com.payu.ui.model.utils.ViewUtils;
import com.payu.ui.view.CardTextWatcher;
import com.payu.ui.view.fragments.InputChangeListener;
import com.payu.ui.viewmodel.BaseFragmentViewModel;
import com.payu.ui.viewmodel.PaymentFormViewModel;

public final class PanInputHandler implements InputChangeListener, View.OnFocusChangeListener {

    public final BaseFragmentViewModel viewModel;
    public EditText panEditText;
    public View panFrame;
    public TextView panLabel;
    public TextView panErrorView;
    public CardTextWatcher panWatcher;

    public PanInputHandler(BaseFragmentViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * A true value disables the field and dims it to half alpha. A false
     * value gives full alpha and leaves the frame background unchanged.
     */
    public static final void applyEnabledState(PanInputHandler panInputHandler, Boolean disabled) {
        // The enabled flag is set before the branch, so both paths apply it.
        if (panInputHandler.panEditText != null) panInputHandler.panEditText.setEnabled(!disabled);
        if (!disabled) {
            if (panInputHandler.panEditText != null) panInputHandler.panEditText.setAlpha(1f);
            if (panInputHandler.panLabel != null) panInputHandler.panLabel.setAlpha(1f);
            return;
        }

        // Only the disabling path resets the frame background to the plain rounded drawable.
        if (panInputHandler.panFrame != null) panInputHandler.panFrame.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext);
        if (panInputHandler.panEditText != null) panInputHandler.panEditText.setAlpha(0.5f);
        if (panInputHandler.panLabel != null) panInputHandler.panLabel.setAlpha(0.5f);
    }

    public static final void showPanError(PanInputHandler panInputHandler, String error) {
        // A null error hides the view without clearing its text. An empty string still shows the
        // view, with no text.
        if (error == null) {
            if (panInputHandler.panErrorView != null) {
                panInputHandler.panErrorView.setVisibility(View.GONE);
            }
            return;
        }
        if (panInputHandler.panErrorView != null) {
            panInputHandler.panErrorView.setVisibility(View.VISIBLE);
        }
        if (panInputHandler.panErrorView != null) {
            panInputHandler.panErrorView.setText(error);
        }
    }

    public static final void applyFocusStroke(PanInputHandler panInputHandler, Context context, Integer color) {
        // While the field has focus, the colour argument is ignored. The primary colour from the
        // API layer's config is passed to ViewUtils together with the one_payu_colorPrimary
        // resource; that colour is null when there is no API layer or no config.
        boolean hasFocus = panInputHandler.panEditText != null && panInputHandler.panEditText.hasFocus();
        if (hasFocus) {
            BaseApiLayer apiLayer = SdkUiInitializer.INSTANCE.getApiLayer();
            BaseConfig config;
            String primaryColor;
            if (apiLayer != null && (config = apiLayer.getConfig()) != null) {
                primaryColor = config.getPrimaryColor();
            } else {
                primaryColor = null;
            }
            ViewUtils.INSTANCE.updateStrokeColor(context, panInputHandler.panFrame, primaryColor, R.color.one_payu_colorPrimary);
            return;
        }
        // Without focus, the stroke uses the colour resource from the view model, as set by
        // onFocusChange.
        ViewUtils.INSTANCE.updateStrokeColor(context, panInputHandler.panFrame, color.intValue());
    }

    public final void observeViewModel(Context context) {
        // Each LiveData is observed only when present, and the context must be a LifecycleOwner.
        if (viewModel != null && viewModel.panInputDisabled != null) {
            viewModel.panInputDisabled.observe((LifecycleOwner) context, disabled -> {
                applyEnabledState(this, (Boolean) disabled);
            });
        }
        if (viewModel != null && viewModel.errorMessage != null) {
            viewModel.errorMessage.observe((LifecycleOwner) context, err -> {
                showPanError(this, (String) err);
            });
        }
        if (viewModel != null && viewModel.strokeColor != null) {
            viewModel.strokeColor.observe((LifecycleOwner) context, color -> {
                applyFocusStroke(this, context, (Integer) color);
            });
        }
    }

    @Override
    public void onInputChanged(String value, Integer viewId) {
        PaymentFormViewModel paymentFormViewModel;
        if (viewModel instanceof PaymentFormViewModel) {
            paymentFormViewModel = (PaymentFormViewModel) viewModel;
        } else {
            paymentFormViewModel = null;
        }
        PaymentFormViewModel formViewModel = paymentFormViewModel;
        if (formViewModel != null) {
            // The raw value is stored even when it is invalid, so a later blur can revalidate it.
            formViewModel.panNumber = value;
            boolean valid;
            // A PAN is valid when it is non-empty and Utils.isValidPanNumber accepts it. The pay
            // button state is then recomputed with its current enabled flag.
            if (value.length() > 0 && Utils.INSTANCE.isValidPanNumber(value)) {
                valid = true;
            } else {
                valid = false;
            }
            formViewModel.isPanValid = valid;
            formViewModel.updatePayButtonState(formViewModel.payButtonEnabled);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        PaymentFormViewModel paymentFormViewModel;
        if (viewModel instanceof PaymentFormViewModel) {
            paymentFormViewModel = (PaymentFormViewModel) viewModel;
        } else {
            paymentFormViewModel = null;
        }
        PaymentFormViewModel formViewModel = paymentFormViewModel;
        if (formViewModel != null) {
            formViewModel.focusState.setValue(hasFocus);
            boolean valid;
            // Validity is recomputed from the stored panNumber, not from the field, so it reflects
            // the last value onInputChanged saw. panNumber must be non-null at this point.
            if (formViewModel.panNumber.length() > 0 && Utils.INSTANCE.isValidPanNumber(formViewModel.panNumber)) {
                valid = true;
            } else {
                valid = false;
            }
            formViewModel.isPanValid = valid;
            // Gaining focus clears any error and uses the primary stroke, whether or not the PAN
            // is valid.
            if (hasFocus) {
                formViewModel.errorMessage.setValue(null);
                formViewModel.strokeColor.setValue(R.color.one_payu_colorPrimary);
                return;
            }
            if (valid) {
                formViewModel.strokeColor.setValue(R.color.payu_color_338f9dbd);
                return;
            }
            // Losing focus with an empty or invalid PAN shows the invalid-PAN message and sets the
            // error stroke. For example, leaving an empty field shows the error.
            formViewModel.errorMessage.setValue(formViewModel.appContext.getString(R.string.payu_invalid_pan_number));
            formViewModel.strokeColor.setValue(R.color.payu_color_de350b);
        }
    }
}
