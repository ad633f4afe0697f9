/*
 * Passes all seven pieces of client-list state, unchanged and in the same order, to
 * clientListLoad.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState

internal suspend fun loadClientList(
    loading: MutableState<Boolean>,
    query: MutableState<String>,
    filter: MutableState<String>,
    clients: MutableState<List<ClientSummary>>,
    totals: MutableState<ClientTotals>,
    groups: MutableState<List<ClientGroup>>,
    error: MutableState<String>,
) {
    // query, filter and error are all MutableState<String>, so swapping them would still compile.
    clientListLoad(loading, query, filter, clients, totals, groups, error)
}
