/*
 * Adapts an image picker's nullable Uri result into a call to handlePickedUri, adding the fixed
 * slot index captured at construction.
 */
package com.draledex.app

/** Picker callback for one indexed slot: hands the chosen image on to [handlePickedUriAt]. */
internal class BusinessPhotoSlotPickCallback(private val scope: kotlinx.coroutines.CoroutineScope, private val onError: (String?) -> Unit, private val onUpdated: (ProfilePayload) -> Unit, private val index: Int, private val busy: androidx.compose.runtime.MutableState<String?>, private val context: android.content.Context) : Function1<android.net.Uri?, Unit> {
  override fun invoke(uri: android.net.Uri?) {
    // The same index goes with every pick, so one instance serves exactly one slot.
    handlePickedUriAt(scope, onError, onUpdated, index, busy, context, uri)
  }
}
