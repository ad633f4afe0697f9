/*
 * Wraps a no-argument callback bound to one ServiceExtra that forwards it with an enabled flag,
 * the price text and shared state to the package-level function bookScreenLambda3. Nothing is
 * computed here, so every change in behavior belongs in that function.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `$extra` is a fixed ServiceExtra, separate from `$addon$delegate`, a nullable holder. Here
 * `$staffStatus$delegate` holds a String-to-String map rather than an Int.
 */
class BookScreenLambda3(
    private val `$enabled`: Boolean,
    private val `$extra`: ServiceExtra,
    private val `$scope`: CoroutineScope,
    private val `$snackbar$delegate`: MutableState<Boolean>,
    private val `$phase$delegate`: MutableState<BookPhase>,
    private val `$priceInput`: String,
    private val `$option$delegate`: MutableState<ServiceOption?>,
    private val `$result$delegate`: MutableState<BookResult?>,
    private val `$error$delegate`: MutableState<String?>,
    private val `$bookable$delegate`: MutableState<Boolean>,
    private val `$linked$delegate`: MutableState<Boolean>,
    private val `$slot$delegate`: MutableIntState,
    private val `$staffStatus$delegate`: MutableState<Map<String, String>>,
    private val `$quantity$delegate`: MutableIntState,
    private val `$step$delegate`: MutableIntState,
    private val `$addon$delegate`: MutableState<ServiceExtra?>,
) : Function0<Unit> {
    /**
     * The Int states slot, quantity and step sit next to each other and share a type, so swapping
     * them still compiles and quietly changes which counter is updated.
     */
    override fun invoke() {
        return com.draledex.app.bookScreenLambda3(`$enabled`, `$extra`, `$scope`, `$snackbar$delegate`, `$phase$delegate`, `$priceInput`, `$option$delegate`, `$result$delegate`, `$error$delegate`, `$bookable$delegate`, `$linked$delegate`, `$slot$delegate`, `$staffStatus$delegate`, `$quantity$delegate`, `$step$delegate`, `$addon$delegate`)
    }
}
