/*
 * Thin wrapper that passes every piece of slot-picker state unchanged to `loadSlots`. The argument
 * order matches the refresh calls made after booking.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Reload the available slots. */
suspend fun reloadSlots(
    slug: String,
    service: MutableState<BookService?>,
    pkg: MutableState<BookPackage?>,
    slots: MutableState<List<BookSlot>>,
    closed: MutableState<Boolean>,
    dayMessage: MutableState<String?>,
    optionId: MutableIntState,
    loadingSlots: MutableState<Boolean>,
    dayOffset: MutableIntState,
    staffId: MutableIntState,
    extraIds: MutableState<List<Int>>,
    error: MutableState<String?>,
) {
    // Several parameters share a type (`closed` and `loadingSlots`; `optionId`, `dayOffset` and
    // `staffId`), so swapping them would still compile.
    loadSlots(slug, service, pkg, slots, closed, dayMessage, optionId, loadingSlots, dayOffset, staffId, extraIds, error)
}
