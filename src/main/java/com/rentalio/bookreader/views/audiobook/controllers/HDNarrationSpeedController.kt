package com.rentalio.bookreader.views.audiobook.controllers

/**
 * Hands the narration speed dialog's calls on to the player screen that the app registers.
 */
object HDNarrationSpeedController {

    interface NarrationSpeedListener {

        fun onSpeedCancelled()
    }

    private var listener: NarrationSpeedListener? = null

    fun setNarrationSpeedListener(listener: NarrationSpeedListener?) {
        this.listener = listener
    }

    fun cancelSpeed() {
        // With no listener set, the cancel reaches nothing.
        listener?.onSpeedCancelled()
    }
}
