package com.payu.threeDS2.interfaces.listeners

/** Receives a gateway call's JSON body or its error, with the call's time in milliseconds. */
interface ApiListener {
    fun onFailure(errorCode: Int, errorMessage: String?, time: Long)

    /**
     * responseBody may be null, so receivers check it and its type.
     */
    fun onResponse(responseBody: Any?, time: Long)
}
