package com.payu.threedsui.uiCustomisation

/** The challenge screens' look, as the merchant sets it in the 3DS config. */
class UiCustomisation
