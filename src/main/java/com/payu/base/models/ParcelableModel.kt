package com.payu.base.models

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * A model that goes into Bundles whole, subclass and nested values included: it is parcelled as
 * its serialized form, and every subclass finds this CREATOR.
 */
abstract class ParcelableModel : Parcelable, Serializable {
    /**
     * No file descriptors are written, so the flags are 0.
     */
    override fun describeContents() = 0

    /**
     * The whole object graph goes in serialized, so subclass fields and nested models survive
     * without parcelling code of their own.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ParcelableModel> {
            // The serialized form carries its concrete class, so the cast yields the subclass that
            // was written.
            override fun createFromParcel(source: Parcel) = source.readSerializable() as ParcelableModel

            override fun newArray(size: Int) = arrayOfNulls<ParcelableModel>(size)
        }
    }
}
