package com.payu.ui.model.utils

import android.widget.ImageView
import com.payu.base.models.ImageDetails

object ImageViewUtils {
    /** Shows the fetched drawable, or the placeholder when none was fetched. */
    fun setImage(imageView: ImageView?, imageDetails: ImageDetails) {
        val drawable = imageDetails.drawable
        // With neither a drawable nor a default, the view keeps what it showed.
        if (drawable != null) imageView?.setImageDrawable(drawable)
        else imageDetails.defaultDrawable?.let { imageView?.setImageResource(it) }
    }
}
