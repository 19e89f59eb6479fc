/*
 * Click handler that lowers the given NumberPicker's value by one; NumberPicker wraps or clamps
 * out-of-range values.
 */
package com.rentalio.bookreader.views.audiobook

import android.view.View
import android.widget.NumberPicker

class DecrementPickerClickListener(private val picker:NumberPicker):View.OnClickListener {

    override fun onClick(view: View?) {
        picker.value = picker.value-1
    }
}
