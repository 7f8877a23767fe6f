/*
 * The EMI payment form for the PaymentModel passed in the arguments. A PaymentFormViewModel scoped
 * to this fragment holds the form's state, and the OfferViewModel is shared with the activity. A
 * separate handler binds each part to the view model in turn: offer bar, card number, mobile, PAN,
 * EMI tenure and verify error. The view model asks for the tenure sheet through
 * showBottomSheetEvent. A pick in the sheet comes back through onTenureSelected, which updates the
 * view model and closes the sheet. Pay sends the Bajaj card digits only for a Bajaj form.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentModel
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.EmiTenuresAdapter
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.CardTextWatcher
import com.payu.ui.view.fragments.handlers.CardNumberHandler
import com.payu.ui.view.fragments.handlers.EmiTenureHandler
import com.payu.ui.view.fragments.handlers.MobileNumberHandler
import com.payu.ui.view.fragments.handlers.OfferSummaryHandler
import com.payu.ui.view.fragments.handlers.PanInputHandler
import com.payu.ui.view.fragments.handlers.VerifyErrorHandler
import com.payu.ui.viewmodel.OfferViewModel
import com.payu.ui.viewmodel.PaymentFormViewModel
import com.payu.ui.viewmodel.PaymentViewModelFactory

/**
 * The EMI form of a bank chosen in the EMI list (argument "paymentModel"): offer bar, card number,
 * mobile, PAN, tenure (from the bank's tenures in a sheet), verify error line and Pay. Its input
 * handlers bind the views to a PaymentFormViewModel.
 */
class PaymentFormFragment : Fragment(), OfferSummaryHandler.OfferActions, EmiTenuresAdapter.OnTenureSelectedListener {
    private lateinit var viewModel: PaymentFormViewModel
    private lateinit var offerViewModel: OfferViewModel
    /**
     * The sheet now open, if any; each new request replaces it.
     */
    private var tenureSheet: RoundedCornerBottomSheet? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.payu_fragment_payment_form, container, false)
        val activity = requireActivity()
        // The model may be null; it is handed to the factory as it is.
        val model = requireArguments().getParcelable<PaymentModel>("paymentModel")
        offerViewModel = ViewModelProvider(activity).get(OfferViewModel::class.java)
        // The factory gets the model under "paymentModel"; since this is scoped to the fragment,
        // each form has its own state.
        viewModel = ViewModelProvider(this, PaymentViewModelFactory(activity.application, mapOf("paymentModel" to model)))
            .get(PaymentFormViewModel::class.java)

        OfferSummaryHandler(this).apply {
            bindViews(view)
            observeOffers(activity, offerViewModel)
        }
        // Sets the offer state on the shared view model from the current selection, after the
        // offer bar observes it.
        offerViewModel.offerApplied.value = Utils.isOfferSelected()
        CardNumberHandler(viewModel).apply {
            // The Bajaj flag lets the card handler lay out the Bajaj card field.
            bindViews(view, this@PaymentFormFragment.viewModel.isBajaj)
            observeLiveData(activity)
        }
        MobileNumberHandler(viewModel).apply {
            bindViews(view)
            observeViewModel(activity)
            // The handler also reacts to focus changes on the mobile field.
            mobileEditText.onFocusChangeListener = this
        }
        PanInputHandler(viewModel).apply {
            panEditText = view.requireViewById(R.id.etPanNumber)
            panFrame = view.requireViewById(R.id.rlPanNumber)
            panLabel = view.requireViewById(R.id.tvPanLabel)
            panErrorView = view.requireViewById(R.id.tvPanError)
            // The watcher reports the PAN text back to the handler, which is its callback.
            panWatcher = CardTextWatcher(panEditText, 11, '\u0000', this)
            panEditText.addTextChangedListener(panWatcher)
            panEditText.onFocusChangeListener = this
            observeViewModel(activity)
        }
        EmiTenureHandler(activity).apply {
            tenureLabel = view.requireViewById(R.id.tvEmiTenureLabel)
            // The title and the container point to the same views as the label and the layout.
            tenureTitleText = tenureLabel
            containerLayout = view.requireViewById(R.id.rlEmiTenure)
            tenureContainer = containerLayout
            tenureValueText = view.requireViewById(R.id.tvEmiTenureValue)
            descriptionText = view.requireViewById(R.id.tvEmiTenureDescription)
            helperText = view.requireViewById(R.id.tvEmiTenureTag)
            errorText = view.requireViewById(R.id.tvEmiTenureError)
            viewModel = this@PaymentFormFragment.viewModel
            // Taps and focus changes on the tenure row go to the handler, which works through the
            // view model set above.
            containerLayout?.setOnClickListener(this)
            containerLayout?.onFocusChangeListener = this
            observeViewModel(this@PaymentFormFragment.viewModel, activity)
        }
        VerifyErrorHandler(viewModel).apply {
            bindViews(view)
            observeError(activity)
        }
        // The content is passed to showTenureSheet only when getContentIfNotHandled returns it.
        viewModel.showBottomSheetEvent.observe(viewLifecycleOwner) { event -> event.getContentIfNotHandled()?.let(::showTenureSheet) }
        val pay = view.requireViewById<Button>(R.id.btnPay)
        // The Pay button follows the view model's enabled state.
        viewModel.payButtonEnabled.observe(viewLifecycleOwner) { pay.isEnabled = it }
        pay.setOnClickListener {
            // Keeps digits only; for example, "1234 5678-90" becomes "1234567890". It is passed
            // only when isBajaj is true, and null otherwise.
            val bajajCard = view.requireViewById<EditText>(R.id.et_bajaj_card_no).text.filter { it in '0'..'9' }.toString()
            viewModel.pay(bajajCard.takeIf { viewModel.isBajaj })
        }
        return view
    }

    /** The tenure sheet: the amount, the bank's tenures to choose from, and a close icon. */
    private fun showTenureSheet(layout: Int) {
        // A new sheet is built for each request, with the layout id carried by the event.
        tenureSheet = RoundedCornerBottomSheet.newInstance(layout, object : RoundedCornerBottomSheet.OnBottomSheetListener {
            override fun bottomSheetAttach() {}

            override fun bottomSheetDetach() {}

            override fun handleBottomSheetClose() {
                // Closing the sheet in any way, including after a pick, clears the tenure focus.
                viewModel.emiTenureFocused.value = false
            }

            override fun getInflatedView(view: View, sheet: RoundedCornerBottomSheet) {
                view.requireViewById<TextView>(R.id.tvAmount).text = getString(
                    R.string.payu_pay_amount, Utils.formatAmount(SdkUiInitializer.apiLayer?.payUPaymentParams?.amount)
                )
                view.requireViewById<View>(R.id.ivCloseIcon).setOnClickListener { sheet.dismiss() }
                view.requireViewById<RecyclerView>(R.id.rvEmiTenures).apply {
                    layoutManager = LinearLayoutManager(context)
                    // The adapter gets the tenure list as it stands when the sheet inflates; a
                    // pick calls this fragment's onTenureSelected.
                    adapter = EmiTenuresAdapter(viewModel.emiTenureList.value, this@PaymentFormFragment)
                }
            }
        }).also { it.show(childFragmentManager, "EmiTenureSheet") }
    }

    override fun onTenureSelected(option: EMIOption) {
        viewModel.onTenureSelected(option)
        // Dismissing here also triggers handleBottomSheetClose, which clears the tenure focus.
        tenureSheet?.dismiss()
    }

    override fun onRemoveOffer() {
        offerViewModel.onOfferRemoved()
        // Removing an offer clears it in the shared view model and marks no offer as applied.
        offerViewModel.offerApplied.value = false
    }

    override fun onDetailsClick() = offerViewModel.showOfferDetails(true)
}
