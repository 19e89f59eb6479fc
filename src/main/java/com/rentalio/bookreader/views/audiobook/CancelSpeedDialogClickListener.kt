/*
 * Click handler for the speed dialog: it cancels the speed change through
 * HDNarrationSpeedController, then dismisses the Dialog held in the reference.
 */
package com.rentalio.bookreader.views.audiobook

import android.app.Dialog
import android.view.View

import com.rentalio.bookreader.views.audiobook.controllers.HDNarrationSpeedController

import kotlin.jvm.internal.Ref

class CancelSpeedDialogClickListener(private val dialogRef:Ref.ObjectRef<*>):View.OnClickListener {

    override fun onClick(view: View?) {
        HDNarrationSpeedController.cancelSpeed()
        (dialogRef.element as Dialog).dismiss()
    }
}
