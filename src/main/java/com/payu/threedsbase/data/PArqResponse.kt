package com.payu.threedsbase.data

/** The device details a 3DS session generates, as the 3DS UI receives them. */
typealias PArqResponse = DeviceData
