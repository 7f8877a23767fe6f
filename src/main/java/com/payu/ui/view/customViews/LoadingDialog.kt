package com.payu.ui.view.customViews

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/** A progress spinner over the screen while a payment starts. */
class LoadingDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }
}
