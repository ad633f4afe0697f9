/*
 * Wraps a no-argument callback bound to one ServiceExtra that forwards it with an enabled flag,
 * the price text and shared state to the package-level function toggleExtra. Nothing is
 * computed here, so every change in behavior belongs in that function.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `extra` is a fixed ServiceExtra, separate from `addon`, a nullable holder. Here
 * `staffStatus` holds a String-to-String map rather than an Int.
 */
class ToggleExtraAction(
    private val enabled: Boolean,
    private val extra: ServiceExtra,
    private val scope: CoroutineScope,
    private val snackbar: MutableState<Boolean>,
    private val phase: MutableState<BookPhase>,
    private val priceInput: String,
    private val option: MutableState<ServiceOption?>,
    private val result: MutableState<BookResult?>,
    private val error: MutableState<String?>,
    private val bookable: MutableState<Boolean>,
    private val linked: MutableState<Boolean>,
    private val dayOffset: MutableIntState,
    private val staffStatus: MutableState<Map<String, String>>,
    private val quantity: MutableIntState,
    private val step: MutableIntState,
    private val addon: MutableState<ServiceExtra?>,
) : Function0<Unit> {
    /**
     * The Int states dayOffset, quantity and step sit next to each other and share a type, so
     * swapping them still compiles and quietly changes which counter is updated.
     */
    override fun invoke() {
        toggleExtra(enabled, extra, scope, snackbar, phase, priceInput, option, result, error, bookable, linked, dayOffset, staffStatus, quantity, step, addon)
    }
}
