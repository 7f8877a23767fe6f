package com.payu.ui.model.listeners

import android.view.View
import com.payu.ui.view.customViews.VerificationBottomSheet

/** Verifies what the verification sheet holds (its builder's phone number or UPI ID) and answers through builder.onResult. */
interface BottomSheetVerificationListener {
    /**
     * In the L1 sheet, view supplies the context for the error message.
     */
    fun onClick(view: View, builder: VerificationBottomSheet.VerificationBottomSheetBuilder)
}
