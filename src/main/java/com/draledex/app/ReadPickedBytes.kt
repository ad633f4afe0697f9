/*
 * Reads the whole picked file into memory, closing the stream, returning null if opening or
 * reading fails (ReadPickedBytes.2.kt's repeat, the fuller of the two, is the one kept), and a
 * picked photo's bytes with their type for the upload.
 */
package com.draledex.app

import android.content.Context
import android.net.Uri

internal suspend fun readPickedBytes(context: Context, uri: Uri): ByteArray? =
    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()

/**
 * The picked photo's bytes and type (mime), or null when it can't be read. A source that names no
 * type is sent as a JPEG.
 */
internal suspend fun photoBytes(context: Context, uri: Uri): Pair<ByteArray, String>? =
    readPickedBytes(context, uri)?.let { it to (context.contentResolver.getType(uri) ?: "image/jpeg") }
