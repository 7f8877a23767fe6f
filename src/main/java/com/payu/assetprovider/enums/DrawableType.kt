/*
 * Which kind of drawable a fetched image came as: picture or bitmap.
 */
package com.payu.assetprovider.enums

enum class DrawableType {
    PictureDrawable,
    Bitmap
}
