/*
 * Text watcher for the wallet fragment's input that sends each edit to the wallet view model.
 * beforeTextChanged stores the pre-edit text in the fragment's phoneNumber and afterTextChanged
 * reads it back, so it relies on TextWatcher calling them in that order. For UPI payments it also
 * resets the phone row's background and stroke and passes both the new and the previous text to
 * the view model.
 */
package com.payu.ui.view.fragments;

import android.text.Editable;
import android.text.TextWatcher;

import com.payu.base.models.PaymentType;
import com.payu.ui.R;
import com.payu.ui.model.utils.ViewUtils;

public final class PaymentTextWatcher implements TextWatcher {

    public final WalletFragment fragment;

    public PaymentTextWatcher(WalletFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (fragment.walletViewModel != null) {
            fragment.walletViewModel.updateInputText(String.valueOf(editable));
        }

        if ((fragment.walletViewModel == null ? null : fragment.walletViewModel.paymentType) == PaymentType.UPI) {
            if (fragment.phoneNumberRow != null) {
                fragment.phoneNumberRow.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext);
            }
            ViewUtils.INSTANCE.updateStrokeColor(fragment.requireContext(),  fragment.phoneNumberRow,  R.color.payu_color_338f9dbd);
            if (fragment.walletViewModel != null) {
                fragment.walletViewModel.updatePhoneInput(String.valueOf(editable), fragment.phoneNumber);
            }
        }
        String phoneString = String.valueOf(editable);
        boolean isEmpty;
        if (phoneString.length() == 0) {
            isEmpty = true;
        } else {
            isEmpty = false;
        }
        // Moves the cursor to the end when the edit appended exactly one character to the previous
        // text. For example, "98765" becoming "987654" strips to "98765", matches the stored
        // value, and puts the cursor at 6.
        if (isEmpty == false && phoneString.subSequence(0, phoneString.length() - 1).toString().equals(fragment.phoneNumber)) {
            if (fragment.phoneEditText != null) {
                fragment.phoneEditText.setSelection(phoneString.length());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        fragment.phoneNumber =  String.valueOf(s);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
