package com.payu.base.models

import java.io.Serializable

/** What a card's BIN tells: its scheme, type and category. */
class CardBinInfo : Serializable {
    /**
     * From the BIN answer: the first scheme whose name starts with the card type, else UNKNOWN;
     * debit only when the category is debitcard.
     */
    var cardScheme: CardScheme? = null
    var cardType: CardType? = null
    var cardCategory: String? = null

    /**
     * Null when the answer has no bank code; then the card matches no bank option.
     */
    var issuingBank: String? = null
    /** The issuing bank's code among the gateway's options, its image, and whether it is down. */
    var bankCode: String? = null
    var imageUrl: String? = null
    var isBankDown: Boolean = false
    /** The EMI banks the card can pay with. */
    var emiBankCodes: ArrayList<String> = arrayListOf()
    /** The convenience fee of paying by card, and its GST. */
    var additionalCharge: Double? = null
    var gst: Double? = null
}
