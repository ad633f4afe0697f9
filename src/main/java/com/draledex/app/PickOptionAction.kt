/*
 * Wraps a no-argument callback that is bound to one ServiceOption and forwards it with shared
 * screen state to the package-level function pickOption. The option is fixed for the
 * instance's lifetime, while the holders carry the current values.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `picked` is the constant option this callback was built for, and `option` is a
 * separate holder for the current selection. Here `snackbar` holds an Int, not a
 * Boolean.
 */
class PickOptionAction(
    private val picked: ServiceOption,
    private val scope: CoroutineScope,
    private val snackbar: MutableIntState,
    private val phase: MutableState<BookPhase>,
    private val priceInput: String,
    private val option: MutableState<ServiceOption?>,
    private val result: MutableState<BookResult?>,
    private val error: MutableState<String?>,
    private val linked: MutableState<Boolean>,
    private val bookable: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val dayOffset: MutableIntState,
    private val staffStatus: MutableIntState,
    private val addon: MutableState<ServiceExtra?>,
    private val staff: MutableState<BookStaff?>,
) : Function0<Unit> {
    /**
     * The Int states (snackbar, dayOffset, staffStatus) and the Boolean states (linked, bookable,
     * loading) are interchangeable to the compiler, so keep the order in step with
     * pickOption.
     */
    override fun invoke() {
        pickOption(picked, scope, snackbar, phase, priceInput, option, result, error, linked, bookable, loading, dayOffset, staffStatus, addon, staff)
    }
}
