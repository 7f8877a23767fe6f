package com.payu.threedsui

import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.payu.paymentparamhelper.HashType
import com.payu.threedsbase.data.DeviceRequest
import com.payu.threedsbase.enums.CardScheme
import com.payu.threedsbase.enums.FlowStep
import com.payu.threedsbase.interfaces.listeners.PostDataListener
import com.payu.threedsui.viewmodel.ErrorListener
import com.payu.threedsui.viewmodel.ThreeDsViewModel
import com.payu.threedsui.webivew.PaymentWebBridge
import com.payu.threedsui.webivew.PaymentWebChromeClient

/**
 * The 3DS flow screen: owns the view model and runs each step as the one before it reports, from
 * BIN info to authorization; a retry opens the 3DS1 page.
 */
class ThreeDsActivity : AppCompatActivity() {
    private lateinit var viewModel: ThreeDsViewModel
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView
    /**
     * Null until the 3DS1 page opens; only then does onSaveInstanceState have page state to save.
     */
    private var page: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progress = ProgressBar(this)
        status = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(progress)
            addView(status)
        })
        // startPayment must have run in this process: getSession requires a session.
        val session = ThreeDsSdk.getSession()
        // Attached before any step runs, so the challenge and markFlowCompleted find this screen;
        // a rebuilt screen replaces the earlier one.
        session.attachActivity(this)
        viewModel = ViewModelProvider(this).get(ThreeDsViewModel::class.java)
        viewModel.loading.observe(this, Observer { progress.visibility = if (it) View.VISIBLE else View.GONE })
        viewModel.statusMessage.observe(this, Observer { status.text = it })
        // A rebuilt screen gets each held value again: an observer acts only in the step that set it.
        viewModel.versionResponse.observe(this, Observer { version ->
            if (viewModel.flowType != FlowStep.BinInfo || viewModel.pArqResponse.value != null) return@Observer
            // First scheme whose name starts with the upper-cased card type, e.g. "master" gives
            // MASTERCARD; no match gives null. Skipped once device details exist.
            val scheme = CardScheme.values().firstOrNull { it.name.startsWith(version.cardType.uppercase()) }
            viewModel.initialiseSdk(this, DeviceRequest(scheme, version.getThreeDSVersion()))
        })
        viewModel.pArqResponse.observe(this, Observer {
            if (viewModel.flowType != FlowStep.BinInfo) return@Observer
            // SDK info goes into the payment params before InitiatePayment reads them.
            session.populateSdkInfo(it)
            viewModel.startFlow(FlowStep.InitiatePayment)
        })
        viewModel.challengeResponse.observe(this, Observer {
            // Frictionless and challenge responses both move on to ChallengeFlow; the type is not
            // checked here.
            if (viewModel.flowType == FlowStep.InitiatePayment) viewModel.startFlow(FlowStep.ChallengeFlow)
        })
        // Full screen and dialog results both lead to authorization; they differ only in how
        // success is shown.
        viewModel.fullScreenRequested.observe(this, Observer {
            if (viewModel.flowType != FlowStep.ChallengeFlow) return@Observer
            status.text = AUTHENTICATED
            viewModel.startFlow(FlowStep.AuthorizePayment)
        })
        viewModel.dialogRequested.observe(this, Observer {
            if (viewModel.flowType != FlowStep.ChallengeFlow) return@Observer
            AlertDialog.Builder(this).setMessage(AUTHENTICATED).show()
            viewModel.startFlow(FlowStep.AuthorizePayment)
        })
        // The 3DS1 page is posted once, in the step that asked for it; a rebuilt screen restores it from saved state.
        viewModel.retryRequested.observe(this, Observer {
            // openThreeDs1Page sets flowType to null once it posts, so a rebuilt screen that gets
            // this event again restores instead of posting.
            openThreeDs1Page(session, if (viewModel.flowType == FlowStep.BinInfo) null else savedInstanceState ?: Bundle())
        })
        // Only a first creation starts the flow; a rebuilt screen resumes from the view model's
        // held values.
        if (savedInstanceState == null) viewModel.startFlow(FlowStep.BinInfo)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Before the 3DS1 page opens, page is null and nothing is saved.
        page?.saveState(outState)
    }

    /**
     * The 3DS1 payment page in a WebView below the status text, which shows the page's load error; the page
     * reports its result through PaymentWebBridge. It is posted, ending the 3DS2 steps, or restored from savedState.
     */
    private fun openThreeDs1Page(session: ThreeDsFlowSession, savedState: Bundle?) {
        val errorListener = ErrorListener(viewModel)
        val webView = WebView(this)
        // The page's script needs JavaScript to reach the bridge.
        webView.settings.javaScriptEnabled = true
        // The page's script reaches the bridge under the name BRIDGE_NAME.
        webView.addJavascriptInterface(PaymentWebBridge(this), BRIDGE_NAME)
        webView.webChromeClient = PaymentWebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            // Called for any failed request of the page, subresources included, not only the main
            // document.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError) {
                errorListener.onError(error.description.toString())
            }
        }
        (status.parent as LinearLayout).addView(webView,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // Kept so onSaveInstanceState can save the page and the post-data callback can find it.
        page = webView
        if (savedState != null) {
            webView.restoreState(savedState)
            // A restored page is not posted again, so the payment is not submitted twice.
            return
        }
        // Null ends the 3DS2 steps: step observers ignore further values and makeApiCall does
        // nothing.
        viewModel.flowType = null
        // The gateway host follows the config's production flag.
        val url = if (session.config.isProduction) "https://secure.gateway.example/_payment"
        else "https://test.gateway.example/_payment"
        // The view model is the PaymentListener asked for the payment hash.
        session.generatePostData(HashType.PaymentHash, viewModel, object : PostDataListener {
            // A screen rebuilt while the hash was pending has its own page: the data goes to the one on screen.
            override fun onPostDataGenerated(postData: String?) =
                (session.activity as ThreeDsActivity).page!!.postUrl(url, postData.orEmpty().toByteArray())
        })
    }

    companion object {
        /**
         * Public: the page's script calls the bridge by this name.
         */
        const val BRIDGE_NAME = "PaymentBridge"
        private const val AUTHENTICATED = "Authentication successful"
    }
}
