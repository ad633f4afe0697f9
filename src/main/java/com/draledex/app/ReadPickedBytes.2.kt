/*
 * Reads the whole picked file into memory, returning null if opening or reading fails.
 */
package com.draledex.app

import android.content.Context
import android.net.Uri

internal suspend fun readPickedBytes(context: Context, uri: Uri): ByteArray? =
    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
