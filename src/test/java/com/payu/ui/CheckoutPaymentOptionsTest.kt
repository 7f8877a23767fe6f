package com.payu.ui

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentMode
import com.payu.base.models.SelectedOfferInfo
import com.payu.base.models.SodexoCardOption
import com.payu.ui.CheckoutTestMerchant.Companion.names
import com.payu.ui.CheckoutTestMerchant.Companion.tap
import com.payu.ui.CheckoutTestMerchant.Companion.waitFor
import com.payu.ui.model.listeners.BottomSheetValidateResultListener
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.fragments.CardListFragment
import com.payu.ui.view.fragments.CheckoutPaymentOptionsFragment
import com.payu.ui.view.fragments.ManageSavedOptionsFragment
import com.payu.ui.viewmodel.CardHeightViewModel
import com.payu.ui.viewmodel.OfferViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.payu.checkoutpro.vault.GlobalVaultSignIn
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CheckoutPaymentOptionsTest {
    private val merchant = CheckoutTestMerchant()

    @After
    fun tearDown() {
        InternalConfig.selectedOfferInfo = null
        InternalConfig.userSelectedOfferInfo = null
        GlobalVaultSignIn.signOut(RuntimeEnvironment.getApplication())
    }

    private fun CheckoutActivity.viewModel() = ViewModelProvider(this).get(OfferViewModel::class.java)

    private fun CheckoutActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun CheckoutActivity.visible(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    private fun CheckoutActivity.removeOffer() {
        findViewById<View>(R.id.tvRemoveOfferButton)!!.performClick()
        waitFor { names(this, R.id.rv_other_options).size > 1 }
    }

    private fun CheckoutActivity.signIn() {
        tap(this, R.id.rvrecommendedoptions, getString(R.string.payu_unlock_saved_option))
        waitFor { names(this, R.id.rv_quick_options).isNotEmpty() }
    }

    private fun CheckoutActivity.current() = supportFragmentManager.findFragmentById(R.id.checkoutContainer)

    @Test
    fun listsRecommendedSavedAndOtherOptions() {
        val checkout = merchant.open()
        checkout.removeOffer()
        assertEquals(checkout.getString(R.string.payu_unlock_saved_option), names(checkout, R.id.rvrecommendedoptions)[0])
        assertEquals(listOf("Credit / Debit Cards", "Net Banking", "UPI", "Wallets", "Pay Later", "Sodexo"),
            names(checkout, R.id.rv_other_options))
        checkout.signIn()
        assertEquals("+91 9876543210", checkout.text(R.id.tvGlobalVaultPhoneNumber))
        assertEquals("HDFC Bank", names(checkout, R.id.rvrecommendedoptions)[0])

        val si = CheckoutTestMerchant().open { siParams = "{\"billingCycle\":\"MONTHLY\"}" }
        assertFalse(si.visible(R.id.inrecommendedoption))
        assertEquals("Running shoes", si.text(R.id.tv_si_summary_title))
    }

    @Test
    fun savedOptionPaysThroughTheGateway() {
        val checkout = merchant.open()
        checkout.removeOffer()
        checkout.signIn()
        checkout.findViewById<View>(R.id.tvViewAll)!!.performClick()
        waitFor { names(checkout, R.id.rv_quick_options).contains("ICICI Bank") }
        tap(checkout, R.id.rv_quick_options, "ICICI Bank")
        waitFor { merchant.events.isNotEmpty() }
        assertTrue(merchant.events.single(), merchant.events.single().contains("\"status\":\"success\""))
        assertTrue(checkout.isFinishing)
    }

    @Test
    fun viewAllExpandsAndCollapsesTheSavedOptions() {
        val checkout = merchant.open()
        checkout.removeOffer()
        checkout.signIn()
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
        checkout.findViewById<View>(R.id.ivManageOption)!!.performClick()
        waitFor { checkout.current() is ManageSavedOptionsFragment }
        assertEquals(5, checkout.current()!!.requireArguments().getParcelableArrayList<PaymentMode>("PayUSavedCards")!!.size)

        checkout.onBackPressed()
        waitFor { checkout.current() is CheckoutPaymentOptionsFragment }
        checkout.viewModel().manageCardsClicked.value = true
        waitFor { checkout.current() is CardListFragment }
        assertEquals(listOf("HDFC Bank Debit Card"), names(checkout, R.id.rvSavedCards))
        val height = ViewModelProvider(checkout).get(CardHeightViewModel::class.java).height.value
        assertEquals(checkout.findViewById<View>(R.id.cardContainer)!!.measuredHeight, height)
    }

    @Test
    fun offerBannerShowsRemovesAndReportsOffers() {
        val checkout = merchant.open()
        assertEquals("10% off on Net Banking", checkout.text(R.id.tvOfferTitle))
        assertEquals(listOf("Net Banking"), names(checkout, R.id.rv_other_options))

        val offers = SelectedOfferInfo().apply {
            isValid = true
            isSkuOffer = true
            offerMap = hashMapOf("A" to OfferInfo().apply { offerKey = "A"; paymentTypes = arrayListOf("CARD") },
                "B" to OfferInfo().apply { offerKey = "B"; paymentTypes = arrayListOf("WALLET") })
        }
        InternalConfig.userSelectedOfferInfo = offers
        InternalConfig.selectedOfferInfo = offers
        checkout.viewModel().showChangeOfferView(true)
        waitFor { names(checkout, R.id.rv_other_options).size == 2 }
        assertEquals(checkout.getString(R.string.payu_offer_applied_text, "2"), checkout.text(R.id.tvOfferTitle))
        assertTrue(checkout.visible(R.id.tvOfferDetails))

        checkout.removeOffer()
        assertFalse(checkout.visible(R.id.changeOfferOption))
        checkout.viewModel().paymentErrorEvent.value = Pair(com.payu.ui.viewmodel.Event(true), "Gateway unreachable")
        assertEquals("Gateway unreachable", ViewUtils.snackBar!!.text)
    }

    @Test
    fun vaultSheetsAndSignOut() {
        val checkout = merchant.open()
        checkout.removeOffer()
        checkout.signIn()
        checkout.findViewById<View>(R.id.tvGvUnlockSavedOptionsResultInfo)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnGvClose) != null }
        checkout.findViewById<View>(R.id.ivGvSettings)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnGvLogout) != null }
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.btnGvLogout).performClick()
        waitFor { !checkout.visible(R.id.phonesettinglayout) }
        assertEquals(null, com.payu.ui.model.utils.Utils.getGlobalVaultStoredUserToken(checkout).first)
        assertFalse(checkout.visible(R.id.rlQuickOptionLayout))
    }

    @Test
    fun sodexoLoadsTheShortfallAndPays() {
        val checkout = merchant.open()
        checkout.removeOffer()
        tap(checkout, R.id.rv_other_options, "Sodexo")
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnLoadAndPay) != null }
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Balance: ₹250.00", sheet.requireViewById<TextView>(R.id.tvClwBalance).text)
        sheet.requireViewById<View>(R.id.btnLoadAndPay).performClick()
        waitFor { merchant.events.isNotEmpty() }
        assertEquals("250.0", (checkout.viewModel().selectedPaymentOption as SodexoCardOption).loadAmount)
        assertTrue(merchant.events.single(), merchant.events.single().startsWith("success: ") && "\"load_amount\":\"250.0\"" in merchant.events.single())
    }

    @Test
    fun offerValidatedInASheetTellsItsListenerAndShowsTheLoader() {
        val checkout = merchant.open()
        val bank = checkout.viewModel().otherPaymentOptions.value!!.single().optionDetail!!.first { it.bankName == "HDFC Bank" }
        var validated: Boolean? = null
        (checkout.current() as CheckoutPaymentOptionsFragment).validate(bank, object : BottomSheetValidateResultListener {
            override fun onValidateResultListener(status: Boolean) {
                validated = status
            }
        })
        waitFor { validated != null }
        assertEquals(true, validated)
        assertTrue(ShadowDialog.getLatestDialog() is com.payu.ui.view.customViews.LoadingDialog)
    }

    @Test
    fun backPressGoesThroughTheApiLayer() {
        val checkout = merchant.open()
        checkout.onBackPressed()
        assertEquals(listOf("cancel: false"), merchant.events)
        assertTrue(checkout.isFinishing)
    }
}
