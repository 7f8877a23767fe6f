/*
 * Global layout callback that puts a card list height into the fragment's height view model and
 * then refreshes the fragment's layout. Saved-card lists prefer a height already held by ViewUtils
 * and otherwise take the container's measured height. Other lists prefer the add-card height in
 * ViewUtils and otherwise measure the container once, keeping that value in the fragment.
 */
package com.payu.ui.view.fragments;

import android.view.ViewTreeObserver;

import com.payu.ui.model.utils.ViewUtils;

public final class CardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final CardListFragment fragment;

    public CardLayoutListener(CardListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // A layout pass can arrive after the fragment has lost its context; then no height is set
        // and no refresh happens.
        if (fragment.getContext() == null) {
            return;
        }

        fragment.layoutListener = this;

        if (fragment.isSavedCard) {

            // If cached height exists, use it
            if (ViewUtils.INSTANCE.getSavedCardHeight() > 0) {

                if (fragment.cardHeightViewModel != null) {
                    fragment.cardHeightViewModel.setHeight(ViewUtils.INSTANCE.getSavedCardHeight());
                }

            } else { // Otherwise, calculate and update
                if (fragment.cardHeightViewModel != null) {
                    // With no container, the height passed is null.
                    fragment.cardHeightViewModel.setHeight(fragment.cardContainer != null ? fragment.cardContainer.getMeasuredHeight() : null);
                }
            }
        } else {
            if (ViewUtils.INSTANCE.getSavedCardHeightWithAddCard() > 0) {
                if (fragment.cardHeightViewModel != null) {
                    fragment.cardHeightViewModel.setHeight(ViewUtils.INSTANCE.getSavedCardHeightWithAddCard());
                }

            } else {

                // Store & update cached height (none is cached while it is null or 0)
                if (fragment.cachedHeight == null || fragment.cachedHeight == 0) {
                    // The container is measured only while nothing nonzero is cached, so the first
                    // nonzero measured height is kept for later passes even if the container
                    // grows.
                    fragment.cachedHeight = fragment.cardContainer != null ? fragment.cardContainer.getMeasuredHeight() : null;
                }
                if (fragment.cardHeightViewModel != null) {
                    fragment.cardHeightViewModel.setHeight(fragment.cachedHeight);
                }
            }
        }
        fragment.refreshLayout();
    }

}
