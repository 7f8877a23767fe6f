package com.payu.threedsbase.data

import com.payu.threedsbase.enums.WarningSeverity

/** A security warning the 3DS SDK raised about the device. */
data class SdkWarning(val id: String?, val message: String?, val severity: WarningSeverity)
