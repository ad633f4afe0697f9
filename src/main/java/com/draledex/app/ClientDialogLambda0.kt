/*
 * Packages a shop, its pick callback and the opening and error states into a no-argument callback
 * that calls runPickShop with them each time it runs.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ClientDialogLambda0(
    private val scope: CoroutineScope,
    private val shop: ConnectedShop,
    private val onPicked: Function1<MessageThread, Unit>,
    private val openingState: MutableState<Int?>,
    private val errorState: MutableState<String?>
) : Function0<Any?> {
    override fun invoke(): Any? = runPickShop(scope, shop, onPicked, openingState, errorState)
}
