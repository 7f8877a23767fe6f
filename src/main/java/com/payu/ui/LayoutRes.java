package com.payu.ui;

/** The layout resources that the checkout screens name through this class; each equals its R value. */
public final class LayoutRes {
    public static final int fragment_net_banking = R.layout.fragment_net_banking;
    public static final int fragment_wallet = R.layout.fragment_wallet;

    private LayoutRes() {
    }

    // Form screen (handlers)
    public static final int layout_emi_tenure = R.layout.layout_emi_tenure;
}
