// Stand-in for the player engine's HLS source: it reads the playlist through its data source factory and takes
// the sum of the #EXTINF durations as the media's duration.
package com.rentalio.exoplayer3.source.hls

import android.net.Uri
import android.os.Handler

import com.rentalio.exoplayer3.source.MediaSource
import com.rentalio.exoplayer3.upstream.DataSource

fun interface HlsDataSourceFactory {

    fun createDataSource(dataType: Int): DataSource
}

class HlsMediaSource(
    val uri: Uri,
    private val dataSourceFactory: HlsDataSourceFactory,
    val allowChunklessPreparation: Boolean = false
) : MediaSource {

    /**
     * The handler and listener are ignored in this stub. The engine's constructor of this form
     * registers the listener on that handler when both are given.
     */
    constructor(uri: Uri, dataSourceFactory: DataSource.Factory?, eventHandler: Handler?, eventListener: Any?) :
        this(uri, HlsDataSourceFactory { dataSourceFactory!!.createDataSource() })

    override fun loadDurationMs() =
        dataSourceFactory.createDataSource(DATA_TYPE_MANIFEST).open(uri).bufferedReader().useLines { lines ->
            lines.filter { it.startsWith("#EXTINF:") }
                .sumOf { it.substringAfter(':').substringBefore(',').toDouble() * 1000 }.toLong()
        }

    class Factory(private val dataSourceFactory: HlsDataSourceFactory) {

        private var allowChunklessPreparation = false

        fun setAllowChunklessPreparation(allow: Boolean) = apply { allowChunklessPreparation = allow }

        fun createMediaSource(uri: Uri) = HlsMediaSource(uri, dataSourceFactory, allowChunklessPreparation)
    }

    companion object {
        const val DATA_TYPE_MANIFEST = 4
    }
}
