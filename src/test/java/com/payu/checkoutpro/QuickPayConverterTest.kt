/*
 * Tests how QuickPayConverter and UpiOptionBuilder turn saved quick-pay options into checkout
 * payment modes and UPI options. Shared CheckoutState fields (payment details, API layer and
 * sodexo source id) decide whether SODEXO modes appear, so tearDown clears all three after every
 * test. UPI intent options depend on which apps the Robolectric package manager reports.
 * installUpiApp therefore registers apps that answer upi: view intents.
 */
package com.payu.checkoutpro

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.text.SpannableString
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.base.models.UPIOption
import com.payu.checkoutpro.RECoverter.QuickPayConverter
import com.payu.checkoutpro.RECoverter.UpiOptionBuilder
import com.payu.checkoutpro.utils.CheckoutState
import com.payu.india.Model.PaymentDetails
import com.payu.india.Model.QuickPay.QuickPayOption
import com.payu.india.Model.SodexoDetails
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuickPayConverterTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        CheckoutState.paymentDetails = null
        CheckoutState.apiLayer = null
        CheckoutState.sodexoSourceId = null
    }

    /**
     * Registers a package with the given label and one activity whose filter takes ACTION_VIEW
     * with the upi scheme; CATEGORY_DEFAULT is needed for an implicit intent to resolve to it.
     */
    private fun installUpiApp(label: CharSequence, packageName: String) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
        val activity = ComponentName(packageName, "$packageName.PayActivity")
        // The activity is registered first, since Robolectric attaches an intent filter only to a
        // known activity.
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("upi")
        })
    }

    @Test
    fun buildPaymentModesSortsByPriorityMapsEachTypeAndDropsEmptyModes() {
        // The last argument is the priority: 10, 2, 9, 1 and 3. The expected order is card (2),
        // bnpl (3), nb (9), wallet (10), which is ascending. The upi entry at priority 1 is
        // missing because its INTENT type yields no option when no UPI app is installed, and a
        // mode with no options is dropped.
        val modes = QuickPayConverter.buildPaymentModes(context, arrayListOf(
            QuickPayOption("cashcard", "PhonePe wallet", "PPINTENT", true, null, "9876543210", "10"),
            QuickPayOption("dc", "HDFC Debit", "token-1", true, "XXXX XXXX XXXX 1112", null, "2"),
            QuickPayOption("nb", "ICICI Netbanking", "ICIB", false, null, null, "9"),
            QuickPayOption("upi", "BHIM-9876543210@upi", "INTENT", true, "9876543210@upi", null, "1"),
            QuickPayOption("bnpl", "LazyPay", "LAZYPAY", true, null, "9876543210", "3")
        ))
        assertEquals(listOf(PaymentType.CARD, PaymentType.BNPL, PaymentType.NB, PaymentType.WALLET), modes.map { it.type })
        // Every mode built from quick-pay options is flagged as a global vault mode.
        assertTrue(modes.all { it.isGlobalVaultPaymentMode })
        val card = modes[0].optionDetail!!.single() as SavedCardOption
        assertEquals("XXXX XXXX XXXX 1112", card.cardNumber)
        val bank = modes[2].optionDetail!!.single()
        // The nb entry passes false as its fourth argument and the test expects bankDown true, so
        // that flag is read inverted.
        assertTrue(bank.bankDown)
        // The bank code travels in otherParams under bankCode, not in a field of its own.
        assertEquals("ICIB", (bank.otherParams as HashMap<*, *>)["bankCode"])
    }

    @Test
    fun sodexoModesComeFirstOnlyWhenTheirConditionsHold() {
        val quickPay = arrayListOf(QuickPayOption("nb", "SBI Netbanking", "SBIB", true, null, null, "1"))
        // Payment details with a wallet URN plus a source id give two SODEXO modes ahead of the
        // saved netbanking one. The first is built from the URN, carries fetchedStatus -1 and has
        // the URN under walletUrn.
        CheckoutState.paymentDetails = PaymentDetails(true, true, SodexoDetails("urn-42"))
        CheckoutState.sodexoSourceId = "src-7"
        val modes = QuickPayConverter.buildPaymentModes(context, quickPay)
        assertEquals(listOf(PaymentType.SODEXO, PaymentType.SODEXO, PaymentType.NB), modes.map { it.type })
        val byUrn = modes[0].optionDetail!!.single() as SodexoCardOption
        assertEquals(-1, byUrn.fetchedStatus)
        assertEquals("urn-42", (byUrn.otherParams as HashMap<*, *>)["walletUrn"])

        // Second case: a merchant walletUrn in the API layer's params and no source id, with the
        // earlier payment details still set. Only netbanking is expected, so no SODEXO mode is
        // built under these conditions.
        CheckoutState.apiLayer = CheckoutProApiLayer(context, com.payu.ui.CheckoutTestMerchant()).apply {
            payUPaymentParams = PayUPaymentParams().apply { additionalParams = mapOf("walletUrn" to "merchant-urn") }
        }
        CheckoutState.sodexoSourceId = null
        assertEquals(listOf(PaymentType.NB), QuickPayConverter.buildPaymentModes(context, quickPay).map { it.type })
    }

    @Test
    fun buildUpiOptionsGivesCollectOptionsAndIntentOptionsOfInstalledApps() {
        // A COLLECT option gives one UPI option carrying the VPA, with bankCode taken from the
        // part of the display name before the hyphen.
        val collect = UpiOptionBuilder.buildUpiOptions(context,
            QuickPayOption("upi", "GooglePay-okaxis", "COLLECT", true, "asha@okaxis", null, "1")).single() as UPIOption
        assertEquals(PaymentType.UPI, collect.paymentType)
        assertEquals("asha@okaxis", collect.vpa)
        assertEquals("GooglePay", collect.bankCode)

        val intent = QuickPayOption("upi", "GooglePay-okaxis", "INTENT", true, "asha@okaxis", null, "1")
        // An INTENT option depends on installed apps; with none it yields an empty list.
        assertTrue(UpiOptionBuilder.buildUpiOptions(context, intent).isEmpty())
        // Two apps are installed but only one option comes back, and its bankName comes from the
        // option's display name, not from the app's own label. The first app's label is a
        // SpannableString, so this also checks that a styled label is handled.
        installUpiApp(SpannableString("PhonePe"), "com.phonepe.app") // a styled label
        installUpiApp("GPay", "com.google.android.apps.nbu.paisa.user")
        val app = UpiOptionBuilder.buildUpiOptions(context, intent).single() as UPIOption
        assertEquals(PaymentType.UPI_INTENT, app.paymentType)
        assertEquals("com.google.android.apps.nbu.paisa.user", app.packageName)
        assertEquals("GooglePay", app.bankName)
    }
}
