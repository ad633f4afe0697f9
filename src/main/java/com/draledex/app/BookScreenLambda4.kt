/*
 * Wraps a no-argument callback, bound to no particular item, that forwards the captured price text
 * and shared state holders to the package-level function bookScreenLambda4. All effects come from
 * that function writing to the holders.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `$priceInput` is the only captured plain value, a String fixed at construction. Every other
 * field is a shared holder, and `$snackbar$delegate` here holds an Int.
 */
class BookScreenLambda4(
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
) : Function0<Unit> {
    /**
     * `$phase$delegate` comes last here, unlike in the option and extra callbacks, so parameter
     * order has to be checked against this function's own signature.
     */
    override fun invoke() {
        return com.draledex.app.bookScreenLambda4(`$scope`, `$snackbar$delegate`, `$staff$delegate`, `$priceInput`, `$option$delegate`, `$result$delegate`, `$error$delegate`, `$bookable$delegate`, `$linked$delegate`, `$slot$delegate`, `$staffStatus$delegate`, `$quantity$delegate`, `$addon$delegate`, `$phase$delegate`)
    }
}
