package com.rentalio.bookreader.views.audiobook.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A video book, as handed to AudioBookService in its "chapters" extra. The service only keeps it.
 */
class HDVideoBookModel : Parcelable {

    /**
     * There are no fields, so nothing is written and createFromParcel returns a new, empty model.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {}

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<HDVideoBookModel> {
        override fun createFromParcel(source: Parcel) = HDVideoBookModel()

        override fun newArray(size: Int) = arrayOfNulls<HDVideoBookModel>(size)
    }
}
