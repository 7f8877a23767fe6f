/*
 * Walks the same ThreeDSNetworkManager calls as the tests, in the order a merchant app makes them,
 * and prints each result instead of asserting. Asynchronous results are read with
 * TestMerchant.await between calls. Steps that need an earlier result are skipped with a printed
 * note when that result is missing, so the run always reaches the end.
 */
package com.payu.threeDS2

import android.app.Activity
import com.payu.paymentparamhelper.HashType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.threeDS2.config.ThreeDS2Config
import com.payu.threeDS2.network.ThreeDSNetworkManager
import com.payu.threedsbase.data.ChallengeParams
import com.payu.threedsbase.data.DeviceData
import com.payu.threedsbase.data.DeviceRequest
import com.payu.threedsbase.data.apiRequest.BinInfoRequest
import com.payu.threedsbase.data.apiResponse.ChallengeResponse
import com.payu.threedsbase.enums.CardScheme
import com.payu.threedsbase.interfaces.listeners.PostDataListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Example: a merchant app runs each 3DS2 SDK core job on a test card against the gateway stand-in
 * and prints the results. Run: mvn -B test -Dtest=ThreeDs2CoreExample
 */
@RunWith(RobolectricTestRunner::class)
class ThreeDs2CoreExample {

    @Test
    fun run() {
        TestMerchant.setUpGateway()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = ThreeDSNetworkManager(ThreeDS2Config().apply { defaultProgressLoaderColor = "#1565C0" })
        manager.attachActivity(activity)
        val merchant = TestMerchant()
        // These are the manager's own params, so every later call reads these fields; the
        // time-based txnId differs from run to run.
        manager.getPaymentParams().apply {
            key = TestMerchant.key
            txnId = "example" + System.currentTimeMillis()
            amount = "499.00"
            productInfo = "Headphones"
            firstName = "Asha"
            email = "asha@example.com"
            surl = "https://merchant.example/success"
            furl = "https://merchant.example/failure"
            cardNumber = "4012001037141112"
            nameOnCard = "Asha Rao"
            cvv = "123"
            expiryMonth = "12"
            expiryYear = "2030"
        }

        manager.fetchBinInfo(BinInfoRequest("401200"), merchant)
        println("1. BIN info: " + merchant.await())
        // markLicensedForTest is not called here, so initialise may refuse. Device details are
        // generated only on status 0, because they need an initialised SDK.
        val initialised = manager.initialise(activity)
        println("2. Initialise: $initialised")
        if (initialised.getStatusCode() == 0) {
            val deviceDetails = manager.generateDeviceDetails(DeviceRequest(CardScheme.VISA, "2.2.0"))
            println("3. Device details: $deviceDetails")
            manager.populateSdkInfo(deviceDetails.getResult() as DeviceData)
            println("4. SDK info: " + manager.getPaymentParams().getSdkInfo()?.toJson())
        } else {
            println("3. Device details and 4. SDK info: need the initialised (licensed) 3DS SDK")
        }
        // initiatePayment runs either way; without sdk_info the answer is an error string rather
        // than a ChallengeResponse.
        manager.initiatePayment(merchant)
        val challenge = merchant.await()
        println("5. Initiate payment: $challenge")
        // Only a ChallengeResponse carries the values startChallenge needs. Authorize and
        // authenticate follow it because they use the reference the initiate stored.
        if (challenge is ChallengeResponse) {
            manager.startChallenge(activity, ChallengeParams(challenge.threeDSServerTransId, challenge.acsTransId,
                challenge.acsRefNumber, challenge.acsSignedContent), merchant)
            println("6. Challenge: " + merchant.await())
            manager.authorizePayment(merchant)
            println("7. Authorize: " + merchant.await())
            manager.authenticatePayment(merchant)
            println("8. Authenticate: " + merchant.await())
        } else {
            println("6.-8. Challenge, authorize and authenticate: need the initiated payment, refused: $challenge")
        }
        // generatePostData asks the merchant for the hash and hands the finished body to the
        // listener.
        manager.generatePostData(HashType.PaymentHash, merchant, object : PostDataListener {
            override fun onPostDataGenerated(postData: String?) = println("9. Post data: $postData")
        })
        manager.downloadInitializeFile("https://test.gateway.example/sdk/initialize")
        // Read from the activity's storage, where downloadInitializeFile wrote it under the name
        // initialize.
        println("10. Initialize file: " + activity.openFileInput("initialize").bufferedReader().readText())
        manager.logEvent("Example", "finished")
        println("11. Debug " + manager.isDebugEnabled() + ", fallback to 3DS1 " + manager.isFallbackTo3DS1Enabled()
            + ", analytics events kept: " + PayUAnalytics.loggedEvents.size)
        // Drops the transaction the manager holds; after clearSession, startChallenge has none to
        // use.
        manager.clearSession()
    }
}
