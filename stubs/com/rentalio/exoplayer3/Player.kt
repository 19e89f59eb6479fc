// Stand-in for the player engine's core package (com.rentalio.exoplayer3): a player that decodes and plays no audio.
// It learns the media's duration from its source and moves its position on with the clock while it plays.
package com.rentalio.exoplayer3

import android.content.Context
import android.os.SystemClock
import android.util.Log

import com.rentalio.exoplayer3.source.MediaSource
import com.rentalio.exoplayer3.trackselection.DefaultTrackSelector
import com.rentalio.exoplayer3.upstream.DefaultAllocator

import kotlin.concurrent.thread

interface Player {

    var playWhenReady: Boolean
    val currentPosition: Long
    val duration: Long

    companion object {
        const val REPEAT_MODE_OFF = 0
        const val TIME_UNSET = Long.MIN_VALUE + 1
    }
}

interface ControlDispatcher {

    fun dispatchSetPlayWhenReady(player: Player?, playWhenReady: Boolean): Boolean

    fun dispatchSeekTo(player: Player?, windowIndex: Int, positionMs: Long): Boolean

    fun dispatchSetRepeatMode(player: Player?, repeatMode: Int): Boolean

    fun dispatchSetShuffleModeEnabled(player: Player?, shuffleModeEnabled: Boolean): Boolean

    fun dispatchStop(player: Player?, reset: Boolean): Boolean
}

class SimpleExoPlayer internal constructor(
    val renderersFactory: DefaultRenderersFactory,
    val trackSelector: DefaultTrackSelector,
    val loadControl: DefaultLoadControl
) : Player {

    /** Known once the prepared media has been read; TIME_UNSET until then. */
    @Volatile
    override var duration = Player.TIME_UNSET
        private set
    private var startPosition = 0L
    private var startTime = 0L

    override var playWhenReady = false
        set(value) {
            seekTo(currentPosition)
            field = value
        }

    override val currentPosition: Long
        get() {
            val position = if (playWhenReady) startPosition + SystemClock.uptimeMillis() - startTime else startPosition
            return if (duration > 0) minOf(position, duration) else position
        }

    fun seekTo(positionMs: Long) {
        startPosition = positionMs
        startTime = SystemClock.uptimeMillis()
    }

    /**
     * Starts the media from its beginning and reads it on a thread of its own, as network sources must not be read
     * on the main thread.
     */
    fun prepare(mediaSource: MediaSource) {
        duration = Player.TIME_UNSET
        seekTo(0)
        thread(isDaemon = true) {
            try {
                duration = mediaSource.loadDurationMs()
            } catch (e: Exception) {
                Log.e("SimpleExoPlayer", "Source error", e)
            }
        }
    }

    /**
     * Here release only pauses, and the player can be prepared again. ExoPlayer frees a released
     * player, which cannot be used after that.
     */
    fun release() {
        playWhenReady = false
    }
}

object ExoPlayerFactory {

    fun newSimpleInstance(
        context: Context,
        renderersFactory: DefaultRenderersFactory,
        trackSelector: DefaultTrackSelector,
        loadControl: DefaultLoadControl,
        drmSessionManager: Any? = null
    ) = SimpleExoPlayer(renderersFactory, trackSelector, loadControl)
}

class DefaultRenderersFactory(val context: Context)

/** Buffer settings are kept only: nothing is buffered. */
data class DefaultLoadControl(
    val allocator: DefaultAllocator? = null,
    val bufferDurationsMs: List<Int> = emptyList(),
    val targetBufferBytes: Int = DEFAULT_TARGET_BUFFER_BYTES,
    val prioritizeTimeOverSizeThresholds: Boolean = false
) {

    class Builder {
        private var control = DefaultLoadControl()

        fun setAllocator(allocator: DefaultAllocator) = apply { control = control.copy(allocator = allocator) }

        fun setBufferDurationsMs(minBufferMs: Int, maxBufferMs: Int, playbackMs: Int, rebufferMs: Int) =
            apply { control = control.copy(bufferDurationsMs = listOf(minBufferMs, maxBufferMs, playbackMs, rebufferMs)) }

        fun setTargetBufferBytes(bytes: Int) = apply { control = control.copy(targetBufferBytes = bytes) }

        fun setPrioritizeTimeOverSizeThresholds(prioritize: Boolean) =
            apply { control = control.copy(prioritizeTimeOverSizeThresholds = prioritize) }

        fun createDefaultLoadControl() = control
    }

    companion object {
        /** No byte target: the buffer is bounded by the durations alone. */
        const val DEFAULT_TARGET_BUFFER_BYTES = -1
    }
}
