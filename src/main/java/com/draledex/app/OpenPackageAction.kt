/*
 * Wraps a no-argument callback bound to one BookPackage that forwards the package, an enabled
 * flag, the price text and shared state to the package-level function openPackage. The
 * captured values are fixed, and only the holders let the target's updates reach the screen.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `pack` is the constant package for this instance, unlike `pkg`, which holds a
 * current, nullable package. `enabled` and `priceInput` keep the values they had at
 * construction.
 */
class OpenPackageAction(
    private val enabled: Boolean,
    private val pack: BookPackage,
    private val scope: CoroutineScope,
    private val snackbar: MutableState<Boolean>,
    private val phase: MutableState<BookPhase>,
    private val result: MutableState<BookResult?>,
    private val error: MutableState<String?>,
    private val step: MutableIntState,
    private val priceInput: String,
    private val marketPrice: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val linked: MutableState<Boolean>,
    private val calendarEventId: MutableState<String?>,
    private val dayOffset: MutableIntState,
    private val staffStatus: MutableIntState,
    private val pkg: MutableState<BookPackage?>,
) : Function0<Unit> {
    /**
     * The String? states (error, marketPrice, calendarEventId), the Boolean states and the Int
     * states (step, dayOffset, staffStatus) each share a type, so only their position maps them to
     * the right parameter.
     */
    override fun invoke() {
        openPackage(enabled, pack, scope, snackbar, phase, result, error, step, priceInput, marketPrice, loading, linked, calendarEventId, dayOffset, staffStatus, pkg)
    }
}
