/*
 * Reads a picked URI's whole content, closing the stream, or gives null when none opens.
 */
package com.draledex.app

import android.content.Context
import android.net.Uri
import kotlin.io.use

private suspend fun readPickedBytes(ctx: Context, uri: Uri): ByteArray? =
    ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
