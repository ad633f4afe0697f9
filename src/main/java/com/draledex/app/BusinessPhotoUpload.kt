/*
 * Reads the image bytes on the IO dispatcher, sends them to Api.setBusinessPhoto with the kind,
 * and passes the returned profile to onUpdated. handlePickedUri and handlePickedUriAt hand a
 * picker's result to it: the kind the row recorded, or the kind of a numbered slot.
 */
package com.draledex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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

/** The business photos by slot: 0 is the profile photo, 1 the cover. */
private val BUSINESS_PHOTO_KINDS = listOf("avatar", "cover")

/**
 * A picked image for the row whose kind [kind] holds: uploaded in [scope] while [busy] names it.
 * A cancelled pick (null) does nothing.
 */
internal fun handlePickedUri(scope: CoroutineScope, kind: androidx.compose.runtime.MutableState<String>, onError: (String?) -> Unit, onUpdated: (ProfilePayload) -> Unit, busy: androidx.compose.runtime.MutableState<String?>, context: android.content.Context, uri: android.net.Uri?) {
  if (uri == null) return
  // Read now, on the picker's callback, so a later tap on another row can't change it.
  val k = kind.value
  scope.launch { uploadBusinessPhoto(k, onError, onUpdated, busy, context, uri) }
}

/** As [handlePickedUri], for the photo of slot [index] (see BUSINESS_PHOTO_KINDS). */
internal fun handlePickedUriAt(scope: CoroutineScope, onError: (String?) -> Unit, onUpdated: (ProfilePayload) -> Unit, index: Int, busy: androidx.compose.runtime.MutableState<String?>, context: android.content.Context, uri: android.net.Uri?) {
  if (uri == null) return
  scope.launch { uploadBusinessPhoto(BUSINESS_PHOTO_KINDS[index], onError, onUpdated, busy, context, uri) }
}
