/*
 * Turns the result of an OkHttp enqueue into ApiListener calls on the main thread, each carrying
 * the time elapsed since startTime. A transport failure, or a body read that throws, reports code
 * 1. Otherwise the HTTP code and the body pick the outcome: 504 gives 504, any other 5xx gives
 * 500, a 200 whose body parses as a JSON object goes to onResponse, and anything else gives 500.
 */
package com.payu.threeDS2.network

import android.os.Handler
import android.os.Looper
import com.payu.threeDS2.interfaces.listeners.ApiListener
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * startTime is the clock value taken in ApiClient.execute, so each reported time runs from that
 * point to the main-thread callback. client is used only for its isJson check.
 */
class ApiCallback(private val listener: ApiListener, private val startTime: Long, private val client: ApiClient) : Callback {

    /**
     * Reports code 1 with a fixed message; the IOException's details are not passed to the
     * listener.
     */
    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post {
            listener.onFailure(
                1,
                "Something went wrong, please try again",
                System.currentTimeMillis() - startTime
            )
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // Read on the OkHttp thread before posting, since the body can be read only once and not
        // on the main thread. A read that fails (the connection drops) is an IO failure.
        val body = try { response.body?.string() } catch (e: IOException) { return onFailure(call, e) }
        Handler(Looper.getMainLooper()).post {
            when {
                // The 504 check comes before the general 5xx branch; in the other order a gateway
                // timeout would be reported as 500.
                response.code == 504 -> {
                    listener.onFailure(
                        504,
                        "Gateway timeout.",
                        System.currentTimeMillis() - startTime
                    )
                }
                response.code >= 500 -> {
                    listener.onFailure(
                        500,
                        "Something went wrong, please try again",
                        System.currentTimeMillis() - startTime
                    )
                }
                // A null or non-object body fails isJson, so it reaches the else branch. Example:
                // a 302, or a 200 with an HTML body, is reported as 500.
                client.isJson(body) && response.code == 200 -> {
                    listener.onResponse(
                        body.takeIf { it?.isNotEmpty() == true } ?: "",
                        System.currentTimeMillis() - startTime
                    )
                }
                else -> {
                    listener.onFailure(
                        500,
                        "Something went wrong, please try again",
                        System.currentTimeMillis() - startTime
                    )
                }
            }
        }
    }

}
