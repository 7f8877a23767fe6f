/*
 * An EditText that calls its listener each time the text menu's paste command runs, after the
 * paste is done.
 */
package com.payu.ui.model.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** An EditText that tells its listener when text is pasted into it. */
class MonitoringEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {
    private var listener: OnMonitorListener? = null

    interface OnMonitorListener {
        fun onTextPaste()
    }

    fun setOnMonitorListener(listener: OnMonitorListener?) {
        this.listener = listener
    }

    /**
     * Super runs first, so the pasted text is already in the field when onTextPaste fires; the
     * result is returned unchanged, and a null listener is skipped.
     */
    override fun onTextContextMenuItem(id: Int): Boolean =
        super.onTextContextMenuItem(id).also { if (id == android.R.id.paste) listener?.onTextPaste() }
}
