/*
 * Drives the checkout through Robolectric into a bank's EMI form and checks its input validation,
 * tenure sheet, Pay button and offer bar against the gateway's answers. Each test builds a
 * checkout with openForm, which removes an offer where needed and then taps EMI and the bank row;
 * tearDown resets the merchant afterwards. The small CheckoutActivity extensions read a view's
 * text, visibility or border colour by id, and tenureSheet finds the tenure bottom sheet among the
 * form fragment's child fragments. Payments are judged by the single entry in merchant.events,
 * which starts with success or failure.
 */
package com.payu.ui

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.ui.CheckoutTestMerchant.Companion.names
import com.payu.ui.CheckoutTestMerchant.Companion.rows
import com.payu.ui.CheckoutTestMerchant.Companion.tap
import com.payu.ui.CheckoutTestMerchant.Companion.tapRow
import com.payu.ui.CheckoutTestMerchant.Companion.waitFor
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.fragments.PaymentFormFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The EMI form of a bank, reached through the checkout's EMI list. */
@RunWith(RobolectricTestRunner::class)
class PaymentFormTest {
    /**
     * JUnit makes a new test instance for every test, so each test gets its own merchant, and
     * tearDown resets it before the next test.
     */
    private val merchant = CheckoutTestMerchant()

    @After
    fun tearDown() = merchant.reset()

    /** The bank's form, from the EMI list; at 3000 the offer in force (net banking's, which hides EMI) is removed first. */
    private fun openForm(bank: String = "HDFC Bank", amount: String = "3000.00"): CheckoutActivity {
        val checkout = merchant.open(amount)
        // At 3000.00, the EMI minimum in the gateway's mode table, NB10 is auto-applied because
        // its range runs from 100 to below 20000. At 20000.00 NB10 no longer applies and SKU1
        // (from 10000) is in force instead, so nothing is removed.
        if (amount == "3000.00") checkout.requireViewById<View>(R.id.tvRemoveOfferButton).performClick()
        // Each waitFor holds until the step before it has produced its result: the options list,
        // then the bank rows, then the form fragment in the container.
        waitFor { names(checkout, R.id.rv_other_options).contains("EMI") }
        tap(checkout, R.id.rv_other_options, "EMI")
        waitFor { checkout.rows().contains(bank) }
        checkout.tapRow(bank)
        waitFor { checkout.form() != null }
        return checkout
    }

    /**
     * Null until the EMI form occupies checkoutContainer; openForm polls this to know the form is
     * open.
     */
    private fun CheckoutActivity.form() = supportFragmentManager.findFragmentById(R.id.checkoutContainer) as? PaymentFormFragment

    private fun CheckoutActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun CheckoutActivity.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE

    private fun CheckoutActivity.type(id: Int, text: String) = requireViewById<EditText>(id).setText(text)

    /**
     * Reads the stroke colour of the field's GradientDrawable background through its Robolectric
     * shadow; this is how the red error border is detected.
     */
    private fun CheckoutActivity.stroke(id: Int) = shadowOf(requireViewById<View>(id).background as GradientDrawable).strokeColor

    /**
     * Null while no tenure sheet is attached, so tests wait for null to know that choosing a
     * tenure closed it.
     */
    private fun CheckoutActivity.tenureSheet() =
        form()!!.childFragmentManager.findFragmentByTag("EmiTenureSheet") as? RoundedCornerBottomSheet

    @Test
    fun mobileAndPanAreValidatedAsTyped() {
        val checkout = openForm()
        assertEquals("9876543210", checkout.text(R.id.etMobileNumber))
        // 12345 is too short and shows the error. The label keeps the same text whether or not the
        // error is shown.
        checkout.type(R.id.etMobileNumber, "12345")
        assertTrue(checkout.shown(R.id.tvMobileNumberError))
        assertEquals("Invalid mobile number", checkout.text(R.id.tvMobileNumberError))
        assertEquals(checkout.getString(R.string.payu_mobile_number), checkout.text(R.id.tvMobileNumberLabel))
        checkout.type(R.id.etMobileNumber, "9123456789")
        assertFalse(checkout.shown(R.id.tvMobileNumberError))
        assertEquals(checkout.getString(R.string.payu_mobile_number), checkout.text(R.id.tvMobileNumberLabel))

        val red = checkout.getColor(R.color.payu_color_de350b)
        // Focus goes to the PAN field before typing and back to the mobile field after, so the
        // assertions see the PAN once it has been left. ABCDE1234 lacks the final letter of the
        // five-letter, four-digit, one-letter form; ABCDE1234F has it.
        checkout.requireViewById<View>(R.id.etPanNumber).requestFocus()
        checkout.type(R.id.etPanNumber, "ABCDE1234")
        checkout.requireViewById<View>(R.id.etMobileNumber).requestFocus()
        assertTrue(checkout.shown(R.id.tvPanError))
        assertEquals("Invalid PAN number", checkout.text(R.id.tvPanError))
        // A rejected PAN gives the field a payu_color_de350b border, and an accepted one returns
        // it to payu_color_338f9dbd.
        assertEquals(red, checkout.stroke(R.id.rlPanNumber))
        checkout.requireViewById<View>(R.id.etPanNumber).requestFocus()
        checkout.type(R.id.etPanNumber, "ABCDE1234F")
        checkout.requireViewById<View>(R.id.etMobileNumber).requestFocus()
        assertFalse(checkout.shown(R.id.tvPanError))
        assertEquals(checkout.getColor(R.color.payu_color_338f9dbd), checkout.stroke(R.id.rlPanNumber))
    }

    @Test
    fun cardAndTenureEnablePayAndTheGatewayRefusesAnotherBanksCard() {
        val checkout = openForm()
        val pay = checkout.requireViewById<View>(R.id.btnPay)
        val tenure = checkout.requireViewById<View>(R.id.rlEmiTenure)
        // 4111111111111112 differs from the Luhn-valid 4111111111111111 only in its last digit.
        // The field groups digits in fours as they are typed, and the tenure picker stays disabled
        // while the number is rejected.
        checkout.type(R.id.et_add_card, "4111111111111112")
        assertFalse(tenure.isEnabled)
        assertEquals("4111 1111 1111 1112", checkout.text(R.id.et_add_card))
        // The card-number error appears on tvOfferText, the line that otherwise carries offer
        // text.
        assertTrue(checkout.shown(R.id.tvOfferText))
        assertEquals("Invalid card number", checkout.text(R.id.tvOfferText))
        checkout.type(R.id.et_add_card, "4111111111111111")
        assertFalse(checkout.shown(R.id.tvOfferText))
        assertTrue(tenure.isEnabled)
        checkout.type(R.id.etPanNumber, "ABCDE1234F")
        // Card and PAN are both valid, yet Pay stays off until a tenure is chosen.
        assertFalse(pay.isEnabled)

        // Tenures that cannot be had (the merchant's hash is wrong) show as the tenure's error and on the verify error line;
        // fetched again, both go.
        merchant.badHash = "calculateEmi"
        tenure.performClick()
        // The gateway rejects the calculateEmi request's hash before computing any tenure. The
        // progress bar shows while the request runs and is gone once the error arrives.
        assertTrue(checkout.shown(R.id.pbMobileNumber))
        waitFor { checkout.shown(R.id.layoutVerifyError) }
        assertEquals("Invalid Hash.", checkout.text(R.id.tvVerifyError))
        assertEquals("Invalid Hash.", checkout.text(R.id.tvEmiTenureError))
        assertFalse(checkout.shown(R.id.pbMobileNumber))
        merchant.badHash = null
        tenure.performClick()
        waitFor { checkout.tenureSheet()?.view != null }
        assertFalse(checkout.shown(R.id.layoutVerifyError) || checkout.shown(R.id.tvEmiTenureError))

        val tenures = checkout.tenureSheet()!!.requireView().requireViewById<RecyclerView>(R.id.rvEmiTenures)
        // HDFC Bank's EMI03 has four plans in the gateway (3, 6, 9 and 12 months), so four rows
        // appear; row 0 is the 3-month plan.
        waitFor { tenures.childCount == 4 }
        tenures.getChildAt(0).performClick()
        waitFor { checkout.tenureSheet() == null }
        // The 3-month plan is no-cost, so its interest is waived: 3000.00 / 3 = 1000.00 a month.
        // The no-cost tag row is shown.
        assertEquals("3 months × ₹1000.00", checkout.text(R.id.tvEmiTenureValue))
        assertTrue(checkout.shown(R.id.tvEmiTenureTag))
        assertTrue(pay.isEnabled)
        // An invalid mobile number switches Pay off again even after a tenure has been chosen.
        checkout.type(R.id.etMobileNumber, "12345")
        assertFalse(pay.isEnabled)
        checkout.type(R.id.etMobileNumber, "9123456789")
        assertTrue(pay.isEnabled)

        pay.performClick()
        // Pay shows progress, locks the PAN field and clears the card field at once, before the
        // gateway answers.
        assertTrue(checkout.shown(R.id.pbMobileNumber))
        assertFalse(checkout.requireViewById<View>(R.id.etPanNumber).isEnabled)
        assertEquals("", checkout.text(R.id.et_add_card))
        waitFor { merchant.events.isNotEmpty() }
        val event = merchant.events.single()
        // Bin 411111 is an ICICI Bank card in the gateway's table, so an EMI payment under HDFC
        // Bank fails with Invalid card details.
        assertTrue("an ICICI Bank card for HDFC Bank's EMI: $event", event.startsWith("failure") && event.contains("Invalid card details"))
    }

    @Test
    fun theBanksCardPaysTheChosenPlanWithTheOffersCheckedForIt() {
        // From 20000 the SKU offer is in force, checked for the card and posted; the next checkout has none in force, and posts none.
        for ((amount, tail) in listOf("20000.00" to "20765.14\",\"cardnum\":\"401200XXXXXX7002\",\"offer_key\":\"SKU1\"}",
                "3000.00" to "3114.77\",\"cardnum\":\"401200XXXXXX7002\"}")) {
            // Cleared each round so that single() sees only this round's payment.
            merchant.events.clear()
            val checkout = openForm(amount = amount)
            // Bin 401200 is an HDFC Bank credit card in the gateway's table. At 20000 the SKU
            // offer is checked for it, and the test waits for tvOfferText before going on.
            checkout.type(R.id.et_add_card, "4012001234567002")
            if (amount == "20000.00") waitFor { checkout.shown(R.id.tvOfferText) }
            checkout.type(R.id.etPanNumber, "ABCDE1234F")
            checkout.requireViewById<View>(R.id.rlEmiTenure).performClick()
            waitFor { checkout.tenureSheet()?.view?.findViewById<RecyclerView>(R.id.rvEmiTenures)?.childCount == 4 }
            // Row 1 is HDFC Bank's 6-month plan at 13%, paid by code EMI6.
            checkout.tenureSheet()!!.requireView().requireViewById<RecyclerView>(R.id.rvEmiTenures).getChildAt(1).performClick()
            waitFor { checkout.tenureSheet() == null }
            checkout.requireViewById<View>(R.id.btnPay).performClick()
            waitFor { merchant.events.isNotEmpty() }
            val event = merchant.events.single()
            // SKU1 is 0% off and EMI carries no convenience fee, so each total is the amount plus
            // six months' reducing-balance interest at 13%, about 3.83% of it: 20000.00 becomes
            // 20765.14 and 3000.00 becomes 3114.77. Only the 20000 payment posts offer_key SKU1.
            assertTrue("6 months at 13%: $event", event.startsWith("success") && event.endsWith("\"bankcode\":\"EMI6\",\"net_amount_debit\":\"$tail"))
        }
    }

    @Test
    fun bajajFinservTakesItsOwnCard() {
        val checkout = openForm("Bajaj Finserv")
        val pay = checkout.requireViewById<View>(R.id.btnPay)
        // Bajaj Finserv's form replaces the general card field with its own card field.
        assertTrue(checkout.shown(R.id.et_bajaj_card_no) && !checkout.shown(R.id.et_add_card))
        checkout.type(R.id.etPanNumber, "ABCDE1234F")
        checkout.type(R.id.et_bajaj_card_no, "4111111111111111")
        // A card of another issuer leaves the tenure picker disabled. 2030123456789015 has bin
        // 203012, the Bajaj Finserv row of the gateway's card table.
        assertFalse(checkout.requireViewById<View>(R.id.rlEmiTenure).isEnabled)
        checkout.type(R.id.et_bajaj_card_no, "2030123456789015")
        checkout.requireViewById<View>(R.id.rlEmiTenure).performClick()
        // BAJFIN has two plans, 3 and 6 months. Row 1 is the 6-month plan, which is not no-cost,
        // so no tag shows and the payment posts BAJFIN6.
        waitFor { checkout.tenureSheet()?.view?.findViewById<RecyclerView>(R.id.rvEmiTenures)?.childCount == 2 }
        checkout.tenureSheet()!!.requireView().requireViewById<RecyclerView>(R.id.rvEmiTenures).getChildAt(1).performClick()
        waitFor { checkout.tenureSheet() == null }
        assertFalse(checkout.shown(R.id.tvEmiTenureTag))
        assertTrue(pay.isEnabled)
        pay.performClick()
        // A second tap finds Pay off, and the Bajaj card locked as the other inputs are.
        assertFalse(pay.isEnabled || checkout.requireViewById<View>(R.id.et_bajaj_card_no).isEnabled)
        waitFor { merchant.events.isNotEmpty() }
        assertTrue(merchant.events.single(), merchant.events.single().contains("\"bankcode\":\"BAJFIN6\""))
    }

    @Test
    fun offerBarShowsDetailsAndRemovesTheOffer() {
        // From 20000 the SKU offer (cards and EMI) is in force alone.
        val checkout = openForm(amount = "20000.00")
        // The title and description are SKU1's entries in the gateway's offer table.
        assertTrue(checkout.shown(R.id.changeOfferOption))
        assertEquals("Free earphones with this order", checkout.text(R.id.tvOfferTitle))
        assertEquals("Pay by card to get free earphones; given with orders from 10000", checkout.text(R.id.tvOfferDisc))

        checkout.requireViewById<View>(R.id.tvOfferDetails).performClick()
        // The details page lists the offer in force as its only row. After going back, the remove
        // button is waited for again before it is tapped.
        waitFor { checkout.rows() == listOf("Free earphones with this order") }
        checkout.onBackPressed()
        waitFor { checkout.findViewById<View>(R.id.tvRemoveOfferButton) != null }
        checkout.requireViewById<View>(R.id.tvRemoveOfferButton).performClick()
        waitFor { !checkout.shown(R.id.changeOfferOption) }
        // Removing the offer clears the shared InternalConfig selection as well as hiding the bar.
        assertNull(InternalConfig.selectedOfferInfo)
    }
}
