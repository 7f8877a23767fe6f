/*
 * Forwards a back press to the SDK's API layer along with the fragment held by the fragment model.
 * Nothing happens when the model has no fragment or no API layer is set.
 */
package com.payu.ui.view.customViews;

import androidx.fragment.app.Fragment;

import com.payu.base.models.BaseApiLayer;
import com.payu.ui.SdkUiInitializer;
import com.payu.ui.model.listeners.HandleBackPress;
import com.payu.ui.model.models.FragmentModel;

public final class FragmentBackPressHandler implements HandleBackPress {

    public final FragmentModel fragmentModel;

    public FragmentBackPressHandler(FragmentModel fragmentModel) {
        this.fragmentModel = fragmentModel;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = fragmentModel.getFragment();
        if (fragment != null) {
            // The API layer is read at each press rather than at construction, so one set after
            // this handler is built still receives the call.
            BaseApiLayer apiLayer = SdkUiInitializer.INSTANCE.getApiLayer();
            if (apiLayer != null) {
                apiLayer.onBackPressed(fragment);
            }
        }
    }

}
