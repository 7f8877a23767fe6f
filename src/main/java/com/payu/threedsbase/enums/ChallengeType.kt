package com.payu.threedsbase.enums

/** The gateway's 3DS transaction status for a payment: authenticated without a challenge, or a challenge. */
enum class ChallengeType(val value: String) {
    /**
     * value is the string the gateway sends as ChallengeResponse.challengeType.
     */
    Frictionless("Y"),
    Challenge("C")
}
