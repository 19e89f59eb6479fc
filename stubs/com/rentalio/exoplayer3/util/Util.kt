// Stand-in for the player engine's Util: the user agent that its HTTP requests carry.
package com.rentalio.exoplayer3.util

import android.content.Context
import android.os.Build

object Util {

    fun getUserAgent(context: Context, applicationName: String) =
        "$applicationName (Linux;Android ${Build.VERSION.RELEASE}) ${context.packageName}"
}
