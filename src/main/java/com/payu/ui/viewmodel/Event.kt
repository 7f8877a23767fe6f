package com.payu.ui.viewmodel

/** A one-shot value in LiveData: its content is handed out once. */
class Event<T>(private val content: T) {
    private var handled = false

    fun getContentIfNotHandled(): T? {
        if (handled) return null
        handled = true
        return content
    }
}
