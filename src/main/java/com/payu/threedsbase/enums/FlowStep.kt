/*
 * The flow's steps; makeApiCall picks its call from the current one.
 */
package com.payu.threedsbase.enums

enum class FlowStep {
    BinInfo,
    InitiatePayment,
    ChallengeFlow,
    AuthorizePayment,
    AuthenticatePayment
}
