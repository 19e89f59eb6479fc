// Stand-in for the player engine's media sources: a single extractable file, whose duration is what the JDK's
// javax.sound.sampled reads of it (a WAV file's length).
package com.rentalio.exoplayer3.source

import android.net.Uri

import com.rentalio.exoplayer3.upstream.DataSource

import java.io.BufferedInputStream
import javax.sound.sampled.AudioSystem

interface MediaSource {

    /** Reads the media and gives its duration in milliseconds. */
    fun loadDurationMs(): Long
}

class ExtractorMediaSource(val uri: Uri, private val dataSourceFactory: DataSource.Factory) : MediaSource {

    override fun loadDurationMs() = BufferedInputStream(dataSourceFactory.createDataSource().open(uri)).use {
        val audio = AudioSystem.getAudioInputStream(it)
        (audio.frameLength * 1000 / audio.format.frameRate).toLong()
    }

    class Factory(private val dataSourceFactory: DataSource.Factory?) {

        fun createMediaSource(uri: Uri) = ExtractorMediaSource(uri, dataSourceFactory!!)
    }
}
