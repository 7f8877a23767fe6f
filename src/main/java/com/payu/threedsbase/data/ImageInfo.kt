package com.payu.threedsbase.data

/** One image at three densities. */
data class ImageInfo(val medium: String?, val high: String?, val extraHigh: String?)
