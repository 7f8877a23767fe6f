package com.payu.ui.model.models

/** What a field's tooltip shows: its text, and a picture (a drawable) when it has one. */
class ToolTipModel(val text: String, val image: Int? = null)
