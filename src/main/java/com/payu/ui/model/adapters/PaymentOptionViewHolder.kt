/*
 * Holds the image, name, subtext and offer-tag views of one payment row or tile and binds a
 * PaymentMode into them. The adapters pass their own title, subtitle and click handler, and share
 * the create factory with their own layout.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.ImageViewUtils

/** One row or tile of the L1 lists: a mode's image, name, subtext and offer tag. */
class PaymentOptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * requireViewById throws when the layout lacks the id, so every layout passed to create must
     * have all four views.
     */
    val image: ImageView = view.requireViewById(R.id.ivOptionImage)
    val name: TextView = view.requireViewById(R.id.tvOptionName)
    val subText: TextView = view.requireViewById(R.id.tvOptionSubText)
    val offerTag: TextView = view.requireViewById(R.id.tvOfferTag)

    fun bind(mode: PaymentMode, title: String?, subtitle: String?, onClick: (PaymentMode) -> Unit) {
        name.text = title
        subText.text = subtitle
        // A null or empty subtitle hides the line instead of leaving it blank.
        subText.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        offerTag.visibility = if (mode.isOfferValid) View.VISIBLE else View.GONE
        // The placeholder goes in first, so a recycled holder does not keep the previous mode's
        // image while the remote one is fetched.
        image.setImageResource(R.drawable.payu_option_placeholder)
        // Only the first option's image is fetched, and only when it has a URL.
        mode.optionDetail?.firstOrNull()?.takeIf { it.imageUrl != null }?.let {
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(ImageParam(it, true, R.drawable.payu_option_placeholder),
                object : OnFetchImageListener {
                    override fun onImageGenerated(imageDetails: ImageDetails) = ImageViewUtils.setImage(image, imageDetails)
                })
        }
        // Set again on each bind so the click always passes the mode bound last.
        itemView.setOnClickListener { onClick(mode) }
    }

    companion object {
        fun create(parent: ViewGroup, layout: Int) =
            PaymentOptionViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }
}
