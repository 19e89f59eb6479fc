/*
 * Checks the player screen's click listeners and runnable under Robolectric. The speed picker's
 * step buttons move a NumberPicker and stop at its ends. The cancel listener reports to
 * HDNarrationSpeedController's registered listener and dismisses the dialog it holds.
 * SetSensorRunnable, posted on the main looper, reaches HDKitabooAudioBookController's listener.
 * Both controllers are objects, so a listener set here stays registered after the test.
 */
package com.rentalio.bookreader.views.audiobook

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.NumberPicker

import com.rentalio.bookreader.views.audiobook.controllers.HDKitabooAudioBookController
import com.rentalio.bookreader.views.audiobook.controllers.HDNarrationSpeedController

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class PlayerScreenListenersTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Each listener is set on a real View and fired by performClick, so it runs as it would from a
     * tap.
     */
    private fun click(listener: View.OnClickListener) = View(activity).apply { setOnClickListener(listener) }.performClick()

    @Test
    fun speedDialogStepsThePickerAndCancelDismisses() {
        // The picker starts at 2 of 1..4 with wrapping off. Two steps up reach 4, and a third step
        // must stay at 4 instead of wrapping to 1.
        val picker = NumberPicker(activity).apply { minValue = 1; maxValue = 4; value = 2; wrapSelectorWheel = false }
        click(IncrementPickerClickListener(picker))
        click(IncrementPickerClickListener2(picker))
        assertEquals(4, picker.value)
        click(IncrementPickerClickListener(picker))
        assertEquals(4, picker.value)
        click(DecrementPickerClickListener(picker))
        click(DecrementPickerClickListener2(picker))
        assertEquals(2, picker.value)

        var cancelled = false
        HDNarrationSpeedController.setNarrationSpeedListener(object : HDNarrationSpeedController.NarrationSpeedListener {
            override fun onSpeedCancelled() {
                cancelled = true
            }
        })
        // The dialog is shown first, so the isShowing check below proves that the cancel click
        // dismissed it.
        val dialog = Ref.ObjectRef<Dialog>().apply { element = Dialog(activity).apply { show() } }
        click(CancelSpeedDialogClickListener(dialog))
        assertTrue(cancelled)
        assertFalse(dialog.element.isShowing)
    }

    @Test
    fun setSensorRunnableReachesTheController() {
        var sensor = false
        HDKitabooAudioBookController.setAudioBookControllerListener(object : HDKitabooAudioBookController.AudioBookControllerListener {
            override fun setSensor() {
                sensor = true
            }
        })
        Handler(Looper.getMainLooper()).post(SetSensorRunnable)
        // Posting only queues the runnable, and idling the main looper runs it before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sensor)
    }
}
