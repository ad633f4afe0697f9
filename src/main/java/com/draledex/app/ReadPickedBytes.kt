/*
 * Reads the whole picked file into memory, closing the stream, returning null if opening or
 * reading fails. (ReadPickedBytes.2.kt's repeat, the fuller of the two, is the one kept.)
 */
package com.draledex.app

import android.content.Context
import android.net.Uri

internal suspend fun readPickedBytes(context: Context, uri: Uri): ByteArray? =
    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
