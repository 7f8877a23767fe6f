/*
 * Creates the payment screens' view models. Each supported class gets the application, and every
 * class except PaymentViewModel also gets the screen's params map; any other class throws
 * IllegalArgumentException.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Makes the payment screens' view models with the screen's parameters. */
@Suppress("UNCHECKED_CAST")
class PaymentViewModelFactory(private val application: Application, private val params: Map<String, Any?>) :
    ViewModelProvider.Factory {
    /**
     * Classes are matched exactly, so a subclass of these view models is rejected.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        PaymentViewModel::class.java -> PaymentViewModel(application)
        FragmentViewModel::class.java -> FragmentViewModel(application, params)
        PaymentInputViewModel::class.java -> PaymentInputViewModel(application, params)
        PaymentFormViewModel::class.java -> PaymentFormViewModel(application, params)
        else -> throw IllegalArgumentException("Unknown view model ${modelClass.name}")
    } as T
}
