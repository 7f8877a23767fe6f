package com.payu.assetprovider.model

import com.payu.assetprovider.enums.DrawableType

/** A fetched image: a PictureDrawable or a Bitmap with its type, or both null when the fetch failed. */
class ImageDetails(val drawableType: DrawableType?, val drawable: Any?)
