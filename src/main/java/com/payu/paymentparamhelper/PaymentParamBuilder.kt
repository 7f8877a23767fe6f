package com.payu.paymentparamhelper

/**
 * Builds, for a hash type, the map of the hash name to the string the merchant hashes (it appends
 * its salt and takes SHA-512). Each string is what the gateway rebuilds from the request.
 */
class PaymentParamBuilder {

    fun buildHashParams(hashType: HashType, params: PaymentParams): HashMap<String, String> {
        val hashString = when (hashType) {
            // Email is followed by eleven pipes: five from the empty entries, six from the
            // postfix. The salt lands after the last one. Null params become empty.
            HashType.PaymentHash -> listOf(
                params.key, params.txnId, params.amount, params.productInfo, params.firstName,
                params.email, "", "", "", "", ""
            ).joinToString("|", postfix = "||||||") { it ?: "" }
            // For key K this gives "K|getBinInfo|1|", ready for the salt.
            HashType.BinInfoHash -> "${params.key}|${hashType.hashName}|1|"
            HashType.AuthorizePaymentHash -> "${params.key}|${params.txnId}|${params.amount}|"
            // Throws here because this hash needs a reference id and date instead.
            HashType.AuthenticatePaymentHash ->
                throw IllegalArgumentException("${hashType.hashName} is built by buildAuthenticateHashParams")
        }
        return hashMapOf(hashType.hashName to hashString)
    }

    /**
     * Nulls are not replaced, so a null key is written as "null".
     */
    fun buildAuthenticateHashParams(
        key: String?,
        referenceId: String?,
        date: String?,
        hashType: HashType
    ): HashMap<String, String> = hashMapOf(hashType.hashName to "$key|$referenceId|$date|")
}
