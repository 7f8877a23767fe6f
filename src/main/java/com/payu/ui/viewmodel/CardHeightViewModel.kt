package com.payu.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The measured height of the saved cards list, for the screen that hosts it. */
class CardHeightViewModel : ViewModel() {
    /**
     * Null until a height is set; setting null clears it for observers.
     */
    val height = MutableLiveData<Int?>()

    fun setHeight(height: Int?) {
        this.height.value = height
    }
}
