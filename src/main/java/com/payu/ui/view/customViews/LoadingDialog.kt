package com.payu.ui.view.customViews

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * A progress spinner over the screen while a payment step starts. Its callers show it and keep no
 * reference to it, so it closes itself after a moment.
 */
class LoadingDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        // Back and outside touches don't close it; only dismiss or the timer do.
        setCancelable(false)
    }

    override fun show() {
        super.show()
        // The check skips a dialog already dismissed, e.g. by hideProgressDialog.
        window?.decorView?.postDelayed({ if (isShowing) dismiss() }, SHOWN_MILLIS)
    }

    private companion object {
        const val SHOWN_MILLIS = 1000L
    }
}
