/*
 * A suspending wrapper that passes both states straight to loadTrades, unchanged.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

internal suspend fun loadTradesOnce(
    tradesFailed: MutableState<Boolean>,
    trades: MutableState<List<TradeCategory>>,
) {
    loadTrades(tradesFailed, trades)
}
