/*
 * Wraps a no-argument callback that passes a captured BookSlot, Context, calendar event id and
 * many state holders to the package-level function bookScreenLambda10. Values are fixed at
 * construction and each call forwards them unchanged, so the holders are the only way results
 * reach the screen.
 */
package com.draledex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `$slot` is a fixed BookSlot value, while `$slot$delegate` is a separate Int holder. Because
 * `$context` is held by reference, any code that keeps this instance also keeps that Context
 * reachable.
 */
class BookScreenLambda10(
    private val `$scope`: CoroutineScope,
    private val `$snackbar$delegate`: MutableState<Boolean>,
    private val `$bookable$delegate`: MutableState<Boolean>,
    private val `$calendarEventId`: String?,
    private val `$slot`: BookSlot,
    private val `$context`: Context,
    private val `$serviceDate$delegate`: MutableState<String?>,
    private val `$serviceStartTime$delegate`: MutableState<BookSlot?>,
    private val `$totalPaid$delegate`: MutableIntState,
    private val `$eventId$delegate`: MutableState<String?>,
    private val `$recipeUrl$delegate`: MutableIntState,
    private val `$requestId$delegate`: MutableState<Boolean>,
    private val `$paymentPayload$delegate`: MutableState<Boolean>,
    private val `$paying$delegate`: MutableState<String?>,
    private val `$vendor$delegate`: MutableState<String?>,
    private val `$service$delegate`: MutableState<String?>,
    private val `$linked$delegate`: MutableState<Boolean>,
    private val `$slot$delegate`: MutableIntState,
    private val `$staffStatus$delegate`: MutableState<Map<String, String>>,
) : Function0<Unit> {
    /**
     * Five String? states, five Boolean states and three Int states share types here, so the
     * argument order is the only thing tying each holder to its parameter, and the compiler will
     * not catch a swap.
     */
    override fun invoke() {
        return com.draledex.app.bookScreenLambda10(`$scope`, `$snackbar$delegate`, `$bookable$delegate`, `$calendarEventId`, `$slot`, `$context`, `$serviceDate$delegate`, `$serviceStartTime$delegate`, `$totalPaid$delegate`, `$eventId$delegate`, `$recipeUrl$delegate`, `$requestId$delegate`, `$paymentPayload$delegate`, `$paying$delegate`, `$vendor$delegate`, `$service$delegate`, `$linked$delegate`, `$slot$delegate`, `$staffStatus$delegate`)
    }
}
