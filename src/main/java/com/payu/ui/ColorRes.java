package com.payu.ui;

/** The color resources that the checkout screens name through this class; each equals its R value. */
public final class ColorRes {
    public static final int one_payu_colorPrimary = R.color.one_payu_colorPrimary;
    public static final int payu_color_338f9dbd = R.color.payu_color_338f9dbd;
    public static final int payu_color_8f9dbd = R.color.payu_color_8f9dbd;
    public static final int payu_color_FCE9E9 = R.color.payu_color_FCE9E9;
    public static final int payu_color_de350b = R.color.payu_color_de350b;
    public static final int payu_color_36b37e = R.color.payu_color_36b37e;

    private ColorRes() {
    }

    // Form screen (handlers)
    public static final int payu_color_0d1b2e = R.color.payu_color_0d1b2e;
}
