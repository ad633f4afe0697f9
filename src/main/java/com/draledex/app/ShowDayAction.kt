/*
 * Wraps a one-argument callback that takes an Int from its caller and forwards it, with the
 * captured price text and shared state, to the package-level function showDay. The
 * captured state is fixed per instance, while the Int changes on every call.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * This is a Function1<Int, Unit>, so it can be passed anywhere an (Int) -> Unit is expected. It
 * captures the same fields, in the same order, as PickAnyoneAction.
 */
class ShowDayAction(
    private val scope: CoroutineScope,
    private val snackbar: MutableIntState,
    private val staff: MutableState<BookStaff?>,
    private val priceInput: String,
    private val option: MutableState<ServiceOption?>,
    private val result: MutableState<BookResult?>,
    private val error: MutableState<String?>,
    private val bookable: MutableState<Boolean>,
    private val linked: MutableState<Boolean>,
    private val dayOffset: MutableIntState,
    private val staffStatus: MutableState<Map<String, String>>,
    private val quantity: MutableIntState,
    private val addon: MutableState<ServiceExtra?>,
    private val phase: MutableState<BookPhase>,
) : Function1<Int, Unit> {
    /**
     * The caller's day is appended after all the captured arguments. A call with 3 therefore
     * forwards the fourteen fields and then 3 as the final parameter.
     */
    override fun invoke(day: Int) {
        showDay(scope, snackbar, staff, priceInput, option, result, error, bookable, linked, dayOffset, staffStatus, quantity, addon, phase, day)
    }
}
