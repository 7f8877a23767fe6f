package com.payu.threeDS2.network

/** One gateway call: its URL, and a form body (POST) or query params (GET), with headers. */
class ApiRequest {
    var url: String? = null
    var body: String? = null
    var params: Map<String, Any>? = null
    /**
     * Every field defaults to null; null headers and params are allowed.
     */
    var headers: Map<String, String>? = null
}
