/*
 * Delivers a fetched issuer image to the fragment's issuer image view by handing the view and the
 * image details to ImageViewUtils.
 */
package com.payu.ui.view.fragments;

import com.payu.base.listeners.OnFetchImageListener;
import com.payu.base.models.ImageDetails;
import com.payu.ui.model.utils.ImageViewUtils;

public final class ImageLoadListener implements OnFetchImageListener {

    public final PaymentFragment fragment;

    public ImageLoadListener(PaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onImageGenerated(ImageDetails imageDetails) {
        ImageViewUtils.INSTANCE.setImage(fragment.gvIssuerImage, imageDetails);
    }

}
