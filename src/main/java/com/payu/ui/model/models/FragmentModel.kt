package com.payu.ui.model.models

import androidx.fragment.app.Fragment
import com.payu.base.models.PaymentType

/** A screen to show: the fragment with its arguments set, its tag and the payment type it is for. */
class FragmentModel(val fragment: Fragment?, val tag: String? = null, val paymentType: PaymentType? = null)
