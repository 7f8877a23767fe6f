/*
 * Callback that receives an image, or its placeholder, once it is ready.
 */
package com.payu.base.listeners

import com.payu.base.models.ImageDetails

interface OnFetchImageListener {
    fun onImageGenerated(imageDetails: ImageDetails)
}
