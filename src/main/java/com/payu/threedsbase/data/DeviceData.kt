package com.payu.threedsbase.data

/** The 3DS SDK's device details for one transaction, sent to the gateway as SDK info. */
data class DeviceData(
    val sdkAppId: String?,
    val sdkEncData: String?,
    val crv: String?,
    val kty: String?,
    val x: String?,
    val y: String?,
    val sdkTransId: String?,
    val sdkReferenceNumber: String?
)
