/*
 * Reads the image bytes on the IO dispatcher, sends them to Api.setBusinessPhoto with the kind,
 * and passes the returned profile to onUpdated.
 */
package com.draledex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Upload one business photo of the given `kind`, marking it busy while the upload runs. */
internal suspend fun uploadBusinessPhoto(kind: String, onError: (String?) -> Unit, onUpdated: (ProfilePayload) -> Unit, busy: androidx.compose.runtime.MutableState<String?>, context: android.content.Context, uri: android.net.Uri): Unit {
  busy.value = kind
  // Clears any earlier error before the new attempt.
  onError(null)
  try {
    // A null stream is turned into an exception, so it reaches onError like any other failure.
    val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } } ?: throw Exception("That photo could not be read.")
    onUpdated(Api.setBusinessPhoto(kind, bytes))
  } catch (e: Exception) {
    onError(e.message)
  }
  // Runs after both success and a caught failure.
  busy.value = null
}
