package com.payu.ui;

/** The string resources that the checkout screens name through this class; each equals its R value. */
public final class StringRes {
    public static final int payu_choose_currency_to_pay = R.string.payu_choose_currency_to_pay;
    public static final int payu_equivalent_to_amount = R.string.payu_equivalent_to_amount;
    public static final int payu_no_internet_connection = R.string.payu_no_internet_connection;
    public static final int payu_offer_applied_text = R.string.payu_offer_applied_text;
    public static final int payu_offer_not_applicable_on_this = R.string.payu_offer_not_applicable_on_this;
    public static final int payu_or_phone_number = R.string.payu_or_phone_number;
    public static final int payu_pay_by_upi_id = R.string.payu_pay_by_upi_id;
    public static final int payu_payment_option_error_message = R.string.payu_payment_option_error_message;
    public static final int payu_please_try_another_payment = R.string.payu_please_try_another_payment;

    private StringRes() {
    }

    // Form screen (handlers)
    public static final int payu_invalid_pan_number = R.string.payu_invalid_pan_number;
    public static final int payu_select_installment = R.string.payu_select_installment;
}
