/*
 * Wraps a no-argument callback bound to one BookPackage that forwards the package, an enabled
 * flag, the price text and shared state to the package-level function bookScreenLambda21. The
 * captured values are fixed, and only the holders let the target's updates reach the screen.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `$pack` is the constant package for this instance, unlike `$pack$delegate`, which holds a
 * current, nullable package. `$enabled` and `$priceInput` keep the values they had at
 * construction.
 */
class BookScreenLambda21(
    private val `$enabled`: Boolean,
    private val `$pack`: BookPackage,
    private val `$scope`: CoroutineScope,
    private val `$snackbar$delegate`: MutableState<Boolean>,
    private val `$phase$delegate`: MutableState<BookPhase>,
    private val `$result$delegate`: MutableState<BookResult?>,
    private val `$error$delegate`: MutableState<String?>,
    private val `$step$delegate`: MutableIntState,
    private val `$priceInput`: String,
    private val `$marketPrice$delegate`: MutableState<String?>,
    private val `$loading$delegate`: MutableState<Boolean>,
    private val `$linked$delegate`: MutableState<Boolean>,
    private val `$calendarEventId$delegate`: MutableState<String?>,
    private val `$slot$delegate`: MutableIntState,
    private val `$staffStatus$delegate`: MutableIntState,
    private val `$pack$delegate`: MutableState<BookPackage?>,
) : Function0<Unit> {
    /**
     * The String? states (error, marketPrice, calendarEventId), the Boolean states and the Int
     * states (step, slot, staffStatus) each share a type, so only their position maps them to the
     * right parameter.
     */
    override fun invoke() {
        return com.draledex.app.bookScreenLambda21(`$enabled`, `$pack`, `$scope`, `$snackbar$delegate`, `$phase$delegate`, `$result$delegate`, `$error$delegate`, `$step$delegate`, `$priceInput`, `$marketPrice$delegate`, `$loading$delegate`, `$linked$delegate`, `$calendarEventId$delegate`, `$slot$delegate`, `$staffStatus$delegate`, `$pack$delegate`)
    }
}
