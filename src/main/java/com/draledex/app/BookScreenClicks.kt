/*
 * The booking page's click handlers, which the click classes (OpenServiceAction, PickOptionAction,
 * ToggleExtraAction, PickAnyoneAction, PickStaffAction, ShowDayAction, PickTimeAction,
 * OpenPackageAction) call with the holders they were built with: pick a service, an option, an
 * extra, anyone or one of the team, a day, a time or a package. Each writes only the picks;
 * BookScreen syncs them into what loadSlots reads and reloads the times. The parameters follow the
 * classes' fields in order; many of those holders (snackbar, linked, marketPrice, ...) play no
 * part in the page and are left alone.
 */
package com.draledex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** A service tapped on the menu: its page opens (unless [enabled] is false, while a booking is sent). */
fun openService(
    enabled: Boolean, service: BookService, scope: CoroutineScope, snackbar: MutableState<Boolean>,
    phase: MutableState<BookPhase>, option: MutableState<ServiceOption?>, result: MutableState<BookResult?>,
    step: MutableIntState, priceInput: String, marketPrice: MutableState<String?>, error: MutableState<String?>,
    linked: MutableState<Boolean>, bookable: MutableState<Boolean>, dayOffset: MutableIntState,
    staffStatus: MutableIntState, addon: MutableState<ServiceExtra?>,
) {
    if (!enabled) return
    error.value = null
    phase.value = BookPhase.Service(service)
}

/** An option of the service picked. */
fun pickOption(
    picked: ServiceOption, scope: CoroutineScope, snackbar: MutableIntState, phase: MutableState<BookPhase>,
    priceInput: String, option: MutableState<ServiceOption?>, result: MutableState<BookResult?>,
    error: MutableState<String?>, linked: MutableState<Boolean>, bookable: MutableState<Boolean>,
    loading: MutableState<Boolean>, dayOffset: MutableIntState, staffStatus: MutableIntState,
    addon: MutableState<ServiceExtra?>, staff: MutableState<BookStaff?>,
) {
    option.value = picked
}

/** An extra tapped: taken, or dropped when it was taken already. */
fun toggleExtra(
    enabled: Boolean, extra: ServiceExtra, scope: CoroutineScope, snackbar: MutableState<Boolean>,
    phase: MutableState<BookPhase>, priceInput: String, option: MutableState<ServiceOption?>,
    result: MutableState<BookResult?>, error: MutableState<String?>, bookable: MutableState<Boolean>,
    linked: MutableState<Boolean>, dayOffset: MutableIntState, staffStatus: MutableState<Map<String, String>>,
    quantity: MutableIntState, step: MutableIntState, addon: MutableState<ServiceExtra?>,
) {
    if (!enabled) return
    addon.value = if (addon.value == extra) null else extra
}

/** "Anyone": the shop gives the booking to whoever of the team is free. */
fun pickAnyone(
    scope: CoroutineScope, snackbar: MutableIntState, staff: MutableState<BookStaff?>, priceInput: String,
    option: MutableState<ServiceOption?>, result: MutableState<BookResult?>, error: MutableState<String?>,
    bookable: MutableState<Boolean>, linked: MutableState<Boolean>, dayOffset: MutableIntState,
    staffStatus: MutableState<Map<String, String>>, quantity: MutableIntState,
    addon: MutableState<ServiceExtra?>, phase: MutableState<BookPhase>,
) {
    staff.value = null
}

/** One of the team picked. */
fun pickStaff(
    picked: BookStaff, scope: CoroutineScope, snackbar: MutableIntState, staff: MutableState<BookStaff?>,
    priceInput: String, option: MutableState<ServiceOption?>, result: MutableState<BookResult?>,
    error: MutableState<String?>, bookable: MutableState<Boolean>, linked: MutableState<Boolean>,
    dayOffset: MutableIntState, staffStatus: MutableState<Map<String, String>>, quantity: MutableIntState,
    addon: MutableState<ServiceExtra?>, phase: MutableState<BookPhase>,
) {
    staff.value = picked
}

/** Another day: [dayOffset] holds the day shown, in days from today, and [day] is the new one (never before today). */
fun showDay(
    scope: CoroutineScope, snackbar: MutableIntState, staff: MutableState<BookStaff?>, priceInput: String,
    option: MutableState<ServiceOption?>, result: MutableState<BookResult?>, error: MutableState<String?>,
    bookable: MutableState<Boolean>, linked: MutableState<Boolean>, dayOffset: MutableIntState,
    staffStatus: MutableState<Map<String, String>>, quantity: MutableIntState,
    addon: MutableState<ServiceExtra?>, phase: MutableState<BookPhase>, day: Int,
) {
    dayOffset.intValue = maxOf(0, day)
}

/** A time tapped: it becomes the time to book ([chosen]). */
fun pickTime(
    scope: CoroutineScope, snackbar: MutableState<Boolean>, bookable: MutableState<Boolean>,
    calendarEventId: String?, picked: BookSlot, context: Context, serviceDate: MutableState<String?>,
    chosen: MutableState<BookSlot?>, totalPaid: MutableIntState, eventId: MutableState<String?>,
    recipeCount: MutableIntState, requested: MutableState<Boolean>, paymentSent: MutableState<Boolean>,
    paying: MutableState<String?>, vendor: MutableState<String?>, service: MutableState<String?>,
    linked: MutableState<Boolean>, dayOffset: MutableIntState, staffStatus: MutableState<Map<String, String>>,
) {
    chosen.value = picked
}

/** A package tapped on the menu: its page opens (unless [enabled] is false, while a booking is sent). */
fun openPackage(
    enabled: Boolean, pack: BookPackage, scope: CoroutineScope, snackbar: MutableState<Boolean>,
    phase: MutableState<BookPhase>, result: MutableState<BookResult?>, error: MutableState<String?>,
    step: MutableIntState, priceInput: String, marketPrice: MutableState<String?>,
    loading: MutableState<Boolean>, linked: MutableState<Boolean>, calendarEventId: MutableState<String?>,
    dayOffset: MutableIntState, staffStatus: MutableIntState, pkg: MutableState<BookPackage?>,
) {
    if (!enabled) return
    error.value = null
    pkg.value = pack
    phase.value = BookPhase.Package(pack)
}
