/*
 * Wraps a no-argument callback that is bound to one ServiceOption and forwards it with shared
 * screen state to the package-level function bookScreenLambda2. The option is fixed for the
 * instance's lifetime, while the holders carry the current values.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `$option` is the constant option this callback was built for, and `$option$delegate` is a
 * separate holder for the current selection. Here `$snackbar$delegate` holds an Int, not a
 * Boolean.
 */
class BookScreenLambda2(
    private val `$option`: ServiceOption,
    private val `$scope`: CoroutineScope,
    private val `$snackbar$delegate`: MutableIntState,
    private val `$phase$delegate`: MutableState<BookPhase>,
    private val `$priceInput`: String,
    private val `$option$delegate`: MutableState<ServiceOption?>,
    private val `$result$delegate`: MutableState<BookResult?>,
    private val `$error$delegate`: MutableState<String?>,
    private val `$linked$delegate`: MutableState<Boolean>,
    private val `$bookable$delegate`: MutableState<Boolean>,
    private val `$loading$delegate`: MutableState<Boolean>,
    private val `$slot$delegate`: MutableIntState,
    private val `$staffStatus$delegate`: MutableIntState,
    private val `$addon$delegate`: MutableState<ServiceExtra?>,
    private val `$staff$delegate`: MutableState<BookStaff?>,
) : Function0<Unit> {
    /**
     * The Int states (snackbar, slot, staffStatus) and the Boolean states (linked, bookable,
     * loading) are interchangeable to the compiler, so keep the order in step with
     * bookScreenLambda2.
     */
    override fun invoke() {
        return com.draledex.app.bookScreenLambda2(`$option`, `$scope`, `$snackbar$delegate`, `$phase$delegate`, `$priceInput`, `$option$delegate`, `$result$delegate`, `$error$delegate`, `$linked$delegate`, `$bookable$delegate`, `$loading$delegate`, `$slot$delegate`, `$staffStatus$delegate`, `$addon$delegate`, `$staff$delegate`)
    }
}
