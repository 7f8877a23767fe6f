package com.payu.ui;

/** The drawable resources that the checkout screens name through this class; each equals its R value. */
public final class DrawableRes {
    public static final int payu_all_currencies = R.drawable.payu_all_currencies;
    public static final int payu_emi = R.drawable.payu_emi;
    public static final int payu_no_internet = R.drawable.payu_no_internet;
    public static final int payu_rounded_corner_image_for_edittext = R.drawable.payu_rounded_corner_image_for_edittext;
    public static final int payu_upi = R.drawable.payu_upi;
    public static final int verification = R.drawable.verification;

    private DrawableRes() {
    }

    // Form screen (handlers)
    public static final int payu_cards_placeholder = R.drawable.payu_cards_placeholder;
}
