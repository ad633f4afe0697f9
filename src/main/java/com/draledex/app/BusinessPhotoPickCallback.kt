/*
 * Adapts an image picker's nullable Uri result into a call to handlePickedUri, passing along the
 * captured scope, states, callbacks and context unchanged.
 */
package com.draledex.app

/** Picker callback: hands the chosen image on to [handlePickedUri]. */
internal class BusinessPhotoPickCallback(private val scope: kotlinx.coroutines.CoroutineScope, private val kind: androidx.compose.runtime.MutableState<String>, private val onError: (String?) -> Unit, private val onUpdated: (ProfilePayload) -> Unit, private val busy: androidx.compose.runtime.MutableState<String?>, private val context: android.content.Context) : Function1<android.net.Uri?, Unit> {
  override fun invoke(uri: android.net.Uri?) {
    // The Uri is passed on even when null, so this class never checks for a cancelled pick.
    handlePickedUri(scope, kind, onError, onUpdated, busy, context, uri)
  }
}
