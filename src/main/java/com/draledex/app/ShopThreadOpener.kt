/*
 * Starts a messaging thread for a shop through the API, hands it to onPicked, and records progress
 * in opening and failures in error.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun pickShopThread(
    shop: ConnectedShop,
    onPicked: (MessageThread) -> Unit,
    opening: MutableState<Int?>,
    error: MutableState<String?>,
) {
    opening.value = shop.id
    try {
        onPicked(Api.startShopThread(shop.id).thread)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message
    }
    // Clears the marker both after success and after a caught Exception.
    opening.value = null
}
