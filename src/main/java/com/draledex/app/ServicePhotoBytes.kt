/*
 * Reads a content URI fully into memory. Returns null when the resolver gives no stream.
 */
package com.draledex.app

import android.content.Context
import android.net.Uri

fun readPhotoBytes(context: Context, uri: Uri): ByteArray? {
    return context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}
