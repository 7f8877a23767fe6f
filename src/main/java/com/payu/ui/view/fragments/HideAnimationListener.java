/*
 * Finishes a hide animation of the name-on-card row. When it ends, the fragment's animating flag
 * is cleared and the row is removed from layout with GONE. Start and repeat events are ignored.
 */
package com.payu.ui.view.fragments;

import android.view.View;
import android.view.animation.Animation;

public final class HideAnimationListener implements Animation.AnimationListener {

    public final PaymentFragment fragment;

    public HideAnimationListener(PaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.isNameOnCardAnimating = false;
        if (fragment.nameOnCardLayout != null) {
            fragment.nameOnCardLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

}
