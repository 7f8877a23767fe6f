package com.payu.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.customViews.FragmentBackPressHandler
import com.payu.ui.view.fragments.CheckoutPaymentOptionsFragment
import com.payu.ui.viewmodel.OfferViewModel

/**
 * The checkout's host screen: owns the shared OfferViewModel, shows the payment options screen first,
 * then the screens and sheets the view model asks for; back presses go to the API layer.
 */
class CheckoutActivity : AppCompatActivity() {
    private lateinit var viewModel: OfferViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payu_activity_checkout)
        // Set before any screen is added, so the API layer has a host; onDestroy clears it.
        SdkUiInitializer.apiLayer?.hostActivity = this
        // Made with this activity's application: the default factory keeps the first application it saw.
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application)).get(OfferViewModel::class.java)
        // Only on first creation: after a rebuild the fragment manager restores the screens
        // itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.checkoutContainer, CheckoutPaymentOptionsFragment()).commit()
        }
        // Each event is shown once; a rebuilt screen gets the held event again but finds it
        // handled.
        viewModel.fragmentModel.observe(this, Observer { event -> event.getContentIfNotHandled()?.let { show(it) } })
        // A listener that isn't a sheet listener gets the saved-options vault bindings instead.
        viewModel.bottomSheetLayout.observe(this, Observer { (layout, listener) ->
            RoundedCornerBottomSheet.newInstance(layout, listener as? RoundedCornerBottomSheet.OnBottomSheetListener
                ?: GlobalVaultSheet()).show(supportFragmentManager, "bottomSheet")
        })
        // The amount to pay for the option chosen, with its discount and charges, shows in the toolbar.
        viewModel.amountDetails.observe(this, Observer { amount ->
            requireViewById<ViewGroup>(R.id.checkoutToolbar).apply {
                // Cleared first so the toolbar holds one view, not a growing stack.
                removeAllViews()
                addView(ViewUtils.getToolbar(context, 0.0, amount))
            }
        })
        // Found by the tag it was shown with; nothing happens when no sheet is showing.
        viewModel.hideBottomSheetEvent.observe(this, Observer { hide ->
            if (hide) (supportFragmentManager.findFragmentByTag("bottomSheet") as? RoundedCornerBottomSheet)?.dismissAllowingStateLoss()
        })
        // The card screen's total (its fee in, its discount off) is the amount to pay in the toolbar.
        viewModel.totalPrice.observe(this, Observer { total ->
            findViewById<ViewGroup>(R.id.checkoutToolbar)?.apply {
                // Cleared first so the toolbar holds one view, not a growing stack.
                removeAllViews()
                addView(ViewUtils.getToolbar(this@CheckoutActivity, null, total))
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded after the default handling, so fragments and the API layer both see the
        // result.
        SdkUiInitializer.apiLayer?.onActivityResult(requestCode, resultCode, data)
    }

    private fun show(model: FragmentModel) {
        // A model with no fragment is ignored.
        val fragment = model.fragment ?: return
        // Each screen goes on the back stack under its tag, so back returns to the one before.
        supportFragmentManager.beginTransaction().replace(R.id.checkoutContainer, fragment, model.tag)
            .addToBackStack(model.tag).commit()
    }

    override fun onBackPressed() {
        // The current screen decides what back does; the default back handling is never called.
        FragmentBackPressHandler(FragmentModel(supportFragmentManager.findFragmentById(R.id.checkoutContainer))).onBackPressed()
    }

    override fun onDestroy() {
        // Cleared only if this screen is still the host; a newer checkout screen may have replaced
        // it.
        SdkUiInitializer.apiLayer?.takeIf { it.hostActivity === this }?.hostActivity = null
        super.onDestroy()
    }

    /** Binds the saved-options vault's sheets: close, manage the saved cards, sign out. */
    private inner class GlobalVaultSheet : RoundedCornerBottomSheet.OnBottomSheetListener {
        override fun getInflatedView(view: View, sheet: RoundedCornerBottomSheet) {
            view.findViewById<View>(R.id.btnGvClose)?.setOnClickListener { sheet.dismissAllowingStateLoss() }
            // Each button closes the sheet first, then sets a view-model flag that its observers
            // act on.
            view.findViewById<View>(R.id.btnGvManageCards)?.setOnClickListener {
                sheet.dismissAllowingStateLoss()
                viewModel.manageCardsClicked.value = true
            }
            view.findViewById<View>(R.id.btnGvLogout)?.setOnClickListener {
                sheet.dismissAllowingStateLoss()
                viewModel.globalVaultLogout.value = true
            }
        }

        override fun bottomSheetAttach() {}

        override fun bottomSheetDetach() {}

        override fun handleBottomSheetClose() {}
    }
}
