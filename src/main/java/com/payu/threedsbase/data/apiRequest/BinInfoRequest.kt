/*
 * Asks for a card BIN's details; the flow sends six digits.
 */
package com.payu.threedsbase.data.apiRequest

data class BinInfoRequest(val cardBin: String?)
