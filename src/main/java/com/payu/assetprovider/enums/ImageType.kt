/*
 * Image formats the asset provider handles; SVG is the only one.
 */
package com.payu.assetprovider.enums

enum class ImageType {
    SVG
}
