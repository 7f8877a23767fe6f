package com.payu.base.models

import java.io.Serializable

/** What a card's BIN tells: its scheme, type and category. */
class CardBinInfo : Serializable {
    var cardScheme: CardScheme? = null
    var cardType: CardType? = null
    var cardCategory: String? = null
}
