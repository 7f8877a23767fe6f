package com.payu.threeDS2

import android.os.Looper
import com.payu.gateway.GatewayStandIn
import com.payu.threeDS2.config.GlobalConfig
import com.payu.threedsbase.interfaces.listeners.PaymentListener
import com.payu.threedsbase.interfaces.listeners.ResultCallback
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

/**
 * Plays the merchant app for tests and examples: its hash generator answers with SHA-512 of the
 * hash string and the test salt, and every result is recorded.
 */
open class TestMerchant(private val hasher: (String) -> String? = ::hash) : PaymentListener {
    val results = mutableListOf<Any?>()
    /**
     * Number of results already returned by await, so each call returns the next result in arrival
     * order.
     */
    private var taken = 0

    override fun generateHash(params: HashMap<String, String>, resultCallback: ResultCallback) {
        // Each parameter value is hashed on its own and the keys are kept.
        resultCallback.onHashGenerated(HashMap(params.mapValues { hasher(it.value) }))
    }

    override fun onSuccess(response: Any?) {
        results.add(response)
    }

    override fun onError(errorCode: Int, errorMessage: String?) {
        results.add("$errorCode: $errorMessage")
    }

    /** Runs the main looper, where gateway answers arrive, until a result not yet awaited is there. */
    fun await(timeoutMillis: Long = 15000): Any? {
        val end = System.currentTimeMillis() + timeoutMillis
        while (results.size <= taken && System.currentTimeMillis() < end) {
            // idle runs the tasks posted to the main looper; the sleep lets background threads get
            // on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Throws IllegalStateException when the timeout passes without a new result.
        check(results.size > taken) { "no result within $timeoutMillis ms" }
        return results[taken++]
    }

    companion object {
        /**
         * Both system properties must be set for the test run, or initialising this class fails.
         */
        val key: String = System.getProperty("gateway.merchantKey")
        private val salt: String = System.getProperty("gateway.merchantSalt")

        /**
         * The result is lowercase hex: 64 bytes of SHA-512 give 128 characters.
         */
        fun hash(hashString: String): String = MessageDigest.getInstance("SHA-512")
            .digest((hashString + salt).toByteArray())
            .joinToString("") { "%02x".format(it) }

        /** Starts the gateway stand-in and sets the merchant key the SDK sends. */
        fun setUpGateway() {
            GatewayStandIn.start()
            GlobalConfig.merchantKey = key
            GlobalConfig.merchantSalt = salt
        }
    }
}
