/*
 * Stateless singleton Runnable whose run only calls HDKitabooAudioBookController.setSensor(), so
 * one shared instance serves every caller.
 */
package com.rentalio.bookreader.views.audiobook

import com.rentalio.bookreader.views.audiobook.controllers.HDKitabooAudioBookController

object SetSensorRunnable:Runnable {

    override fun run() {
        HDKitabooAudioBookController.setSensor()
    }
}
