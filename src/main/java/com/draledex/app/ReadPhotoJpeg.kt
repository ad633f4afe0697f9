/*
 * Reads the whole content URI into memory, decodes it to a bitmap and returns it re-encoded as
 * JPEG bytes. An unopenable stream and undecodable data both throw the same readable message.
 */
package com.draledex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.ByteArrayOutputStream

// Decodes the picked image and re-encodes it as a JPEG (quality 85).
fun readPhotoJpeg(context: Context, uri: Uri): ByteArray {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw Exception("That photo could not be read.")
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?: throw Exception("That photo could not be read.")
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return out.toByteArray()
}
