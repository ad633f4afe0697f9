/*
 * Wraps a no-argument callback bound to one BookStaff that forwards it, the price text and shared
 * state to the package-level function pickStaff. It differs from PickAnyoneAction only in
 * the extra leading staff value.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `picked` is the fixed staff member for this instance, while `staff` is a separate
 * nullable holder whose current value the target can read or replace.
 */
class PickStaffAction(
    private val picked: BookStaff,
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
     * The fixed `picked` goes first and the shared holders follow in constructor order. The Int
     * states snackbar, dayOffset and quantity share a type, so their order matters.
     */
    override fun invoke() {
        pickStaff(picked, scope, snackbar, staff, priceInput, option, result, error, bookable, linked, dayOffset, staffStatus, quantity, addon, phase)
    }
}
