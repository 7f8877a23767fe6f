/*
 * Robolectric tests that drive the checkout's first screen of payment options through a
 * CheckoutTestMerchant. Each test opens a checkout and usually removes the auto-applied offer so
 * that every other option is listed. Some tests then sign in to the vault. The tests tap rows and
 * run the main looper through waitFor until a screen, a dialog or one of the merchant's recorded
 * events appears. The extension helpers read texts and visibility, find the fragment on top of the
 * checkout container and fetch the activity's OfferViewModel. The offer and vault state is global,
 * so tearDown clears it after each test.
 */
package com.payu.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.payu.base.models.SodexoCardOption
import com.payu.ui.CheckoutTestMerchant.Companion.answerUpiApp
import com.payu.ui.CheckoutTestMerchant.Companion.installUpiApp
import com.payu.ui.CheckoutTestMerchant.Companion.names
import com.payu.ui.CheckoutTestMerchant.Companion.rows
import com.payu.ui.CheckoutTestMerchant.Companion.tap
import com.payu.ui.CheckoutTestMerchant.Companion.waitFor
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.customViews.LoadingDialog
import com.payu.ui.view.fragments.CardListFragment
import com.payu.ui.view.fragments.CheckoutPaymentOptionsFragment
import com.payu.ui.view.fragments.ManageSavedOptionsFragment
import com.payu.ui.view.fragments.PaymentFormFragment
import com.payu.ui.view.fragments.WalletFragment
import com.payu.ui.viewmodel.CardHeightViewModel
import com.payu.ui.viewmodel.OfferViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.payu.checkoutpro.vault.GlobalVaultSignIn
import org.robolectric.shadows.ShadowDialog

/**
 * JUnit 4 builds a new instance for every test, so each test starts with a new merchant and an
 * empty events list.
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutPaymentOptionsTest {
    private val merchant = CheckoutTestMerchant()

    /**
     * reset clears the selected offer fields held in InternalConfig and signs out of the vault for
     * the whole application, so neither an offer nor a sign-in carries over into the next test.
     */
    @After
    fun tearDown() = merchant.reset()

    /**
     * ViewModelProvider scopes the model to this activity, so repeated calls return the same
     * OfferViewModel instance for one checkout.
     */
    private fun CheckoutActivity.viewModel() = ViewModelProvider(this).get(OfferViewModel::class.java)

    /**
     * The !! makes a missing view fail the test at once, instead of letting a null reach the
     * comparison.
     */
    private fun CheckoutActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun CheckoutActivity.visible(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    /**
     * With an offer in force, the other options list shows only the options the offer qualifies
     * for, for example just "Net Banking" at 500.00. Waiting for more than one row therefore shows
     * that the removal has taken effect.
     */
    private fun CheckoutActivity.removeOffer() {
        findViewById<View>(R.id.tvRemoveOfferButton)!!.performClick()
        waitFor { names(this, R.id.rv_other_options).size > 1 }
    }

    /**
     * Taps the unlock prompt in the recommended list. The saved quick options appear only after
     * sign-in completes, which is why the wait checks that list.
     */
    private fun CheckoutActivity.signIn() {
        tap(this, R.id.rvrecommendedoptions, getString(R.string.payu_unlock_saved_option))
        waitFor { names(this, R.id.rv_quick_options).isNotEmpty() }
    }

    /**
     * Returns the fragment on top of the container, so a test can tell which screen is showing.
     */
    private fun CheckoutActivity.current() = supportFragmentManager.findFragmentById(R.id.checkoutContainer)

    @Test
    fun listsRecommendedSavedAndOtherOptions() {
        val checkout = merchant.open()
        checkout.removeOffer()
        // Before sign-in, the unlock prompt is the first recommended row.
        assertEquals(checkout.getString(R.string.payu_unlock_saved_option), names(checkout, R.id.rvrecommendedoptions)[0])
        // The full list of other options, in this order, which is shown once the offer has been
        // removed.
        assertEquals(listOf("Credit / Debit Cards", "Net Banking", "UPI", "Wallets", "Pay Later", "Sodexo"),
            names(checkout, R.id.rv_other_options))
        // After sign-in, the vault header shows the payer's phone with the +91 prefix, and a saved
        // bank takes the first recommended slot.
        checkout.signIn()
        assertEquals("+91 9876543210", checkout.text(R.id.tvGlobalVaultPhoneNumber))
        assertEquals("HDFC Bank", names(checkout, R.id.rvrecommendedoptions)[0])

        // A checkout with SI params hides the recommended section. Its summary title is the
        // productInfo that open() always sets.
        val si = CheckoutTestMerchant().open { siParams = "{\"billingCycle\":\"MONTHLY\"}" }
        assertFalse(si.visible(R.id.inrecommendedoption))
        assertEquals("Running shoes", si.text(R.id.tv_si_summary_title))
    }

    @Test
    fun savedOptionPaysThroughTheGateway() {
        val checkout = merchant.open()
        checkout.removeOffer()
        checkout.signIn()
        // Only rows attached to the RecyclerView can be found by tap, so the list is expanded
        // first to bring the wanted row into view.
        checkout.findViewById<View>(R.id.tvViewAll)!!.performClick()
        waitFor { names(checkout, R.id.rv_quick_options).contains("ICICI Bank") }
        tap(checkout, R.id.rv_quick_options, "ICICI Bank")
        waitFor { merchant.events.isNotEmpty() }
        // single() also fails unless exactly one event was recorded. The event itself is the
        // assertion message, so a failure shows what the gateway answered.
        assertTrue(merchant.events.single(), merchant.events.single().contains("\"status\":\"success\""))
        // A successful payment closes the checkout.
        assertTrue(checkout.isFinishing)
    }

    @Test
    fun viewAllExpandsAndCollapsesTheSavedOptions() {
        val checkout = merchant.open()
        checkout.removeOffer()
        checkout.signIn()
        // Collapsed, the saved list shows 2 rows. Expanded, it shows 5, and the toggle's label
        // changes to "view less". A second click collapses the list back to 2.
        assertEquals(2, names(checkout, R.id.rv_quick_options).size)
        checkout.findViewById<View>(R.id.tvViewAll)!!.performClick()
        waitFor { names(checkout, R.id.rv_quick_options).size == 5 }
        assertEquals(checkout.getString(R.string.payu_view_less), checkout.text(R.id.tvViewAll))
        checkout.findViewById<View>(R.id.tvViewAll)!!.performClick()
        waitFor { names(checkout, R.id.rv_quick_options).size == 2 }
    }

    @Test
    fun manageOptionsAndCardListOpenWithTheSavedOptions() {
        val checkout = merchant.open()
        checkout.removeOffer()
        checkout.signIn()
        // The manage icon replaces the options screen with the list of saved options, shown in the
        // order below.
        checkout.findViewById<View>(R.id.ivManageOption)!!.performClick()
        waitFor { checkout.current() is ManageSavedOptionsFragment }
        assertEquals(listOf("HDFC Bank Debit Card", "PhonePe", "ICICI Bank", "LazyPay"), names(checkout, R.id.rvManageOptions))

        checkout.onBackPressed()
        waitFor { checkout.current() is CheckoutPaymentOptionsFragment }
        checkout.findViewById<View>(R.id.ivGvSettings)!!.performClick()
        // Dialogs can be shown after a delay, so the test waits until the latest dialog is the
        // settings sheet, which it recognises by its manage-cards button. requireViewById then
        // throws if that button is gone.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnGvManageCards) != null }
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.btnGvManageCards).performClick()
        waitFor { checkout.current() is CardListFragment }
        // The card list shows only the saved cards, not the other saved options.
        assertEquals(listOf("HDFC Bank Debit Card"), names(checkout, R.id.rvSavedCards))
        // The card list publishes its container's measured height through the activity-scoped
        // CardHeightViewModel.
        val height = ViewModelProvider(checkout).get(CardHeightViewModel::class.java).height.value
        assertEquals(checkout.findViewById<View>(R.id.cardContainer)!!.measuredHeight, height)
        checkout.onBackPressed()
        waitFor { checkout.current() is CheckoutPaymentOptionsFragment }
        // Running the looper until it is idle flushes any queued fragment transaction. The check
        // that follows shows that back from the card list does not later move away from the
        // options screen.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("back from the card list stays on L1", checkout.current() is CheckoutPaymentOptionsFragment)
    }

    @Test
    fun offerBannerShowsRemovesAndReportsOffers() {
        val checkout = merchant.open()
        // At the default 500.00, the net banking offer is applied on open, and it limits the other
        // options to net banking.
        assertEquals("10% off on Net Banking", checkout.text(R.id.tvOfferTitle))
        assertEquals(listOf("Net Banking"), names(checkout, R.id.rv_other_options))
        tap(checkout, R.id.rv_other_options, "Net Banking")
        waitFor { checkout.rows().contains("All banks") }
        // Opening the option first checks the offer, which shows a LoadingDialog. One second later
        // on the looper's clock, that dialog has closed itself.
        assertTrue("the offer was checked for the option", ShadowDialog.getLatestDialog() is LoadingDialog)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertFalse("the spinner closes itself", ShadowDialog.getLatestDialog().isShowing)

        // From 10000 the gateway also gives the SKU offer (cards and EMI), so net banking no longer qualifies.
        val offers = CheckoutTestMerchant().open(amount = "10000.00")
        // With two offers in force, the banner uses the "applied" string with the count 2 instead
        // of a single offer title.
        assertEquals(offers.getString(R.string.payu_offer_applied_text, "2"), offers.text(R.id.tvOfferTitle))
        assertEquals(listOf("Credit / Debit Cards", "Net Banking", "EMI"), names(offers, R.id.rv_other_options))
        // An option that no offer in force covers is refused with a snackbar, and the checkout
        // stays on the options screen.
        tap(offers, R.id.rv_other_options, "Net Banking")
        waitFor { ViewUtils.snackBar?.text == "Offer not applicable on this payment option" }
        assertTrue(offers.current() is CheckoutPaymentOptionsFragment)
        offers.findViewById<View>(R.id.tvOfferDetails)!!.performClick()
        waitFor { offers.rows().isNotEmpty() }
        // The offer details list both offers. The rows are compared as a set because their order
        // is not asserted.
        assertEquals(setOf("10% off on Net Banking", "Free earphones with this order"), offers.rows().toSet())
        offers.onBackPressed()
        waitFor { offers.current() is CheckoutPaymentOptionsFragment }
        offers.removeOffer()
        // Once the offer is removed, the banner for changing the offer is hidden.
        assertFalse(offers.visible(R.id.changeOfferOption))

        // The amount is written with the letter O in place of zeros. open() then returns when the
        // "Invalid amount" snackbar appears, because its wait accepts a snackbar instead of the
        // options layout.
        CheckoutTestMerchant().open(amount = "5OO")
        assertEquals("Invalid amount", ViewUtils.snackBar!!.text)
    }

    @Test
    fun vaultSheetsAndSignOut() {
        val checkout = merchant.open()
        checkout.removeOffer()
        checkout.signIn()
        // The result info opens a sheet, recognised by its close button. The settings icon then
        // opens the sheet that holds logout.
        checkout.findViewById<View>(R.id.tvGvUnlockSavedOptionsResultInfo)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnGvClose) != null }
        checkout.findViewById<View>(R.id.ivGvSettings)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnGvLogout) != null }
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.btnGvLogout).performClick()
        // After logout the phone header hides, the stored user token is empty and the quick
        // options disappear.
        waitFor { !checkout.visible(R.id.phonesettinglayout) }
        assertEquals(null, com.payu.ui.model.utils.Utils.getGlobalVaultStoredUserToken(checkout).first)
        assertFalse(checkout.visible(R.id.rlQuickOptionLayout))

        // After signing in again, going into the net banking list and back again must not sign the
        // payer out. The stored token is still the payer's phone.
        checkout.signIn()
        tap(checkout, R.id.rv_other_options, "Net Banking")
        waitFor { checkout.rows().contains("All banks") }
        checkout.onBackPressed()
        waitFor { checkout.current() is CheckoutPaymentOptionsFragment }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("still signed in", "9876543210", com.payu.ui.model.utils.Utils.getGlobalVaultStoredUserToken(checkout).first)
    }

    @Test
    fun sodexoLoadsTheShortfallAndPays() {
        val checkout = merchant.open()
        checkout.removeOffer()
        tap(checkout, R.id.rv_other_options, "Sodexo")
        // That option opens a bottom sheet, recognised by its Load and Pay button, which shows the
        // card balance.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnLoadAndPay) != null }
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Balance: ₹250.00", sheet.requireViewById<TextView>(R.id.tvClwBalance).text)
        sheet.requireViewById<View>(R.id.btnLoadAndPay).performClick()
        waitFor { merchant.events.isNotEmpty() }
        // The cast fails unless the selected option is a SodexoCardOption. Its load amount, 250.0,
        // is the amount the event reports as load_amount.
        assertEquals("250.0", (checkout.viewModel().selectedPaymentOption as SodexoCardOption).loadAmount)
        assertTrue(merchant.events.single(), merchant.events.single().startsWith("success: ") && "\"load_amount\":\"250.0\"" in merchant.events.single())
    }

    @Test
    @Config(qualifiers = "w960dp")
    fun recommendedUpiIdWalletAndEmiAskForTheirInputFirst() {
        // Each pair is an amount and a recommended row. The bank row only appears at 3000.00,
        // while the UPI ID and wallet rows appear at 500.00.
        for ((amount, name) in listOf("500.00" to "UPI ID", "500.00" to "PhonePe", "3000.00" to "HDFC Bank")) {
            val checkout = CheckoutTestMerchant().open(amount)
            checkout.removeOffer()
            tap(checkout, R.id.rvrecommendedoptions, name)
            // Either input screen can open. The bank row leads to the payment form, while the
            // other two open a screen whose field label is the UPI ID or the mobile number.
            waitFor { checkout.current() is WalletFragment || checkout.current() is PaymentFormFragment }
            if (name == "HDFC Bank") assertTrue(checkout.current() is PaymentFormFragment)
            else assertEquals(checkout.getString(if (name == "UPI ID") R.string.payu_upi_id else R.string.payu_mobile_number),
                checkout.text(R.id.tvPhoneNumberLabel))
        }
    }

    @Test
    fun savedUpiIdAndUpiAppPay() {
        // Installs an app that answers upi: links, so the saved app option can be paid through it.
        installUpiApp("GPay", "com.google.android.apps.nbu.paisa.user")
        // Each pair is a saved option and a fragment that its success event must contain.
        for ((name, paid) in listOf("UPI ID" to "\"mode\":\"UPI\",\"bankcode\":\"UPI\"", "GooglePay" to "Status=SUCCESS")) {
            val payer = CheckoutTestMerchant()
            // This phone's vault holds the saved UPI options. Each round uses a new merchant, so
            // that round's events start empty.
            val checkout = payer.open(phone = "9123456789")
            checkout.removeOffer()
            checkout.signIn()
            checkout.findViewById<View>(R.id.tvViewAll)!!.performClick()
            waitFor { names(checkout, R.id.rv_quick_options).contains(name) }
            tap(checkout, R.id.rv_quick_options, name)
            if (name == "UPI ID") {
                // The sheet opens once the saved ID has been resolved to its holder's name.
                waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvUpiName)?.text == "Asha Rao" }
                // Editing starts from the saved ID, which can be verified again as it is.
                val sheet = ShadowDialog.getLatestDialog()
                sheet.requireViewById<View>(R.id.ivEditPhoneAndUPI).performClick()
                assertEquals("asha.rao@okaxis", sheet.requireViewById<TextView>(R.id.etPhoneAndUPI).text.toString())
                // The field is prefilled with the saved ID, and Verify is enabled without any
                // edit. Proceed is only enabled after verification.
                assertTrue(sheet.requireViewById<View>(R.id.tvVerifyBtn).isEnabled)
                sheet.requireViewById<View>(R.id.tvVerifyBtn).performClick()
                waitFor { sheet.requireViewById<View>(R.id.btnProceedToPay).isEnabled }
                sheet.requireViewById<View>(R.id.btnProceedToPay).performClick()
            } else checkout.answerUpiApp("txnId=T1&responseCode=00&Status=SUCCESS")
            waitFor { payer.events.isNotEmpty() }
            assertTrue(payer.events.single(), payer.events.single().startsWith("success") && payer.events.single().contains(paid))
            // The next round signs in again from an unsigned state, because tearDown runs only
            // once, after the whole test.
            GlobalVaultSignIn.signOut(checkout)
        }
    }

    @Test
    fun backPressGoesThroughTheApiLayer() {
        val checkout = merchant.open()
        // Back on the options screen reports a cancel with isTxnInitiated false as the only event,
        // then closes the checkout.
        checkout.onBackPressed()
        assertEquals(listOf("cancel: false"), merchant.events)
        assertTrue(checkout.isFinishing)
    }
}
