/*
 * Wraps a no-argument callback that hands a fixed set of captured values and shared state holders
 * to the package-level function openService each time it runs. The constructor captures
 * everything once, and invoke only forwards, so all the behavior lives in that function.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `enabled` and `priceInput` are plain values fixed when the instance is built, so a newer input
 * needs a new instance. Each MutableState or MutableIntState is a shared holder, so the target
 * reads and writes its current contents.
 */
class OpenServiceAction(
    private val enabled: Boolean,
    private val service: BookService,
    private val scope: CoroutineScope,
    private val snackbar: MutableState<Boolean>,
    private val phase: MutableState<BookPhase>,
    private val option: MutableState<ServiceOption?>,
    private val result: MutableState<BookResult?>,
    private val step: MutableIntState,
    private val priceInput: String,
    private val marketPrice: MutableState<String?>,
    private val error: MutableState<String?>,
    private val linked: MutableState<Boolean>,
    private val bookable: MutableState<Boolean>,
    private val dayOffset: MutableIntState,
    private val staffStatus: MutableIntState,
    private val addon: MutableState<ServiceExtra?>,
) : Function0<Unit> {
    /**
     * Arguments go in constructor order, and several have the same type (three Boolean states,
     * three Int states, two String? states), so a reordering still compiles but swaps which state
     * gets written.
     */
    override fun invoke() {
        openService(enabled, service, scope, snackbar, phase, option, result, step, priceInput, marketPrice, error, linked, bookable, dayOffset, staffStatus, addon)
    }
}
