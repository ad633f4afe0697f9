/*
 * Books a package when one is given, otherwise a service, then either hands the user off to a
 * browser checkout or refreshes the shared slot-picker state. The `booking` flag is raised at the
 * start and lowered on each normal exit path. Success with a checkout URL opens a Custom Tab and
 * returns early (through openPayLink). Success without checkout stores the result and reloads
 * slots. Failure records the message, reloads slots and clears the chosen slot.
 */
package com.draledex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Book a service or package; when payment or a card is required, open the checkout URL in a Custom Tab. */
suspend fun bookAndCheckout(
    pk: BookPackage?,
    slug: String,
    slot: BookSlot,
    sv: BookService?,
    ctx: Context,
    booking: MutableState<Boolean>,
    error: MutableState<String?>,
    staffId: MutableIntState,
    notes: MutableState<String>,
    optionId: MutableIntState,
    extraIds: MutableState<List<Int>>,
    done: MutableState<BookResult?>,
    service: MutableState<BookService?>,
    pkg: MutableState<BookPackage?>,
    slots: MutableState<List<BookSlot>>,
    closed: MutableState<Boolean>,
    dayMessage: MutableState<String?>,
    loadingSlots: MutableState<Boolean>,
    dayOffset: MutableIntState,
    chosen: MutableState<BookSlot?>,
) {
    booking.value = true
    error.value = null
    try {
        // `pk` takes precedence over `sv`. When `pk` is null, `sv` must be non-null, or `sv!!`
        // throws, and the catch below shows that as an error.
        val r = if (pk != null) {
            Api.bookPackage(slug, pk.id, slot.at, staffId.intValue, notes.value)
        } else {
            Api.book(
                slug, sv!!.id, slot.at, staffId.intValue,
                notes.value, optionId.intValue,
                extraIds.value
            )
        }
        // A checkout URL comes with either a prepayment (needsPayment) or a card
        // requirement (needsCard); it is opened in a Custom Tab.
        val checkoutUrl = r.url
        if ((r.needsPayment || r.needsCard) && checkoutUrl != null) {
            // For a prepayment, openPayLink fetches a fresh payment link and falls back to the
            // booking's URL; a card requirement (no booking id passed) opens the booking's URL.
            openPayLink(if (r.needsPayment) r.bookingId else 0, ctx, checkoutUrl)
            done.value = r
            // This early return bypasses the final reset, so the flag is cleared here. It also
            // skips the slot reload.
            booking.value = false
            return
        }
        // No checkout needed: show the result and refresh the slots
        done.value = r
        loadSlots(slug, service, pkg, slots, closed, dayMessage, optionId, loadingSlots, dayOffset, staffId, extraIds, error)
    } catch (e: Exception) {
        error.value = e.message
        // Refreshing after a failure drops slots that may have become taken. Clearing `chosen`
        // forces the user to pick again.
        loadSlots(slug, service, pkg, slots, closed, dayMessage, optionId, loadingSlots, dayOffset, staffId, extraIds, error)
        chosen.value = null
    }
    booking.value = false
}
