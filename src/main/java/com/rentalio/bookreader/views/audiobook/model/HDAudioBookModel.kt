/*
 * Carries an audio book's table of contents through a Parcel, such as an intent extra. The book
 * writes its chapters as one typed list. Each chapter writes its title and then its url. The
 * creators read them back in that same order, so writer and reader must change together.
 */
package com.rentalio.bookreader.views.audiobook.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An audio book's chapters. Each chapter's url carries its start second after the first "=", such as
 * "book.m3u8?t=120".
 */
class HDAudioBookModel(val toc: ArrayList<Chapter>) : Parcelable {

    class Chapter(val title: String?, val url: String?) : Parcelable {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
            dest.writeString(url)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Chapter> {
            override fun createFromParcel(source: Parcel) = Chapter(source.readString(), source.readString())

            override fun newArray(size: Int) = arrayOfNulls<Chapter>(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeTypedList(toc)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<HDAudioBookModel> {
        /**
         * toc is not nullable, so the list is never written as null, and createTypedArrayList
         * gives a list here, which the !! relies on.
         */
        override fun createFromParcel(source: Parcel) = HDAudioBookModel(source.createTypedArrayList(Chapter)!!)

        override fun newArray(size: Int) = arrayOfNulls<HDAudioBookModel>(size)
    }
}
