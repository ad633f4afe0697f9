/*
 * Removes one waitlist entry through the API and replaces the whole list with the server's reply.
 * On failure the list is left unchanged and the exception message goes to `error`.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

/** Leave a waitlist entry and store the updated waitlist returned by the server. */
suspend fun leaveWaitlistEntry(
    slug: String,
    w: MyWaitlistEntry,
    waiting: MutableState<List<MyWaitlistEntry>>,
    error: MutableState<String?>,
) {
    try {
        waiting.value = Api.leaveWaitlist(slug, w.id)
    } catch (e: Exception) {
        error.value = e.message
    }
}
