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

/**
 * Shows, fills or hides the applied-offer toolbar from the selected offers held in InternalConfig.
 */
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
     * A null show argument throws on unboxing.
     */
    public static final void updateOfferSection(OfferSummaryHandler handler, Context context, Boolean show) {
        if (show) {
            if (handler.layout != null) {
                handler.layout.setVisibility(View.VISIBLE);
            }
            // Counts distinct non-null offer keys, so two offers that share a key count once.
            Set<String> item = new HashSet<>();
            SelectedOfferInfo selectedOffers = InternalConfig.INSTANCE.getSelectedOfferInfo();
            String key;
            if (selectedOffers != null) {
                HashMap<String, OfferInfo> value = selectedOffers.getOfferMap();
                if (value != null) {
                    Collection<OfferInfo> list = value.values();
                    if (list != null) {
                        for (OfferInfo offer : list) {
                            if ((key = offer.getOfferKey()) != null) {
                                item.add(key);
                            }
                        }
                    }
                }
            }
            int size = item.size();
            // With more than one offer, only the count is shown and the discount line is hidden.
            if (size > 1) {
                if (handler.titleView != null) {
                    handler.titleView.setText(context.getString(R.string.payu_offer_applied_text, String.valueOf(size)));
                }
                if (handler.discountView != null) {
                    handler.discountView.setVisibility(View.GONE);
                }
            } else if (size == 1) {
                Set<String> keySet;
                HashMap<String, OfferInfo> offerMap;
                InternalConfig value = InternalConfig.INSTANCE;
                SelectedOfferInfo discount = value.getSelectedOfferInfo();
                String code = null;
                if (discount != null && (offerMap = discount.getOfferMap()) != null && (keySet = offerMap.keySet()) != null) {
                    // With one offer, the first key of the map's key set is used, and its title
                    // and description are read by that key. If the map holds entries with null
                    // offer keys, this key may not be the one that was counted.
                    code = keySet.isEmpty() ? null : keySet.iterator().next();
                }
                if (handler.titleView != null) {
                    String string2 = null;
                    Map<String, OfferInfo> map2;
                    SelectedOfferInfo data = value.getSelectedOfferInfo();
                    if (data != null && (map2 = data.getOfferMap()) != null) {
                        OfferInfo info = map2.get(code);
                        if (info != null) {
                            string2 = info.getTitle();
                        }
                    }
                    handler.titleView.setText(string2);
                }
                if (handler.discountView != null) {
                    handler.discountView.setVisibility(View.VISIBLE);
                }
                if (handler.discountView != null) {
                    String string = null;
                    Map<String, OfferInfo> map3;
                    SelectedOfferInfo info_key = value.getSelectedOfferInfo();
                    if (info_key != null && (map3 = info_key.getOfferMap()) != null) {
                        OfferInfo info = map3.get(code);
                        if (info != null) {
                            string = info.getDescription();
                        }
                    }
                    handler.discountView.setText(string);
                }
            } else {
                // With no keyed offer the toolbar is hidden, but the details visibility below is
                // still updated.
                if (handler.layout != null) {
                    handler.layout.setVisibility(View.GONE);
                }
            }
            SelectedOfferInfo show_details = InternalConfig.INSTANCE.getSelectedOfferInfo();
            // The details link appears only for SKU offers.
            boolean b = show_details != null && show_details.isSkuOffer();
            if (b) {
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
        // The selected offer is cleared before the callback, so the callback sees no offer.
        InternalConfig.INSTANCE.setUserSelectedOfferInfo(null);
        handler.actions.onRemoveOffer();
    }

    public static final void handleDetailsClick(OfferSummaryHandler handler, View ignored) {
        handler.actions.onDetailsClick();
    }

    public final void observeOffers(Context context, OfferViewModel observer) {
        // The context must be a LifecycleOwner or this cast throws.
        observer.getOfferApplied().observe((LifecycleOwner) context, applied -> {
            updateOfferSection(this, context, (Boolean) applied);
        });
    }

    /**
     * Finds the toolbar views and attaches click handlers only to views that exist.
     */
    public final void bindViews(View root) {
        this.layout = (ConstraintLayout) root.findViewById(R.id.changeOfferOption);
        this.titleView = (TextView) root.findViewById(R.id.tvOfferTitle);
        this.detailsView = (TextView) root.findViewById(R.id.tvOfferDetails);
        this.discountView = (TextView) root.findViewById(R.id.tvOfferDisc);
        TextView removeView = (TextView) root.findViewById(R.id.tvRemoveOfferButton);
        this.removeButton = removeView;
        if (removeView != null) {
            removeView.setOnClickListener(view2 -> {
                handleRemoveClick(this, view2);
            });
        }
        TextView view = this.detailsView;
        if (view != null) {
            view.setOnClickListener(view2 -> { handleDetailsClick(this, view2); });
        }
    }

    /**
     * Callbacks for the offer toolbar's remove and details actions.
     */
    public interface OfferActions {

        void onDetailsClick();

        void onRemoveOffer();
    }
}
