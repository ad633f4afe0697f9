/*
 * Wraps a no-argument callback that passes a captured BookSlot, Context, calendar event id and
 * many state holders to the package-level function pickTime. Values are fixed at
 * construction and each call forwards them unchanged, so the holders are the only way results
 * reach the screen.
 */
package com.draledex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `picked` is a fixed BookSlot value, while `dayOffset` is a separate Int holder. Because
 * `context` is held by reference, any code that keeps this instance also keeps that Context
 * reachable.
 */
class PickTimeAction(
    private val scope: CoroutineScope,
    private val snackbar: MutableState<Boolean>,
    private val bookable: MutableState<Boolean>,
    private val calendarEventId: String?,
    private val picked: BookSlot,
    private val context: Context,
    private val serviceDate: MutableState<String?>,
    private val chosen: MutableState<BookSlot?>,
    private val totalPaid: MutableIntState,
    private val eventId: MutableState<String?>,
    private val recipeCount: MutableIntState,
    private val requested: MutableState<Boolean>,
    private val paymentSent: MutableState<Boolean>,
    private val paying: MutableState<String?>,
    private val vendor: MutableState<String?>,
    private val service: MutableState<String?>,
    private val linked: MutableState<Boolean>,
    private val dayOffset: MutableIntState,
    private val staffStatus: MutableState<Map<String, String>>,
) : Function0<Unit> {
    /**
     * Five String? states, five Boolean states and three Int states share types here, so the
     * argument order is the only thing tying each holder to its parameter, and the compiler will
     * not catch a swap.
     */
    override fun invoke() {
        pickTime(scope, snackbar, bookable, calendarEventId, picked, context, serviceDate, chosen, totalPaid, eventId, recipeCount, requested, paymentSent, paying, vendor, service, linked, dayOffset, staffStatus)
    }
}
