/*
 * A dialog fragment pinned to the bottom at full width, which inflates the layout id given to
 * newInstance on a rounded background. Its listener binds the views through getInflatedView, hears
 * attach, detach and close, and is reached only when it is not null.
 */
package com.payu.ui.model.widgets

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.payu.ui.R

/** A sheet at the bottom of the screen showing one layout; its listener binds the views and hears it open and close. */
class RoundedCornerBottomSheet : DialogFragment() {
    private var listener: OnBottomSheetListener? = null

    interface OnBottomSheetListener {
        fun bottomSheetAttach()

        fun bottomSheetDetach()

        fun getInflatedView(view: View, sheet: RoundedCornerBottomSheet)

        fun handleBottomSheetClose()
    }

    fun setListener(listener: OnBottomSheetListener) {
        this.listener = listener
        // Binds at once if the view already exists, so the views get bound whether the listener is
        // set before or after onCreateView.
        view?.let { listener.getInflatedView(it, this) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener?.bottomSheetAttach()
    }

    /**
     * requireArguments throws unless the sheet was built through newInstance.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(requireArguments().getInt(LAYOUT_RES_ID), container, false).also { view ->
            view.setBackgroundResource(R.drawable.payu_bottom_sheet_background)
            listener?.getInflatedView(view, this)
        }

    override fun onStart() {
        super.onStart()
        // The window exists only after the dialog is shown, so gravity and width are set in
        // onStart.
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for every close, whether from dismiss(), back or an outside tap.
        listener?.handleBottomSheetClose()
    }

    override fun onDetach() {
        super.onDetach()
        listener?.bottomSheetDetach()
    }

    companion object {
        private const val LAYOUT_RES_ID = "layoutResId"

        fun newInstance(layoutResId: Int, listener: OnBottomSheetListener? = null) = RoundedCornerBottomSheet().apply {
            arguments = Bundle().apply { putInt(LAYOUT_RES_ID, layoutResId) }
            // The listener is held only in this instance, not in the arguments, so a sheet the
            // framework recreates has none until setListener is called.
            this.listener = listener
        }
    }
}
