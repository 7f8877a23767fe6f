/*
 * How serious an SdkWarning is, least serious first.
 */
package com.payu.threedsbase.enums

enum class WarningSeverity {
    LOW,
    MEDIUM,
    HIGH
}
