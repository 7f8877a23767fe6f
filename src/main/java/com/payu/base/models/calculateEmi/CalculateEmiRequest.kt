package com.payu.base.models.calculateEmi

/** Asks for the EMI tenures of the banks for an amount, with the offers in force. */
data class CalculateEmiRequest(
    val fetchAllTenures: Boolean,
    val bankCodes: List<String>,
    val offerKeys: List<String>,
    val amount: Double
)
