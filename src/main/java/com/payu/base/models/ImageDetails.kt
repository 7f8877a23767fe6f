package com.payu.base.models

import android.graphics.drawable.Drawable

/** An image for an image view: the fetched drawable, or else the placeholder resource. */
class ImageDetails(val drawable: Drawable?, val defaultDrawable: Int?)
