package com.payu.base.models

/** The merchant's look and feature settings for the checkout screens. */
class BaseConfig {
    /** The brand colour, as "#RRGGBB"; the default theme colour when null. */
    var primaryColor: String? = null
    var baseTextColor: String? = null
    /** Whether the recommended options row is shown. */
    var enableREOptions: Boolean = true

    /** The merchant's notes for the screens of their payment types. */
    var customNoteDetails: ArrayList<CustomNote>? = null
}
