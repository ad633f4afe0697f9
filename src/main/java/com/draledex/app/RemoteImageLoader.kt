/*
 * Downloads an image over HTTP and decodes it into a Compose ImageBitmap, returning null on any
 * failure.
 */
package com.draledex.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain download → decode → bitmap. Returns null if the fetch or the decode fails.
 */
internal suspend fun loadRemoteImage(url: String): ImageBitmap? = runCatching {
    // A non-HTTP URL makes this cast throw, and runCatching turns that into null.
    val connection = URL(url).openConnection() as HttpURLConnection
    // Timeouts are in milliseconds: 15 seconds to connect, 20 seconds between reads.
    connection.connectTimeout = 15_000
    connection.readTimeout = 20_000
    // use closes the stream even if decoding throws; undecodable data makes decodeStream return
    // null.
    connection.inputStream.use { stream ->
        BitmapFactory.decodeStream(stream)?.asImageBitmap()
    }
}.getOrNull()
