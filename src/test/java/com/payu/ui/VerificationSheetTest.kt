/*
 * Checks the dialogs that ask the payer to verify or confirm before paying: Pay Later phone
 * verification, the net-banking top-bank sheet, and the block on a saved UPI ID that the offer in
 * force does not cover. Each test opens a checkout through CheckoutTestMerchant and taps an
 * option. It then finds the dialog through Robolectric's ShadowDialog and reads the outcome from
 * merchant.events or from shared state such as InternalConfig.selectedOfferInfo. tearDown resets
 * the merchant after each test.
 */
package com.payu.ui

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.ui.CheckoutTestMerchant.Companion.list
import com.payu.ui.CheckoutTestMerchant.Companion.names
import com.payu.ui.CheckoutTestMerchant.Companion.rows
import com.payu.ui.CheckoutTestMerchant.Companion.tap
import com.payu.ui.CheckoutTestMerchant.Companion.waitFor
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.OfferViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VerificationSheetTest {
    private val merchant = CheckoutTestMerchant()

    @After
    fun tearDown() = merchant.reset()

    /** The sheet, once it shows (a loading dialog may follow it once its offer check passes). */
    private fun sheet(): Dialog {
        // The wait ends only once the latest dialog has btnProceedToPay, and that same latest
        // dialog is returned.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnProceedToPay) != null }
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = requireViewById<TextView>(id).text.toString()

    @Test
    fun payLaterWithABadPhoneNumberOpensForEditingThenVerifiesAndPays() {
        val checkout = merchant.open(phone = "12345")
        SdkUiInitializer.apiLayer!!.config!!.primaryColor = "" // no colour of the merchant's: the sheet takes its own
        checkout.findViewById<View>(R.id.tvRemoveOfferButton)!!.performClick()
        // After the auto-applied offer is removed, the test waits for more than one option to be
        // listed before tapping.
        waitFor { names(checkout, R.id.rv_other_options).size > 1 }
        tap(checkout, R.id.rv_other_options, "Pay Later")
        val sheet = sheet()
        // LazyPay is the first Pay Later option in the gateway's mode table.
        assertEquals("LazyPay", sheet.text(R.id.tvBnplTitle))
        val input = sheet.requireViewById<EditText>(R.id.etPhoneAndUPI)
        val verify = sheet.requireViewById<View>(R.id.tvVerifyBtn)
        val proceed = sheet.requireViewById<View>(R.id.btnProceedToPay)
        // The starting phone 12345 is invalid, so Proceed is off and the input is shown for
        // editing. Five digits keep Verify off; ten digits starting with 6 to 9 turn it on.
        waitFor { !proceed.isEnabled }
        assertEquals("12345", input.text.toString())
        assertTrue(input.isShown)
        input.setText("98765")
        assertFalse(verify.isEnabled)
        input.setText("9876543210")
        assertTrue(verify.isEnabled)
        verify.performClick()
        waitFor { sheet.requireViewById<View>(R.id.clPhoneAndUPIView).visibility == View.VISIBLE && proceed.isEnabled }
        // The gateway's verifyPhone masks the number as its first five digits, a dash and the
        // remaining five.
        assertEquals("98765-43210", sheet.text(R.id.tvPhoneAndUPI))

        proceed.performClick()
        waitFor { merchant.events.isNotEmpty() }
        val event = merchant.events.single()
        // A Pay Later payment is posted with pg BNPL, which comes back as its mode.
        assertTrue(event, event.startsWith("success") && event.contains("\"mode\":\"BNPL\""))
    }

    @Test
    fun topBankTileAsksInASheetWhichRemovesTheAutoAppliedOfferWhenClosedAndPays() {
        val checkout = merchant.open()
        tap(checkout, R.id.rv_other_options, "Net Banking")
        waitFor { checkout.rows().contains("All banks") }
        // Kept as a lambda so each tap re-reads the list and its first top bank, HDFC Bank in the
        // gateway's net-banking options.
        val tile = { checkout.list()!!.findViewById<RecyclerView>(R.id.rvTopBanks)!!.getChildAt(0).performClick() }
        tile()
        // Cancelling the first sheet drops the auto-applied offer: the selection becomes null and
        // the offer bar's visibility turns false.
        val closed = sheet().apply { cancel() }
        waitFor { InternalConfig.selectedOfferInfo == null }
        assertEquals(false, ViewModelProvider(checkout).get(OfferViewModel::class.java).offerViewVisible.value)
        tile()
        // getLatestDialog returns the cancelled dialog until a new one opens, so the wait compares
        // identity.
        waitFor { ShadowDialog.getLatestDialog() !== closed }
        val sheet = sheet()
        assertEquals("Pay ₹500.00 with HDFC Bank", sheet.text(R.id.tvMessage))
        waitFor { sheet.requireViewById<View>(R.id.btnProceedToPay).isEnabled }
        sheet.requireViewById<View>(R.id.btnProceedToPay).performClick()
        waitFor { merchant.events.isNotEmpty() }
        val event = merchant.events.single()
        assertTrue(event, event.startsWith("success") && event.contains("\"mode\":\"NB\""))
    }

    @Test
    fun savedUpiIdUnderAnOfferThatDoesNotCoverItIsStopped() {
        // The payer signs in to the saved options (offered with no offer in force) on a first checkout.
        merchant.open(phone = "9123456789").apply {
            findViewById<View>(R.id.tvRemoveOfferButton)!!.performClick()
            waitFor { names(this, R.id.rv_other_options).size > 1 }
            tap(this, R.id.rvrecommendedoptions, getString(R.string.payu_unlock_saved_option))
            waitFor { names(this, R.id.rv_quick_options).isNotEmpty() }
        }
        // On the next, the offer in force (for net banking) does not cover the saved UPI ID: no sheet opens, the offer stays.
        val checkout = merchant.open(phone = "9123456789")
        // The second checkout with the same phone lists saved options, since the first checkout's
        // sign-in persists.
        waitFor { names(checkout, R.id.rv_quick_options).isNotEmpty() }
        checkout.findViewById<View>(R.id.tvViewAll)!!.performClick()
        waitFor { names(checkout, R.id.rv_quick_options).contains("UPI ID") }
        tap(checkout, R.id.rv_quick_options, "UPI ID")
        // The net-banking offer covers only NB, so validating it for the UPI ID yields this
        // reason, which is shown in a snackbar.
        waitFor { ViewUtils.snackBar?.text == "Offer not applicable on this payment option" }
        // No sheet opened, nothing was paid, and the auto-applied offer is still selected.
        assertTrue(ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnProceedToPay) == null && merchant.events.isEmpty())
        assertTrue(InternalConfig.selectedOfferInfo!!.isAutoApply)
    }
}
