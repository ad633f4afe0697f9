package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Launched from the booking screen to reload the slots for the current selection.
suspend fun loadSlotsOnStaff(slug: String, service: MutableState<BookService?>, pkg: MutableState<BookPackage?>, slots: MutableState<List<BookSlot>>, closed: MutableState<Boolean>, dayMessage: MutableState<String?>, optionId: MutableIntState, loadingSlots: MutableState<Boolean>, dayOffset: MutableIntState, staffId: MutableIntState, extraIds: MutableState<List<Int>>, error: MutableState<String?>) = loadSlots(slug, service, pkg, slots, closed, dayMessage, optionId, loadingSlots, dayOffset, staffId, extraIds, error)
