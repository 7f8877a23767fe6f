package com.payu.ui.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/** A one-shot value in LiveData: its content is handed out once. */
class Event<T>(private val content: T) {
    private var handled = false

    fun getContentIfNotHandled(): T? {
        // After the first call this returns null, so an observer that reattaches later skips the
        // value.
        if (handled) return null
        handled = true
        return content
    }
}

/** LiveData whose value is handed out once: an observer added later (a screen's rebuilt view) does not get it again. */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    private var pending = false

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) = super.observe(owner, Observer<T> {
        // The pending flag is shared by all observers, so only the first one to run receives each
        // value.
        if (pending) {
            pending = false
            observer.onChanged(it)
        }
    })

    override fun setValue(value: T?) {
        pending = true
        super.setValue(value)
    }
}
