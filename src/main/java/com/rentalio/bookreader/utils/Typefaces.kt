package com.rentalio.bookreader.utils

import android.content.Context
import android.graphics.Typeface

/**
 * Typefaces made from the app's font assets, each made once and then reused.
 */
object Typefaces {

    private val cache = HashMap<String, Typeface>()

    /**
     * Locked so that two threads asking for one path never create it twice.
     */
    fun get(context: Context, assetPath: String): Typeface = synchronized(cache) {
        cache.getOrPut(assetPath) { Typeface.createFromAsset(context.assets, assetPath) }
    }
}
