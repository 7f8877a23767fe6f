/*
 * Drives the card screen, reached from the checkout's other options, with a fresh
 * CheckoutTestMerchant per test, and reads each payment outcome from its events list. checkout and
 * openCards open the screen step by step, waiting on lists and fragments through waitFor before
 * tapping. The type helpers feed text one character at a time so that the field formatters and
 * validators see each keystroke. The assertions cover formatting, error messages, when Pay is
 * enabled, tooltips, sheets, EMI and offers. tearDown clears state held outside the activity so
 * that one test cannot leak into the next.
 */
package com.payu.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.CustomNote
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentType
import com.payu.checkoutpro.vault.GlobalVaultSignIn
import com.payu.ui.CheckoutTestMerchant.Companion.names
import com.payu.ui.CheckoutTestMerchant.Companion.tap
import com.payu.ui.CheckoutTestMerchant.Companion.waitFor
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.fragments.PaymentFragment
import com.payu.ui.viewmodel.OfferViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The card screen (PaymentFragment) from the checkout's other options, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class CardPaymentTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own merchant and its own
     * events list.
     */
    private val merchant = CheckoutTestMerchant()

    @After
    fun tearDown() {
        // InternalConfig and ViewUtils are reached through their types rather than through an
        // activity, so their flag and tooltip would otherwise carry over into the next test.
        merchant.reset()
        InternalConfig.isPaymentOptionSelected = false
        ViewUtils.hideToolTip()
    }

    /** The checkout without its auto-applied offer (unless asked to keep it), signed in to the vault if asked. */
    private fun checkout(amount: String = "500.00", signIn: Boolean = false, phone: String = "9876543210", offer: Boolean = false): CheckoutActivity {
        val checkout = merchant.open(amount, phone)
        // Removing the auto-applied offer changes which options are listed; waiting for more than
        // one entry makes sure the list has filled in before anything is tapped.
        if (!offer) checkout.findViewById<View>(R.id.tvRemoveOfferButton)!!.performClick()
        waitFor { names(checkout, R.id.rv_other_options).size > 1 }
        if (signIn) {
            // Tapping the unlock entry starts vault sign-in, and the quick options list filling in
            // marks that sign-in has finished.
            tap(checkout, R.id.rvrecommendedoptions, checkout.getString(R.string.payu_unlock_saved_option))
            waitFor { names(checkout, R.id.rv_quick_options).isNotEmpty() }
        }
        return checkout
    }

    /** Then the card screen, opened from the other options ("before" runs first). */
    private fun openCards(amount: String = "500.00", phone: String = "9876543210", offer: Boolean = false, before: CheckoutActivity.() -> Unit = {}) =
        checkout(amount, phone = phone, offer = offer).apply {
            // Runs on the checkout before the card entry is tapped, so any sign-in or config
            // change is already in place when the card screen builds.
            before()
            tap(this, R.id.rv_other_options, "Credit / Debit Cards")
            waitFor { screen() is PaymentFragment }
        }

    /**
     * The card screen counts as open when PaymentFragment is the fragment in checkoutContainer.
     */
    private fun CheckoutActivity.screen() = supportFragmentManager.findFragmentById(R.id.checkoutContainer)

    private fun CheckoutActivity.offers() = ViewModelProvider(this).get(OfferViewModel::class.java)

    /**
     * Appending one character at a time fires the text watchers on every keystroke, the way a user
     * would; for example, "1230" in the expiry field becomes "12/30".
     */
    private fun CheckoutActivity.type(id: Int, text: String) = text.forEach { findViewById<EditText>(id)!!.text.append(it) }

    private fun CheckoutActivity.retype(id: Int, text: String) {
        // type only appends, so the field is cleared first to replace any earlier entry.
        findViewById<EditText>(id)!!.text.clear()
        type(id, text)
    }

    private fun CheckoutActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun CheckoutActivity.visible(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    private fun CheckoutActivity.payEnabled() = findViewById<View>(R.id.btnPay)!!.isEnabled

    /** A tap a second after the last one (the screen ignores quicker repeats). */
    private fun CheckoutActivity.click(id: Int) {
        // Advancing the looper clock by 1100 ms also runs any delayed tasks that fall due in that
        // span, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        findViewById<View>(id)!!.performClick()
    }

    /** Types a card whose BIN the stand-in knows and waits for its lookup (the issuer image). */
    private fun CheckoutActivity.card(number: String, expiry: String = "1230", cvv: String = "123") {
        // The wait below ends once the image is no longer a BitmapDrawable, which is taken as the
        // lookup having replaced this placeholder; resetting it first stops an image left from an
        // earlier card from ending the wait early.
        findViewById<ImageView>(R.id.iv_issuer_image)!!.setImageResource(R.drawable.payu_cards_placeholder)
        retype(R.id.et_add_card, number)
        waitFor { findViewById<ImageView>(R.id.iv_issuer_image)!!.drawable !is BitmapDrawable }
        retype(R.id.etExpiry, expiry)
        retype(R.id.etCvv, cvv)
    }

    /**
     * Returns the latest dialog Robolectric has recorded; this can be null before any sheet opens,
     * which is why the waits use safe calls on it.
     */
    private fun sheet() = ShadowDialog.getLatestDialog()

    @Test
    fun newVisaCardIsFormattedLookedUpAndPaysWithItsOfferAndFee() {
        // From 20000 the SKU offer (cards and EMI) is in force alone.
        val checkout = openCards("20000.00", offer = true)
        checkout.type(R.id.et_add_card, "4012001234567002")
        // The 16 typed digits come back in groups of four.
        assertEquals("4012 0012 3456 7002", checkout.text(R.id.et_add_card))
        waitFor { checkout.findViewById<ImageView>(R.id.iv_issuer_image)!!.drawable !is BitmapDrawable }
        checkout.type(R.id.etExpiry, "1230")
        assertEquals("12/30", checkout.text(R.id.etExpiry))
        // With the number and expiry complete but no CVV, Pay stays disabled; the three CVV digits
        // then enable it.
        assertFalse(checkout.payEnabled())
        checkout.type(R.id.etCvv, "123")
        assertTrue(checkout.payEnabled())
        waitFor { checkout.text(R.id.tvOfferText) == checkout.getString(R.string.payu_offer_applied_on_card) }
        // Worked example: 20000 plus a fee of 10 plus 18% GST on that fee (1.80) gives 20011.80.
        assertEquals("with a fee of 10 and its GST", "Amount to pay: ₹20011.80",
            (checkout.findViewById<android.view.ViewGroup>(R.id.checkoutToolbar)!!.getChildAt(0) as TextView).text)
        checkout.click(R.id.btnPay)
        waitFor { merchant.events.isNotEmpty() }
        val event = merchant.events.single()
        // The success event carries the charged amount, the number masked to its first six and
        // last four digits, and the offer key.
        assertTrue(event, event.startsWith("success: ") && event.contains("\"net_amount_debit\":\"20011.80\",\"cardnum\":\"401200XXXXXX7002\",\"offer_key\":\"SKU1\""))
    }

    @Test
    fun cardNumberLengthLuhnBankDownAndDecline() {
        val checkout = openCards()
        checkout.type(R.id.et_add_card, "3782822463100059")
        // Typing all 16 digits leaves only 15 in the field, grouped 4-6-5.
        assertEquals("Amex in 4-6-5, no longer than 15 digits", "3782 822463 10005", checkout.text(R.id.et_add_card))
        checkout.type(R.id.etCvv, "123")
        assertFalse("an Amex CVV has 4 digits", checkout.payEnabled())
        // A full-length number that fails the check shows the invalid-number message at once,
        // while the shorter number below shows nothing until focus leaves the field.
        checkout.retype(R.id.et_add_card, "4012001234567003")
        assertEquals(checkout.getString(R.string.payu_invalid_card_number), checkout.text(R.id.tvOfferText))
        checkout.retype(R.id.et_add_card, "40120012")
        assertFalse(checkout.visible(R.id.tvOfferText))
        checkout.findViewById<View>(R.id.etExpiry)!!.requestFocus()
        assertEquals(checkout.getString(R.string.payu_invalid_card_number), checkout.text(R.id.tvOfferText))
        checkout.card("5105100000000001")
        // This number's lookup gives the bank-down message; the next card does enable Pay, but the
        // gateway answers with a failure.
        waitFor { checkout.text(R.id.tvOfferText) == checkout.getString(R.string.payu_bankdown) }
        checkout.card("5123450000000008")
        assertTrue(checkout.payEnabled())
        checkout.click(R.id.btnPay)
        waitFor { merchant.events.isNotEmpty() }
        assertTrue(merchant.events.single(), merchant.events.single().startsWith("failure: ") &&
                merchant.events.single().contains("Authentication failed"))
    }

    @Test
    fun expiryMonthsPastDatesAndTooltip() {
        val checkout = openCards()
        // "13" is not a valid month, and "0030" has month 00, so the field rejects both and stays
        // empty; the second case also shows the invalid-expiry message.
        checkout.type(R.id.etExpiry, "13")
        assertEquals("", checkout.text(R.id.etExpiry))
        checkout.type(R.id.etExpiry, "0030")
        assertEquals("", checkout.text(R.id.etExpiry))
        assertEquals(checkout.getString(R.string.payu_invalid_expiry), checkout.text(R.id.tvErrorExpiry))
        // A past date is accepted and formatted, but it is flagged as expired and keeps Pay
        // disabled even after a full card is entered.
        checkout.type(R.id.etExpiry, "0120")
        assertEquals("01/20", checkout.text(R.id.etExpiry))
        assertEquals(checkout.getString(R.string.payu_card_expired), checkout.text(R.id.tvErrorExpiry))
        checkout.card("4012001234567002", expiry = "0120")
        assertFalse(checkout.payEnabled())

        // The tooltip opens as a popup window with a transparent overlay behind it, and tapping
        // the overlay closes both.
        checkout.click(R.id.ivToolTipExpiry)
        val toolTip = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertEquals(checkout.getString(R.string.payu_expiry_tooltip), (toolTip.contentView as TextView).text)
        assertTrue(toolTip.isShowing && checkout.visible(R.id.transparentView))
        checkout.click(R.id.transparentView)
        assertFalse(toolTip.isShowing || checkout.visible(R.id.transparentView))
    }

    @Test
    fun cvvLengthErrorKeyboardAndTooltip() {
        val checkout = openCards()
        checkout.card("4012001234567002", cvv = "12")
        // Moving focus away with only two CVV digits shows the CVV error.
        checkout.findViewById<View>(R.id.etExpiry)!!.requestFocus()
        assertEquals(checkout.getString(R.string.payu_invalid_cvv), checkout.text(R.id.tvErrorCvv))
        assertFalse(checkout.payEnabled())
        checkout.findViewById<View>(R.id.etCvv)!!.requestFocus()
        // The third digit completes the CVV; the field then gives up focus by itself, the error
        // hides and Pay is enabled.
        checkout.type(R.id.etCvv, "3")
        assertFalse("complete: the keyboard goes", checkout.findViewById<View>(R.id.etCvv)!!.hasFocus())
        assertFalse(checkout.visible(R.id.tvErrorCvv))
        assertTrue(checkout.payEnabled())
        checkout.click(R.id.ivToolTipCvv)
        val toolTip = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // The CVV tooltip text is formatted with the expected length, which is 3 for this card.
        assertEquals(checkout.getString(R.string.payu_cvv_tooltip, 3), (toolTip.contentView as TextView).text)
    }

    @Test
    fun saveCardCheckboxNudgeAndInfoSheetAndTheNextCheckoutListsTheCard() {
        // Sign-in is started here before the card screen opens; the wait is on the phone settings
        // layout rather than on saved options.
        val checkout = openCards(phone = "9000000013") {
            tap(this, R.id.rvrecommendedoptions, getString(R.string.payu_unlock_saved_option))
            waitFor { findViewById<View>(R.id.phonesettinglayout)!!.visibility == View.VISIBLE }
        }
        checkout.card("4012001234567002")
        assertTrue(checkout.visible(R.id.rlSwitchSaveCard) && checkout.visible(R.id.tv_consent_text))
        // Each toggle shows its own snackbar, and two clicks leave the switch as it started.
        checkout.findViewById<View>(R.id.switchSaveCard)!!.performClick()
        assertEquals(checkout.getString(R.string.payu_this_card_will_be_saved), ViewUtils.snackBar!!.text)
        checkout.findViewById<View>(R.id.switchSaveCard)!!.performClick()
        assertEquals(checkout.getString(R.string.payu_this_card_will_not_be_saved), ViewUtils.snackBar!!.text)

        // Opened from the nudge icon, the sheet's button reads Back and the
        // continue-without-saving option is hidden.
        checkout.click(R.id.ivSavedCardNudge)
        waitFor { sheet()?.findViewById<TextView>(R.id.btnSaveCardNudgePayNow)?.text == checkout.getString(R.string.payu_back) }
        assertEquals(View.GONE, sheet().requireViewById<View>(R.id.tvContinueWithoutSaving).visibility)
        sheet().requireViewById<View>(R.id.btnSaveCardNudgePayNow).performClick()
        waitFor { !sheet().isShowing }

        // Pay with saving switched on opens the same sheet as save-and-pay, and nothing is charged
        // until its button is tapped.
        checkout.click(R.id.btnPay)
        waitFor { sheet()?.findViewById<TextView>(R.id.btnSaveCardNudgePayNow)?.text == checkout.getString(R.string.payu_save_card_and_pay) }
        assertEquals("Pay ₹500.00", sheet().requireViewById<TextView>(R.id.tvAmount).text)
        assertTrue(merchant.events.isEmpty())
        sheet().requireViewById<View>(R.id.btnSaveCardNudgePayNow).performClick()
        waitFor { merchant.events.isNotEmpty() }
        val event = merchant.events.single()
        // The event shows store_card set to 1, and a new checkout for the same phone lists the
        // card among its quick options.
        assertTrue(event, event.startsWith("success: ") && event.contains("\"store_card\":\"1\""))
        val next = merchant.open(phone = "9000000013")
        waitFor { names(next, R.id.rv_quick_options).contains("HDFC Bank Credit Card") }
    }

    @Test
    fun sodexoCardNoteNameRowAndPayment() {
        val cards = openCards(amount = "200.00") {
            // The notes are set before the card screen opens; the note shown follows the detected
            // card type, the CARD note first and then the SODEXO note after this number.
            SdkUiInitializer.apiLayer!!.config!!.customNoteDetails = arrayListOf(
                CustomNote("Cards are charged in INR", listOf(PaymentType.CARD)), CustomNote("Meal cards only", listOf(PaymentType.SODEXO)))
        }
        assertEquals("Cards are charged in INR", cards.text(R.id.tv_si_summary_title))
        cards.card("6375130000000009")
        assertEquals("Meal cards only", cards.text(R.id.tv_si_summary_title))
        assertEquals(cards.getString(R.string.payu_sodexo_card_number), cards.text(R.id.tvCardNumberLabel))
        assertTrue(cards.visible(R.id.llNameOnCard))
        cards.type(R.id.etNameOnCard, "A")
        // One letter of name is not enough to enable Pay for this card type.
        assertFalse("a name is needed", cards.payEnabled())

        cards.card("4012001234567002")
        val row = cards.findViewById<View>(R.id.llNameOnCard)!!
        // Drawing the row's parent before and after 600 ms of looper time lets the fade-out
        // animation start and then finish, so the row ends as GONE.
        val frame = { (row.parent as View).draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))) }
        frame()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        frame()
        assertEquals("faded out", View.GONE, row.visibility)
        assertTrue(cards.payEnabled())

        cards.card("6375130000000009")
        assertTrue(cards.visible(R.id.llNameOnCard))
        cards.type(R.id.etNameOnCard, "sha Rao")
        assertTrue(cards.payEnabled())
        cards.click(R.id.btnPay)
        waitFor { merchant.events.isNotEmpty() }
        val event = merchant.events.single()
        // The event shows bankcode SODEXO with the full 200.00 charged and the number masked.
        assertTrue(event, event.startsWith("success: ") && event.contains("\"bankcode\":\"SODEXO\",\"net_amount_debit\":\"200.00\",\"cardnum\":\"637513XXXXXX0009\""))
    }

    @Test
    fun savedVaultCardTakesTheRestOfItsNumberAndPaysOnlyWithIt() {
        // Each pair is 13 typed digits and the text expected in the event: the first digits do not
        // match the saved card and are refused, while the second pay.
        for ((digits, answer) in listOf("4386281000131" to "Card number does not match the saved card",
                "4386281000051" to "\"status\":\"success\"")) {
            // Each pass signs out and clears events so that it starts from a fresh checkout and a
            // fresh sign-in.
            GlobalVaultSignIn.signOut(RuntimeEnvironment.getApplication())
            merchant.events.clear()
            val checkout = checkout(signIn = true)
            tap(checkout, R.id.rv_quick_options, "HDFC Bank Debit Card")
            waitFor { checkout.screen() is PaymentFragment }
            assertEquals("1112", checkout.text(R.id.last4digitCards))
            // For a saved card, the usual number field and the save switch are hidden, and the
            // last four digits are shown on their own.
            assertFalse(checkout.visible(R.id.rlCardNumber) || checkout.visible(R.id.rlSwitchSaveCard))
            checkout.type(R.id.etAddCardGv, digits)
            assertEquals("12 digits typed, the last 4 shown", digits.take(12).chunked(4).joinToString(" "), checkout.text(R.id.etAddCardGv))
            checkout.type(R.id.etExpiry, "1230")
            checkout.type(R.id.etCvv, "123")
            waitFor { checkout.payEnabled() }
            checkout.click(R.id.btnPay)
            waitFor { merchant.events.isNotEmpty() }
            assertTrue(merchant.events.single(), merchant.events.single().contains(answer))
        }
    }

    @Test
    fun emiOnACreditCardPaysTheChosenTenure() {
        val checkout = openCards(amount = "5000.00")
        checkout.card("4012001234567002")
        waitFor { checkout.visible(R.id.switchEmiLayout) }
        checkout.findViewById<View>(R.id.switchEmiLayout)!!.performClick()
        assertTrue(checkout.visible(R.id.rlEmiTenuresLayout))
        assertFalse("a tenure is needed", checkout.payEnabled())
        checkout.click(R.id.rlEmiInstallment)
        // The wait ends once the tenure sheet lists four rows; the first row is the 3-month
        // tenure.
        waitFor { sheet()?.findViewById<RecyclerView>(R.id.rvEmiTenures)?.childCount == 4 }
        sheet().requireViewById<RecyclerView>(R.id.rvEmiTenures).getChildAt(0).performClick()
        waitFor { !sheet().isShowing }
        // Worked example: 5000 over 3 months is 1666.67 a month; the total stays 5000.0 while the
        // processing fee and interest are shown beside it.
        assertEquals("3 months × ₹1666.67", checkout.text(R.id.tvSelectInstallment))
        assertTrue(checkout.visible(R.id.tvNoCostEmi))
        assertEquals("Bank processing fee ₹199.00", (checkout.findViewById<View>(R.id.emiSummaryProcessingFee)!!
            .findViewById<TextView>(R.id.tv_emi_summary_title))!!.text)
        assertTrue(checkout.text(R.id.tvEmiCashBackText).startsWith("Interest of ₹108."))
        assertEquals(5000.0, checkout.offers().totalPrice.value!!, 0.001)
        assertTrue(checkout.payEnabled())
        checkout.click(R.id.btnPay)
        waitFor { merchant.events.isNotEmpty() }
        assertTrue(merchant.events.single(), merchant.events.single().contains(
            "\"mode\":\"EMI\",\"bankcode\":\"EMI3\",\"net_amount_debit\":\"5000.00\",\"cardnum\":\"401200XXXXXX7002\""))

        val small = openCards()
        small.card("4012001234567002")
        assertFalse("no EMI under 3000", small.visible(R.id.switchEmiLayout))
        // Back to the options, the card screen's EMI observers go with its view.
        val model = (small.screen() as PaymentFragment).paymentViewModel!!
        small.onBackPressed()
        waitFor { small.screen() !is PaymentFragment }
        // Leaving the screen destroys its view, and with it the observers of showNoCostEmi and
        // emiCashBack.
        assertFalse(model.showNoCostEmi.hasObservers() || model.emiCashBack.hasObservers())
    }

    @Test
    fun offersAreCheckedOnTheCardAndTotalled() {
        // From 10000 below 20000 net banking's offer is in force beside the SKU offer: not on a card.
        val checkout = openCards("10000.00", offer = true)
        // At 10000 the banner counts two offers in force.
        assertEquals(checkout.getString(R.string.payu_offer_applied_text, "2"), checkout.text(R.id.tvOfferTitle))
        checkout.card("4012001234567002")
        waitFor { ViewUtils.snackBar?.text == "Offer not applicable on this payment option" }
        assertFalse(checkout.visible(R.id.changeOfferOption))
        // Worked example: no discount applies on the card, so 10000 plus the fee of 10 plus GST of
        // 1.80 gives 10011.8.
        assertEquals("the card's fee and its GST", 10011.8, checkout.offers().totalPrice.value!!, 0.001)
    }

    @Test
    fun offlineShowsTheMessageUntilTheNetworkIsBack() {
        val checkout = openCards()
        assertTrue("the scanner stand-in is present", checkout.visible(R.id.iv_camera_image))
        checkout.card("4012001234567002")
        val connectivity = checkout.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network is kept so that it can be restored after Pay is tried with none.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        checkout.click(R.id.btnPay)
        assertEquals(checkout.getString(R.string.payu_no_internet_connection), ViewUtils.snackBar!!.text)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // The connectivity broadcast lets the screen notice the network is back and dismiss its
        // snackbar; the empty events show that the Pay tap made while offline was not replayed.
        checkout.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { ViewUtils.snackBar == null }
        assertTrue(merchant.events.isEmpty())
    }
}
