/*
 * Wraps a no-argument callback bound to one BookStaff that forwards it, the price text and shared
 * state to the package-level function bookScreenLambda5. It differs from BookScreenLambda4 only in
 * the extra leading staff value.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `$staff` is the fixed staff member for this instance, while `$staff$delegate` is a separate
 * nullable holder whose current value the target can read or replace.
 */
class BookScreenLambda5(
    private val `$staff`: BookStaff,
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
     * The fixed `$staff` goes first and the shared holders follow in constructor order. The Int
     * states snackbar, slot and quantity share a type, so their order matters.
     */
    override fun invoke() {
        return com.draledex.app.bookScreenLambda5(`$staff`, `$scope`, `$snackbar$delegate`, `$staff$delegate`, `$priceInput`, `$option$delegate`, `$result$delegate`, `$error$delegate`, `$bookable$delegate`, `$linked$delegate`, `$slot$delegate`, `$staffStatus$delegate`, `$quantity$delegate`, `$addon$delegate`, `$phase$delegate`)
    }
}
