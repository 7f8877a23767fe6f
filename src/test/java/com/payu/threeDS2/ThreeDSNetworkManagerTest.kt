/*
 * Exercises ThreeDSNetworkManager's calls one by one against the gateway that
 * TestMerchant.setUpGateway starts, with a Robolectric activity attached before each test. Results
 * that arrive asynchronously are collected by a TestMerchant and read with await, which drives the
 * main looper. Tests that need device data call markLicensedForTest(true), initialise, and
 * generate device details before feeding them to populateSdkInfo and initiating a payment. Errors
 * arrive as "code: message" strings, which is what most assertions compare.
 */
package com.payu.threeDS2

import android.app.Activity
import com.payu.paymentparamhelper.HashType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.threeDS2.config.GlobalConfig
import com.payu.threeDS2.config.ThreeDS2Config
import com.payu.threeDS2.interfaces.listeners.ApiListener
import com.payu.threeDS2.network.ApiClient
import com.payu.threeDS2.network.ApiRequest
import com.payu.threeDS2.network.ThreeDSNetworkManager
import com.payu.threedsbase.data.ChallengeParams
import com.payu.threedsbase.data.DeviceData
import com.payu.threedsbase.data.DeviceRequest
import com.payu.threedsbase.data.SdkWarning
import com.payu.threedsbase.data.apiRequest.BinInfoRequest
import com.payu.threedsbase.data.apiResponse.ChallengeResponse
import com.payu.threedsbase.data.apiResponse.VersionResponse
import com.payu.threedsbase.enums.CardScheme
import com.payu.threedsbase.interfaces.listeners.PostDataListener
import com.payu.threedsbase.interfaces.listeners.ResultCallback
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ThreeDSNetworkManagerTest {
    private lateinit var activity: Activity
    private lateinit var config: ThreeDS2Config
    private lateinit var manager: ThreeDSNetworkManager

    @Before
    fun setUp() {
        TestMerchant.setUpGateway()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Kept as a field so a test can change it after the manager is built;
        // initialiseIsRefusedWithoutALicenceAndReportsWarningsBehindIt expects initialise to see
        // those later changes.
        config = ThreeDS2Config().apply { defaultProgressLoaderColor = "#1565C0" }
        manager = ThreeDSNetworkManager(config)
        manager.attachActivity(activity)
    }

    @After
    fun tearDown() = com.wibmo.threeds2.sdk.impl.a.markLicensedForTest(false)

    /**
     * Fills the manager's own payment params in place and returns them; the nanoTime-based txnId
     * keeps each transaction id distinct across calls in one run.
     */
    private fun cardParams(card: String) = manager.getPaymentParams().apply {
        key = TestMerchant.key
        txnId = "txn" + System.nanoTime()
        amount = "10.00"
        productInfo = "Book"
        firstName = "Asha"
        email = "asha@example.com"
        surl = "https://merchant.example/success"
        furl = "https://merchant.example/failure"
        cardNumber = card
        nameOnCard = "Asha Rao"
        cvv = "123"
        expiryMonth = "12"
        expiryYear = "2030"
    }

    /**
     * Runs the pre-payment chain in the order the manager needs: card params, then device data
     * from a successful initialise, then initiatePayment. The caller expects initiatePayment's
     * asynchronous answer to be a ChallengeResponse.
     */
    private fun initiate(card: String): ChallengeResponse {
        cardParams(card)
        manager.populateSdkInfo(licensedDeviceData())
        val merchant = TestMerchant()
        manager.initiatePayment(merchant)
        return merchant.await() as ChallengeResponse
    }

    private fun licensedDeviceData(): DeviceData {
        com.wibmo.threeds2.sdk.impl.a.markLicensedForTest(true)
        // Asserting status 0 here stops a failed initialise at its cause rather than at a later
        // missing-data error.
        assertEquals(0, manager.initialise(activity).getStatusCode())
        return manager.generateDeviceDetails(DeviceRequest(CardScheme.VISA, "2.2.0")).getResult() as DeviceData
    }

    @Test
    fun fetchBinInfoGivesTheCardsVersionResponse() {
        val merchant = TestMerchant()
        manager.fetchBinInfo(BinInfoRequest("401200"), merchant)
        // The answer comes back on the main looper, so await must run before it can be read.
        val response = merchant.await() as VersionResponse
        assertEquals("VISA", response.cardType)
        assertEquals("HDFC Bank", response.issuingBank)
        assertEquals("creditcard", response.category)
        assertEquals("2.2.0", response.getThreeDSVersion())
    }

    @Test
    fun fetchBinInfoReportsValidationHashAndGatewayErrors() {
        val merchant = TestMerchant()
        // An empty BIN gives the validation code 101, while an unknown BIN comes back with code 1
        // and the message Invalid BIN.
        manager.fetchBinInfo(BinInfoRequest(""), merchant)
        assertEquals("101: Card details cannot be null or empty", merchant.await())
        manager.fetchBinInfo(BinInfoRequest("999999"), merchant)
        assertEquals("1: Invalid BIN", merchant.await())

        // A hasher returning an empty string counts as no hash (105). A hasher that appends an
        // extra character before hashing produces a hash that is refused with code 1.
        val noHash = TestMerchant { "" }
        manager.fetchBinInfo(BinInfoRequest("401200"), noHash)
        assertEquals("105: Hash cannot be null", noHash.await())
        val wrongSalt = TestMerchant { TestMerchant.hash(it + "x") }
        manager.fetchBinInfo(BinInfoRequest("401200"), wrongSalt)
        assertEquals("1: Invalid Hash.", wrongSalt.await())

        // GlobalConfig is global, and emptying the key here is undone only because setUpGateway
        // sets it again before the next test.
        GlobalConfig.merchantKey = ""
        manager.fetchBinInfo(BinInfoRequest("401200"), merchant)
        assertEquals("102: Merchant key cannot be null or empty", merchant.await())
    }

    @Test
    fun aConnectionDroppedWhileTheAnswerIsReadIsAFailure() {
        // Port 0 picks a free port, a backlog of 1 is enough for the single request, and use
        // closes the server socket when the block ends.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            // The answer's head comes in full, then the connection drops 7 bytes into its 100-byte body.
            thread { server.accept().use { socket ->
                socket.getInputStream().bufferedReader().let { request -> while (request.readLine().isNotEmpty()) Unit }
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"data\"".toByteArray())
            } }
            val merchant = TestMerchant()
            // ApiClient is driven directly; its ApiListener callbacks are forwarded to a
            // TestMerchant only to reuse its recording and await.
            ApiClient().execute("GET", ApiRequest().apply { url = "http://${server.inetAddress.hostAddress}:${server.localPort}/" }, object : ApiListener {
                override fun onFailure(errorCode: Int, errorMessage: String?, time: Long) = merchant.onError(errorCode, errorMessage)
                override fun onResponse(responseBody: Any?, time: Long) = merchant.onSuccess(responseBody)
            })
            // The truncated body must surface as the generic failure with code 1, not as a
            // response; 5 seconds is enough since the closed socket ends the read.
            assertEquals("1: Something went wrong, please try again", merchant.await(5000))
        }
    }

    @Test
    fun aHashThatNeverArrivesTimesOut() {
        // generateHash is overridden to never answer, so the request can end only through the
        // manager's own wait for the hash.
        val unanswered = object : TestMerchant() {
            override fun generateHash(params: HashMap<String, String>, resultCallback: ResultCallback) {}
        }
        manager.fetchBinInfo(BinInfoRequest("401200"), unanswered)
        // Await gets 20 s, more than the 15 s default, to leave room for that wait to expire.
        assertEquals("1: Hash not received", unanswered.await(20000))
    }

    @Test
    fun initialiseIsRefusedWithoutALicenceAndReportsWarningsBehindIt() {
        // Without markLicensedForTest(true), initialise answers status 1; it is called a second
        // time only to read the message.
        assertEquals(1, manager.initialise(activity).getStatusCode())
        assertEquals("Invalid SDK licence", manager.initialise(activity).getMessage())

        com.wibmo.threeds2.sdk.impl.a.markLicensedForTest(true)
        val status = manager.initialise(activity)
        assertEquals(0, status.getStatusCode())
        // On success the result is a list of SdkWarning values; all() also holds when that list is
        // empty.
        assertTrue((status.getResult() as List<*>).all { it is SdkWarning })

        // With showDefaultLoader on, initialise also checks the loader's merchant name and amount:
        // 0.50 is refused as an amount, and with 10.5 the refusal moves on to the blank name.
        config.showDefaultLoader = true
        config.merchantName = "Book Shop"
        config.amount = "0.50"
        assertEquals("Invalid Amount", manager.initialise(activity).getMessage())
        config.amount = "10.5"
        config.merchantName = " "
        assertEquals("Invalid Merchant Name", manager.initialise(activity).getMessage())
    }

    @Test
    fun generateDeviceDetailsGivesEncryptedDeviceDataAndAnEphemeralKey() {
        val data = licensedDeviceData()
        // The device data carries an EC P-256 public key as x and y, and sdkEncData has five
        // dot-separated parts, the compact JWE layout.
        assertEquals("P-256", data.crv)
        assertEquals("EC", data.kty)
        assertEquals(5, data.sdkEncData!!.split(".").size)
        assertTrue(data.sdkAppId!!.isNotEmpty() && data.sdkTransId!!.isNotEmpty() && data.sdkReferenceNumber!!.isNotEmpty())
        assertTrue(data.x!!.isNotEmpty() && data.y!!.isNotEmpty())

        // generateDeviceDetails answers synchronously, so no await is needed; an unaccepted scheme
        // and a null version each have their own message.
        assertEquals("Scheme not recognised, please try with VISA or MASTERCARD.",
            manager.generateDeviceDetails(DeviceRequest(CardScheme.RUPAY, "2.2.0")).getMessage())
        assertEquals("Card scheme or ThreeDS version cannot be null",
            manager.generateDeviceDetails(DeviceRequest(CardScheme.MASTERCARD, null)).getMessage())
    }

    @Test
    fun populateSdkInfoPutsTheDeviceDataAndPlatformIntoThePostBody() {
        // A fixed hash is set directly, since this body is built without the merchant hash
        // callback.
        val params = cardParams("4012001037141112").apply { hash = "h" }
        manager.populateSdkInfo(DeviceData("app", "enc", "P-256", "EC", "x1", "y1", "trans", "ref"))
        val body = com.payu.paymentparamhelper.PaymentPostParams(params, "CC").paymentPostParams.result
        // Splits the form body at & and then at the first =, and URL-decodes each value so
        // sdk_info and sdk_platform can be parsed as JSON.
        val fields = body.split("&").associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val sdkInfo = JSONObject(fields.getValue("sdk_info"))
        assertEquals("trans", sdkInfo.getString("sdkTransID"))
        assertEquals("x1", sdkInfo.getJSONObject("sdkEphemPubKey").getString("x"))
        assertEquals("05", sdkInfo.getJSONObject("deviceRenderOptions").getJSONArray("sdkUiType").get(0))
        assertEquals("ThreeDS", JSONArray(fields.getValue("sdk_platform")).getJSONObject(0).getString("name"))
    }

    @Test
    fun initiatePaymentGivesFrictionlessOrChallengeData() {
        // The card decides the path. The first card gets challenge type Y and its referenceId is
        // stored in GlobalConfig, which authenticatePayment later reads. The second card gets C
        // with the ACS data needed to start a challenge.
        val frictionless = initiate("4012001037141112")
        assertEquals("Y", frictionless.getChallengeType())
        assertEquals(frictionless.referenceId, GlobalConfig.referenceId)

        val challenge = initiate("4111111111111111")
        assertEquals("C", challenge.getChallengeType())
        assertTrue(challenge.acsTransId.isNotEmpty() && challenge.acsSignedContent.isNotEmpty())
    }

    @Test
    fun initiatePaymentReportsABadHashAndMissingParamsOrDeviceData() {
        // Params are filled but populateSdkInfo has not run, yet the bad hash is reported first
        // with 108, so the hash is checked before sdk_info.
        cardParams("4012001037141112")
        val wrongSalt = TestMerchant { TestMerchant.hash(it + "x") }
        manager.initiatePayment(wrongSalt)
        assertEquals("108: Please check hash", wrongSalt.await())

        val merchant = TestMerchant()
        // The first pass leaves device data unset and the second sets it with an empty sdkEncData;
        // both count as missing sdk_info.
        for (encData in listOf(null, "")) {
            encData?.let { manager.populateSdkInfo(DeviceData("app", it, "P-256", "EC", "x1", "y1", "trans", "ref")) }
            manager.initiatePayment(merchant)
            assertEquals("1: Mandatory param sdk_info is missing or incomplete", merchant.await())
        }
        // Without a successful initiate, authorizePayment still reaches onSuccess, carrying a JSON
        // body whose status code is E404.
        manager.authorizePayment(merchant)
        assertEquals("E404", JSONObject(merchant.await() as String).getJSONObject("metaData").getString("statusCode"))

        // email is cleared on the manager's own params object, the one initiatePayment reads, and
        // the result is code 5001.
        manager.getPaymentParams().email = null
        manager.initiatePayment(merchant)
        assertEquals("5001: Mandatory param email is missing", merchant.await())
    }

    @Test
    fun startChallengeEndsWithTheTransactionStatus() {
        val merchant = TestMerchant()
        // After clearSession there is no transaction to challenge, so startChallenge reports code
        // 2.
        manager.clearSession()
        manager.startChallenge(activity, ChallengeParams("s", "a", "r", "c"), merchant)
        assertEquals("2: Error while creating transaction to generate device details, please try again.", merchant.await())

        val challenge = initiate("4111111111111111")
        // The four challenge values come straight from the ChallengeResponse, and the final result
        // is the transaction status Y.
        manager.startChallenge(activity, ChallengeParams(challenge.threeDSServerTransId, challenge.acsTransId,
            challenge.acsRefNumber, challenge.acsSignedContent), merchant)
        assertEquals("Y", merchant.await())
    }

    @Test
    fun authorizePaymentValidatesThenReturnsTheGatewaysBody() {
        initiate("4012001037141112")
        val merchant = TestMerchant()
        manager.authorizePayment(merchant)
        val body = JSONObject(merchant.await() as String)
        assertEquals("E000", body.getJSONObject("metaData").getString("statusCode"))

        // An empty txnId gives 104. On the next call the key is null while txnId is still empty,
        // and 102 comes back, so the key is checked before the transaction id.
        manager.getPaymentParams().txnId = ""
        manager.authorizePayment(merchant)
        assertEquals("104: Transaction id cannot be null or empty", merchant.await())
        manager.getPaymentParams().key = null
        manager.authorizePayment(merchant)
        assertEquals("102: Merchant key cannot be null or empty", merchant.await())
    }

    @Test
    fun authenticatePaymentFetchesTheAuthenticationDataOfTheReference() {
        initiate("4012001037141112")
        val merchant = TestMerchant()
        manager.authenticatePayment(merchant)
        assertEquals("SUCCESS", JSONObject(merchant.await() as String).getString("status"))

        // Overwriting the stored reference shows that authenticatePayment looks it up, and an
        // unknown one is answered with code 1.
        GlobalConfig.referenceId = "unknown-reference"
        manager.authenticatePayment(merchant)
        assertEquals("1: Reference id not found", merchant.await())
    }

    @Test
    fun generatePostDataGivesTheBodyWithTheHash() {
        val params = cardParams("4012001037141112")
        // Key, txnId, amount, product info, first name and email, followed by a run of empty
        // fields, joined by | and hashed with the salt by TestMerchant.hash.
        val expectedHash = TestMerchant.hash("${TestMerchant.key}|${params.txnId}|10.00|Book|Asha|asha@example.com|||||||||||")
        // postData is read right after the call, so the assertions rely on the listener having run
        // before generatePostData returns.
        var postData: String? = null
        manager.generatePostData(HashType.PaymentHash, TestMerchant(), object : PostDataListener {
            override fun onPostDataGenerated(generated: String?) {
                postData = generated
            }
        })
        // The & on both sides makes the match a whole hash field rather than part of another
        // value.
        assertTrue(postData!!.contains("&hash=$expectedHash&"))
        assertTrue(postData!!.contains("sdk_platform="))
    }

    @Test
    fun downloadInitializeFileStoresTheUnzippedFile() {
        manager.downloadInitializeFile("https://test.gateway.example/sdk/initialize")
        // The download is read back from the activity's files under the name initialize and must
        // already be unzipped JSON when the call returns.
        val stored = activity.openFileInput("initialize").bufferedReader().readText()
        assertTrue(JSONObject(stored).has("directoryServers"))
    }

    @Test
    fun logEventKeepsTheAnalyticsEvent() {
        manager.logEvent("Checkout", "opened")
        // Logged events are kept as JSON strings; the last one is this event, and it carries the
        // merchant key set in setUp.
        val event = JSONObject(PayUAnalytics.loggedEvents.last())
        assertEquals("opened", event.getString("event_value"))
        assertEquals(TestMerchant.key, event.getString("merchant_key"))
    }
}
