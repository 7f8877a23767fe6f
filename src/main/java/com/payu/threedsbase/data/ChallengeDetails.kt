package com.payu.threedsbase.data

/** A challenge screen's prompt and data, with the issuer and scheme images. */
data class ChallengeDetails(
    val message: String?,
    val data: Any?,
    val issuerImage: ImageInfo,
    val paymentSystemImage: ImageInfo
)
