/*
 * Renders the applied-offer summary row from the offers held in InternalConfig whenever the offer
 * view model reports a change. It also wires the row's remove and details buttons back to the host
 * through OfferActions. What the row shows depends on how many distinct offer keys the selected
 * offers carry: several give a count title, one gives that offer's title and description, and none
 * hides the row. Removing an offer clears the selection in InternalConfig before the host is told,
 * so the host already sees it cleared.
 */
package com.payu.ui.view.fragments.handlers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;

import com.payu.base.models.InternalConfig;
import com.payu.base.models.OfferInfo;
import com.payu.base.models.SelectedOfferInfo;
import com.payu.ui.R;
import com.payu.ui.viewmodel.OfferViewModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class OfferSummaryHandler {

    public ConstraintLayout layout;
    public TextView titleView;
    public TextView detailsView;
    public TextView discountView;
    public TextView removeButton;
    public final OfferActions actions;

    public OfferSummaryHandler(OfferSummaryHandler.OfferActions actions) {
        this.actions = actions;
    }

    /**
     * When show is false, only the row is hidden; the text views keep whatever they last
     * displayed.
     */
    public static final void updateOfferSection(OfferSummaryHandler handler, Context context, Boolean show) {
        if (show) {
            if (handler.layout != null) {
                handler.layout.setVisibility(View.VISIBLE);
            }
            // Offer keys go into a set, so map entries sharing one offer key count once and
            // entries whose key is null are skipped. For example, entries with keys "K1", "K1" and
            // "K2" give a size of 2.
            Set<String> offerKeys = new HashSet<>();
            SelectedOfferInfo selectedOffers = InternalConfig.INSTANCE.getSelectedOfferInfo();
            String key;
            if (selectedOffers != null) {
                HashMap<String, OfferInfo> offerMap = selectedOffers.getOfferMap();
                if (offerMap != null) {
                    Collection<OfferInfo> offers = offerMap.values();
                    if (offers != null) {
                        for (OfferInfo offer : offers) {
                            if ((key = offer.getOfferKey()) != null) {
                                offerKeys.add(key);
                            }
                        }
                    }
                }
            }
            int size = offerKeys.size();
            if (size > 1) {
                if (handler.titleView != null) {
                    // The count is passed as a string into the applied-offers format resource. The
                    // discount line is hidden because no single description applies.
                    handler.titleView.setText(context.getString(R.string.payu_offer_applied_text, String.valueOf(size)));
                }
                if (handler.discountView != null) {
                    handler.discountView.setVisibility(View.GONE);
                }
            } else if (size == 1) {
                Set<String> keySet;
                HashMap<String, OfferInfo> offerMap;
                SelectedOfferInfo selectedForKey = InternalConfig.INSTANCE.getSelectedOfferInfo();
                String code = null;
                if (selectedForKey != null && (offerMap = selectedForKey.getOfferMap()) != null && (keySet = offerMap.keySet()) != null) {
                    // The single offer is looked up by the first key of the offer map in its
                    // iteration order; that is a map key, not the offer key counted above.
                    code = keySet.isEmpty() ? null : keySet.iterator().next();
                }
                if (handler.titleView != null) {
                    String title = null;
                    Map<String, OfferInfo> titleOffers;
                    // Each lookup re-reads the selected offers from InternalConfig instead of
                    // reusing the copy fetched above.
                    SelectedOfferInfo selectedForTitle = InternalConfig.INSTANCE.getSelectedOfferInfo();
                    if (selectedForTitle != null && (titleOffers = selectedForTitle.getOfferMap()) != null) {
                        OfferInfo info = titleOffers.get(code);
                        if (info != null) {
                            title = info.getTitle();
                        }
                    }
                    handler.titleView.setText(title);
                }
                if (handler.discountView != null) {
                    handler.discountView.setVisibility(View.VISIBLE);
                }
                if (handler.discountView != null) {
                    String description = null;
                    Map<String, OfferInfo> descriptionOffers;
                    SelectedOfferInfo selectedForDescription = InternalConfig.INSTANCE.getSelectedOfferInfo();
                    if (selectedForDescription != null && (descriptionOffers = selectedForDescription.getOfferMap()) != null) {
                        OfferInfo info = descriptionOffers.get(code);
                        if (info != null) {
                            description = info.getDescription();
                        }
                    }
                    handler.discountView.setText(description);
                }
            } else {
                // When no offer has a non-null key, including when nothing is selected, the row is
                // hidden even though show was true.
                if (handler.layout != null) {
                    handler.layout.setVisibility(View.GONE);
                }
            }
            SelectedOfferInfo selectedForDetails = InternalConfig.INSTANCE.getSelectedOfferInfo();
            // The details link depends only on the SKU flag and is set after the size branches, so
            // it is updated even when the row was just hidden.
            boolean isSkuOffer = selectedForDetails != null && selectedForDetails.isSkuOffer();
            if (isSkuOffer) {
                if (handler.detailsView != null) {
                    handler.detailsView.setVisibility(View.VISIBLE);
                }
            } else {
                if (handler.detailsView != null) {
                    handler.detailsView.setVisibility(View.GONE);
                }
            }
        } else {
            if (handler.layout != null) {
                handler.layout.setVisibility(View.GONE);
            }
        }
    }

    public static final void handleRemoveClick(OfferSummaryHandler handler, View ignored) {
        // The selection is cleared before onRemoveOffer runs, so the host reads an empty selection
        // when it reacts.
        InternalConfig.INSTANCE.setUserSelectedOfferInfo(null);
        handler.actions.onRemoveOffer();
    }

    public static final void handleDetailsClick(OfferSummaryHandler handler, View ignored) {
        handler.actions.onDetailsClick();
    }

    /**
     * The context serves both as the LifecycleOwner for the observer and for string lookup. Each
     * emitted value re-renders the whole row.
     */
    public final void observeOffers(Context context, OfferViewModel offerViewModel) {
        offerViewModel.getOfferApplied().observe((LifecycleOwner) context, applied -> {
            updateOfferSection(this, context, (Boolean) applied);
        });
    }

    /**
     * Click listeners are attached only to views found in the root; a missing remove or details
     * view has no action.
     */
    public final void bindViews(View root) {
        this.layout = root.findViewById(R.id.changeOfferOption);
        this.titleView = root.findViewById(R.id.tvOfferTitle);
        this.detailsView = root.findViewById(R.id.tvOfferDetails);
        this.discountView = root.findViewById(R.id.tvOfferDisc);
        TextView removeView = root.findViewById(R.id.tvRemoveOfferButton);
        this.removeButton = removeView;
        if (removeView != null) {
            removeView.setOnClickListener(clicked -> {
                handleRemoveClick(this, clicked);
            });
        }
        if (detailsView != null) {
            detailsView.setOnClickListener(clicked -> { handleDetailsClick(this, clicked); });
        }
    }

    /**
     * Host callbacks: onDetailsClick for the details link, and onRemoveOffer after the selection
     * has been cleared.
     */
    public interface OfferActions {

        void onDetailsClick();

        void onRemoveOffer();
    }
}
