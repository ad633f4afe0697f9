/*
 * Wraps a no-argument callback that hands a fixed set of captured values and shared state holders
 * to the package-level function bookScreenLambda1 each time it runs. The constructor captures
 * everything once, and invoke only forwards, so all the behavior lives in that function.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `$enabled` and `$priceInput` are plain values fixed when the instance is built, so a newer input
 * needs a new instance. Each MutableState or MutableIntState is a shared holder, so the target
 * reads and writes its current contents.
 */
class BookScreenLambda1(
    private val `$enabled`: Boolean,
    private val `$service`: BookService,
    private val `$scope`: CoroutineScope,
    private val `$snackbar$delegate`: MutableState<Boolean>,
    private val `$phase$delegate`: MutableState<BookPhase>,
    private val `$option$delegate`: MutableState<ServiceOption?>,
    private val `$result$delegate`: MutableState<BookResult?>,
    private val `$step$delegate`: MutableIntState,
    private val `$priceInput`: String,
    private val `$marketPrice$delegate`: MutableState<String?>,
    private val `$error$delegate`: MutableState<String?>,
    private val `$linked$delegate`: MutableState<Boolean>,
    private val `$bookable$delegate`: MutableState<Boolean>,
    private val `$slot$delegate`: MutableIntState,
    private val `$staffStatus$delegate`: MutableIntState,
    private val `$addon$delegate`: MutableState<ServiceExtra?>,
) : Function0<Unit> {
    /**
     * Arguments go in constructor order, and several have the same type (three Boolean states,
     * three Int states, two String? states), so a reordering still compiles but swaps which state
     * gets written.
     */
    override fun invoke() {
        return com.draledex.app.bookScreenLambda1(`$enabled`, `$service`, `$scope`, `$snackbar$delegate`, `$phase$delegate`, `$option$delegate`, `$result$delegate`, `$step$delegate`, `$priceInput`, `$marketPrice$delegate`, `$error$delegate`, `$linked$delegate`, `$bookable$delegate`, `$slot$delegate`, `$staffStatus$delegate`, `$addon$delegate`)
    }
}
