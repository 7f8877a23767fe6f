package com.payu.threedsbase.data

/** What the 3DS SDK needs to run the bank's challenge for a transaction. */
data class ChallengeParams(
    val threeDSServerTransId: String?,
    val acsTransId: String?,
    val acsRefNumber: String?,
    val acsSignedContent: String?
)
