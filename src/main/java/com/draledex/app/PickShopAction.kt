/*
 * Packages a shop, its pick callback and the opening and error states into a no-argument callback
 * that launches pickShopThread (ShopThreadOpener) with them each time it runs.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PickShopAction(
    private val scope: CoroutineScope,
    private val shop: ConnectedShop,
    private val onPicked: Function1<MessageThread, Unit>,
    private val openingState: MutableState<Int?>,
    private val errorState: MutableState<String?>
) : Function0<Any?> {
    override fun invoke(): Any? = scope.launch { pickShopThread(shop, onPicked, openingState, errorState) }
}
