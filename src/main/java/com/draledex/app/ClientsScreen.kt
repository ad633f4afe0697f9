/*
 * The team's Clients tab (owner or reception): the client book's totals, a search by name or
 * phone, the groups as filter pills and the client rows (ClientRow through the ClientList* list
 * pieces), loaded by clientListLoad; a row opens the client's page, whose card
 * (ClientDetailCardContent) calls or mails them, with their counts and visits. Also the look-up
 * behind a client field (onClientsInput, for ClientFieldInput).
 */
package com.draledex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The Clients tab: the book with its totals, search and group filter; a row opens that client. */
@Composable
fun ClientsScreen(session: SessionViewModel) {
    val loading = remember { mutableStateOf(true) }
    val query = remember { mutableStateOf("") }
    val filter = remember { mutableStateOf("") }
    val clients = remember { mutableStateOf(emptyList<ClientSummary>()) }
    val totals = remember { mutableStateOf(ClientTotals.from(null)) }
    val groups = remember { mutableStateOf(emptyList<ClientGroup>()) }
    val error = remember { mutableStateOf("") }
    var reload by remember { mutableIntStateOf(0) }
    var open by remember { mutableStateOf<ClientSummary?>(null) }

    // Each keystroke and each pill reloads; the search and the filter go to the server together.
    LaunchedEffect(query.value, filter.value, reload) { loadClientList(loading, query, filter, clients, totals, groups, error) }

    open?.let { c -> ClientDetailScreen(c) { open = null }; return }

    // A row shows its groups by their labels, as the book names them.
    val labels = groups.value.associate { it.key to it.label }
    Column(Modifier.fillMaxSize().padding(horizontal = MFA.pad)) {
        Spacer(Modifier.padding(top = 14.dp))
        SectionTitle("Clients")
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val t = totals.value
            StatTile("${t.people}", "Clients", Modifier.weight(1f))
            StatTile("${t.repeats}", "Repeat", Modifier.weight(1f))
            StatTile("${t.upcoming}", "Booked", Modifier.weight(1f))
            StatTile("${t.visits}", "Visits", Modifier.weight(1f))
        }
        Field("Search by name or phone", query.value, { query.value = it })
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TradeChip("All", filter.value.isEmpty()) { filter.value = "" }
            // Tapping the chosen group again shows everyone.
            groups.value.forEach { g -> TradeChip("${g.label} (${g.count})", filter.value == g.key) { filter.value = if (filter.value == g.key) "" else g.key } }
        }
        // The group's note says who is in it.
        groups.value.firstOrNull { it.key == filter.value }?.let { Note(it.about) }
        val list = clients.value
        when {
            error.value.isNotEmpty() -> ErrorState(error.value) { reload++ }
            loading.value && list.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = MFA.brand) }
            list.isEmpty() -> EmptyState(if (query.value.isBlank() && filter.value.isEmpty()) "No clients yet" else "No clients match",
                if (query.value.isBlank() && filter.value.isEmpty()) "Clients show here once they book." else null)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
                // The rows go through the list's own key, content-type and row pieces.
                val row = ClientListItemContent(list, labels) { open = it }
                items(list.size, key = ClientListItemKey({ (it as ClientSummary).key }, list),
                    contentType = ClientListItemContentType(ClientListItemNullContentType, list)) { i -> row(this, i) }
            }
        }
    }
}

/** One client of the book: their name, visits and spend, the groups they are in and their next visit. */
@Composable
fun ClientRow(client: ClientSummary, labels: Map<String, String>, onOpen: () -> Unit) {
    MfaCard(Modifier.clickable { onOpen() }, padding = 13.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(null, client.name.ifEmpty { "?" }, 40.dp)
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(client.name.ifEmpty { "Walk-in" }, color = MFA.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(client.subtitle, color = MFA.ink2, fontSize = 13.sp)
                val tags = client.groups.mapNotNull { labels[it] } + listOfNotNull("Imported".takeIf { client.imported })
                if (tags.isNotEmpty()) Text(tags.joinToString(" · "), color = MFA.brand, fontSize = 12.sp)
            }
            if (client.nextVisit.isNotEmpty()) Text("Next ${client.nextVisit}", color = MFA.ink2, fontSize = 12.sp)
        }
    }
}

/**
 * Loads the book for the search in [query] and the group in [filter] into [clients], [totals] and
 * [groups]; a failed call leaves the lists as they were and puts its message in [error].
 */
suspend fun clientListLoad(
    loading: MutableState<Boolean>,
    query: MutableState<String>,
    filter: MutableState<String>,
    clients: MutableState<List<ClientSummary>>,
    totals: MutableState<ClientTotals>,
    groups: MutableState<List<ClientGroup>>,
    error: MutableState<String>,
) {
    loading.value = true
    try {
        val page = Api.clients(query.value.trim(), filter.value)
        clients.value = page.clients
        totals.value = page.totals
        groups.value = page.groups
        error.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't load your clients."
    } finally {
        loading.value = false
    }
}

/**
 * The client field of a form that names a client with their contact and the visit's place: keeps
 * the typed [text] and drops the client picked before, since the name no longer names them; when
 * the book holds exactly one client of that name, they are picked ([clientId] is their key) and
 * their phone and e-mail fill the fields still empty. Location, address and notes are the visit's
 * own, so a new name leaves them as typed.
 */
internal fun onClientsInput(
    scope: CoroutineScope,
    client: MutableState<String>,
    clientId: MutableState<String?>,
    phone: MutableState<String>,
    email: MutableState<String>,
    location: MutableState<String>,
    address: MutableState<String>,
    notes: MutableState<String>,
    text: String,
) {
    client.value = text
    clientId.value = null
    if (text.isBlank()) return
    scope.launch {
        val same = runCatching { Api.clients(text.trim(), "").clients }.getOrDefault(emptyList())
            .filter { it.name.equals(text.trim(), ignoreCase = true) }
        // A later keystroke runs its own look-up; this one only picks for the name still typed.
        if (same.size == 1 && client.value == text) {
            clientId.value = same[0].key
            if (phone.value.isEmpty()) phone.value = same[0].phone
            if (email.value.isEmpty()) email.value = same[0].email
        }
    }
}

/** One client's page: the card that calls or mails them, their counts and their visits. */
@Composable
private fun ClientDetailScreen(client: ClientSummary, onBack: () -> Unit) {
    val context = LocalContext.current
    var detail by remember { mutableStateOf<ClientDetail?>(null) }
    var error by remember { mutableStateOf("") }
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(client.key, reload) {
        error = ""
        try { detail = Api.client(client.key) } catch (e: Exception) { error = e.message ?: "Couldn't load this client." }
    }
    ManageScaffold(client.name.ifEmpty { "Walk-in" }, onBack) {
        val d = detail
        when {
            error.isNotEmpty() -> ErrorState(error) { reload++ }
            d == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = MFA.brand) }
            else -> {
                val r = d.client
                MfaCard { with(ClientDetailCardContent(r, context)) { Content() } }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatTile("${r.visits}", "Visits", Modifier.weight(1f))
                    StatTile("${r.completed}", "Came", Modifier.weight(1f))
                    StatTile("${r.noShows}", "No-shows", Modifier.weight(1f), if (r.noShows > 0) MFA.danger else MFA.ink)
                    StatTile("${r.cancelled}", "Cancelled", Modifier.weight(1f))
                }
                StatTile(r.spent, "Spent", Modifier.fillMaxWidth())
                if (r.lastVisit.isNotEmpty()) Note("Last visit ${r.lastVisit}")
                if (r.nextVisit.isNotEmpty()) Note("Next visit ${r.nextVisit}")
                if (r.strikes > 0) Note("${r.strikes} strike${if (r.strikes == 1) "" else "s"} for missed bookings")
                SectionTitle("Visits")
                if (d.history.isEmpty()) Note("No visits yet.")
                d.history.forEach { v ->
                    MfaCard(padding = 13.dp) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(v.when_, color = MFA.brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            StatusBadge(v.status)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(v.service.ifEmpty { "Appointment" }, color = MFA.ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
                            Text(money(v.priceCents), color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}
