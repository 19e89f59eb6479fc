package com.rentalio.bookreader.views.audiobook.controllers

/**
 * Hands the audio book screen's calls on to the player screen that the app registers.
 */
object HDKitabooAudioBookController {

    interface AudioBookControllerListener {

        /** Gives the screen's orientation back to the sensor. */
        fun setSensor()
    }

    /**
     * Only one listener is kept: setting another replaces it, and null makes every call do
     * nothing.
     */
    private var listener: AudioBookControllerListener? = null

    fun setAudioBookControllerListener(listener: AudioBookControllerListener?) {
        this.listener = listener
    }

    fun setSensor() {
        listener?.setSensor()
    }
}
