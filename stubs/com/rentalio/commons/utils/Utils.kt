// Stand-in for the shared commons library's Utils: the SharedPreferences writers that the audiobook module calls.
package com.rentalio.commons.utils

import android.content.Context

object Utils {

    /** The preferences file of the values that are stored without a file name. */
    const val PREFERENCE_FILE = "commonPreference"

    fun insertSharedPreferenceBooleanValue(context: Context, key: String, value: Boolean) {
        context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }

    fun insertSharedPrefernceIntValues(context: Context, prefsName: String, key: String, value: Int) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).apply()
    }
}
