package com.payu.assetprovider.svgHandler

import android.graphics.Picture
import com.caverock.androidsvg.SVG
import java.io.InputStream

/** An SVG image, parsed and rendered by AndroidSVG. */
class SvgDocument private constructor(private val svg: SVG) {

    fun renderToPicture(): Picture = svg.renderToPicture()

    companion object {
        @JvmStatic
        fun fromInputStream(inputStream: InputStream): SvgDocument =
            SvgDocument(SVG.getFromInputStream(inputStream))
    }
}
