/*
 * Draws one client row for each lazy-list index by looking up that client and passing ClientRow
 * the shared labels and an open callback bound to it.
 */
package com.draledex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ClientListItemContent(
    private val items: List<ClientSummary>,
    private val labels: Map<String, String>,
    private val onOpen: (ClientSummary) -> Unit,
) {
    // A plain class with a composable invoke: a class can't implement a composable function type,
    // so the list's item lambda calls it.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must match items.size.
        val client = items[index]
        // Reuses the click callback while onOpen and the client stay the same
        val open = remember(onOpen, client) { { onOpen(client) } }
        ClientRow(client, labels, open)
    }
}
