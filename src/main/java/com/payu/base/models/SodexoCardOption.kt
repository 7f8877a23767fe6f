package com.payu.base.models

/** A Sodexo meal card; fetchedStatus -1 until its details are fetched. */
class SodexoCardOption : PaymentOption() {
    var fetchedStatus = 0
}
