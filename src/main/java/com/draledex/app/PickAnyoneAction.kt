/*
 * Wraps a no-argument callback, bound to no particular item, that forwards the captured price text
 * and shared state holders to the package-level function pickAnyone. All effects come from
 * that function writing to the holders.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `priceInput` is the only captured plain value, a String fixed at construction. Every other
 * field is a shared holder, and `snackbar` here holds an Int.
 */
class PickAnyoneAction(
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
) : Function0<Unit> {
    /**
     * `phase` comes last here, unlike in the option and extra callbacks, so parameter
     * order has to be checked against this function's own signature.
     */
    override fun invoke() {
        pickAnyone(scope, snackbar, staff, priceInput, option, result, error, bookable, linked, dayOffset, staffStatus, quantity, addon, phase)
    }
}
