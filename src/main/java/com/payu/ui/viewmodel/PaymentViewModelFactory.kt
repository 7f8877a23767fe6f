package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Makes the view models of the payment screens, with the application and the screen's parameters. */
class PaymentViewModelFactory(private val application: Application, val params: Map<String, Any?>) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        PaymentViewModel::class.java -> PaymentViewModel(application)
        else -> throw IllegalArgumentException("Unknown view model ${modelClass.name}")
    } as T
}
