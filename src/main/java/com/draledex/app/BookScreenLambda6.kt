/*
 * Wraps a one-argument callback that takes an Int from its caller and forwards it, with the
 * captured price text and shared state, to the package-level function bookScreenLambda6. The
 * captured state is fixed per instance, while the Int changes on every call.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * This is a Function1<Int, Unit>, so it can be passed anywhere an (Int) -> Unit is expected. It
 * captures the same fields, in the same order, as BookScreenLambda4.
 */
class BookScreenLambda6(
    private val `$scope`: CoroutineScope,
    private val `$snackbar$delegate`: MutableIntState,
    private val `$staff$delegate`: MutableState<BookStaff?>,
    private val `$priceInput`: String,
    private val `$option$delegate`: MutableState<ServiceOption?>,
    private val `$result$delegate`: MutableState<BookResult?>,
    private val `$error$delegate`: MutableState<String?>,
    private val `$bookable$delegate`: MutableState<Boolean>,
    private val `$linked$delegate`: MutableState<Boolean>,
    private val `$slot$delegate`: MutableIntState,
    private val `$staffStatus$delegate`: MutableState<Map<String, String>>,
    private val `$quantity$delegate`: MutableIntState,
    private val `$addon$delegate`: MutableState<ServiceExtra?>,
    private val `$phase$delegate`: MutableState<BookPhase>,
) : Function1<Int, Unit> {
    /**
     * The caller's value p1 is appended after all the captured arguments. A call with 3 therefore
     * forwards the fourteen fields and then 3 as the final parameter.
     */
    override fun invoke(p1: Int) {
        return com.draledex.app.bookScreenLambda6(`$scope`, `$snackbar$delegate`, `$staff$delegate`, `$priceInput`, `$option$delegate`, `$result$delegate`, `$error$delegate`, `$bookable$delegate`, `$linked$delegate`, `$slot$delegate`, `$staffStatus$delegate`, `$quantity$delegate`, `$addon$delegate`, `$phase$delegate`, p1)
    }
}
