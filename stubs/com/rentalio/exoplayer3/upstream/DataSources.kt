// Stand-in for the player engine's data sources: they open the media's bytes for real, local ones through the
// app's context and http(s) ones over HTTP.
package com.rentalio.exoplayer3.upstream

import android.content.Context
import android.net.Uri

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

interface DataSource {

    fun open(uri: Uri): InputStream

    interface Factory {

        fun createDataSource(): DataSource
    }
}

interface HttpDataSource : DataSource

class DefaultHttpDataSource(val userAgent: String, val contentTypePredicate: ((String) -> Boolean)?) : HttpDataSource {

    /**
     * contentTypePredicate is never checked here, unlike the engine's source, which rejects a
     * response whose content type fails it.
     */
    override fun open(uri: Uri): InputStream {
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        connection.setRequestProperty("User-Agent", userAgent)
        return connection.inputStream
    }
}

/** Opens file, content and asset URIs through the context and hands http(s) URIs to DefaultHttpDataSource. */
class DefaultDataSourceFactory(private val context: Context, private val userAgent: String) : DataSource.Factory {

    override fun createDataSource() = object : DataSource {
        override fun open(uri: Uri) = when (uri.scheme) {
            "http", "https" -> DefaultHttpDataSource(userAgent, null).open(uri)
            "asset" -> context.assets.open(uri.path!!.removePrefix("/"))
            else -> context.contentResolver.openInputStream(uri)!!
        }
    }
}

class DefaultAllocator(val trimOnReset: Boolean, val individualAllocationSize: Int)
