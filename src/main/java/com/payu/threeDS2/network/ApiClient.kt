/*
 * Builds and sends one HTTP request from an ApiRequest and reports the result to an ApiListener. A
 * missing body or URL is reported at once; network results arrive later through ApiCallback. POST
 * sends the body form-encoded, and any other method string is sent as a GET with its params in the
 * query string. Each call builds its own OkHttpClient with 10-second read, connect and write
 * timeouts.
 */
package com.payu.threeDS2.network

import com.payu.threeDS2.interfaces.listeners.ApiListener
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class ApiClient {
    private var call: Call? = null

    /**
     * Returns true only when str parses as a JSON object. A JSON array, plain text, null or any
     * parse exception gives false. ApiCallback uses this check to accept a 200 response.
     */
    internal fun isJson(str: String?): Boolean {
        return try {
            JSONObject(str)
            true
        } catch (exp: Exception) {
            false
        }
    }

    fun execute(httpMethod: String, request: ApiRequest, apiListener: ApiListener) {
        val startTime = System.currentTimeMillis()
        // A validation failure calls the listener synchronously on the caller's thread with code
        // 1, unlike network results, which ApiCallback posts to the main thread.
        if (httpMethod == "POST" && (request.body == null || request.body == "")) {
            apiListener.onFailure(1, "Request body missing", System.currentTimeMillis() - startTime)
            return
        }

        if (request.url == null || request.url == "") {
            apiListener.onFailure(1, "API endpoint path missing", System.currentTimeMillis() - startTime)
            return
        }

        val client = OkHttpClient.Builder()
            .readTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()

        val mediaType = "application/x-www-form-urlencoded".toMediaTypeOrNull()
        val builder = Request.Builder()
            .addHeader("accept", "application/json")

        // The !! on body and url holds because the checks above return early when either is null
        // or empty.
        if (httpMethod == "POST") {
            builder.post(request.body!!.toRequestBody(mediaType)).url(request.url!!)
        } else {
            // GET: params go into the query string, trailing '&' dropped
            var listParams = ""
            request.params?.forEach {
                listParams = listParams + "${it.key}=" + it.value + "&"
            }

            val endPoint = request.url + "?" + listParams.dropLast(1)
            builder.url(endPoint)

        }
        // Custom headers are added after the accept header.
        request.headers?.forEach {
            builder.addHeader(it.key, it.value)
        }

        call = client.newCall(builder.build())
        call?.enqueue(ApiCallback(apiListener, startTime, this))

    }


}
