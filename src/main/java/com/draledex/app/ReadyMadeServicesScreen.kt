/*
 * Shows a catalogue of ready-made services grouped by category and lets the creator add a whole
 * group or a single item to her menu. One LaunchedEffect loads the groups once. After that, each
 * add sends a request that returns a fresh group list and the updated service list. The screen
 * state holds the groups, which categories are open, the loading, error and note messages, and a
 * single busy key. TemplateGroupCard only draws what it is given and reports taps back through the
 * shared add lambda. Every add button is disabled while busy is set, so only one add runs at a
 * time.
 */
package com.draledex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// The catalogue browser: ready-made services grouped by category, with what is already
// on the menu marked. Add-all adds every missing service of a group; per-item adds one.
@Composable
fun ReadyMadeServicesScreen(onServices: (List<Service>) -> Unit, onBack: () -> Unit) {
    // Adds run in this scope, so a pending request is tied to the screen's composition and is
    // cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    var groups by remember { mutableStateOf<List<ServiceTemplateGroup>>(emptyList()) }
    // A tap toggles a category open.
    var open by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Starts true so the spinner shows before the first fetch returns.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    // Names the running add as "slug#idx" or "slug#all". For example, item idx 3 of group "nails"
    // gives "nails#3". TemplateGroupCard compares against the same format to pick which button
    // shows progress.
    var busy by remember { mutableStateOf<String?>(null) }
    // Read only when the creator has categories of her own, because otherwise the other groups are
    // listed directly.
    var showMore by remember { mutableStateOf(false) }

    BackHandler(enabled = false, onBack = onBack)

    // Keyed on Unit, so the fetch runs once per entry into composition and not on recomposition.
    LaunchedEffect(Unit) {
        try {
            val g = Api.serviceTemplates()
            groups = g
            // Open the creator's own category when exactly one is hers.
            g.singleOrNull { it.mine }?.let { open = setOf(it.slug) }
            error = null
        } catch (e: Exception) { error = e.message }
        // Runs whether the fetch succeeded or threw, so the spinner never stays up after a
        // failure.
        loading = false
    }

    // A null idx means the whole group. Busy is set and the old error cleared before the launch,
    // so every button disables on the same frame as the tap.
    val add: (ServiceTemplateGroup, Int?) -> Unit = { g, idx ->
        busy = "${g.slug}#${idx?.toString() ?: "all"}"
        error = null
        scope.launch {
            try {
                val r = Api.addServiceTemplate(g.slug, idx)
                // The server's groups replace the local list, so the have flags and missing counts
                // match the menu without a refetch. onServices passes the new menu up to the
                // caller.
                groups = r.groups
                onServices(r.services)
                // The server reports 0 added when everything asked for was already on the menu.
                note = when {
                    r.added == 0 -> "Already on your menu."
                    r.added == 1 -> "Added. Change the price and length any time."
                    else -> "Added ${r.added} services. Change prices and lengths any time."
                }
            } catch (e: Exception) { error = e.message }
            // Cleared after success and after a caught failure alike, which re-enables all add
            // buttons.
            busy = null
        }
    }

    // The creator's own categories come first; the others are listed directly when she
    // has none, otherwise behind a toggle.
    val mine = groups.filter { it.mine }
    // Both filters keep the server's order, and every group lands in exactly one of the two lists.
    val more = groups.filter { !it.mine }

    ManageScaffold("Ready-made services", onBack = onBack) {
        Text("Common services with typical prices. Add what you offer, then change the price and length to yours.",
            color = MFA.ink2, fontSize = 13.sp)
        Banner(error)
        note?.let { Text(it, color = MFA.ok, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }

        // Once loading is false, a failed first fetch shows only the Banner and no spinner.
        if (loading && groups.isEmpty()) CircularProgressIndicator(color = MFA.brand)

        mine.forEach { g ->
            TemplateGroupCard(g, busy, add, isOpen = g.slug in open,
                onToggle = { open = if (g.slug in open) open - g.slug else open + g.slug })
        }

        if (more.isNotEmpty()) {
            if (mine.isEmpty()) {
                more.forEach { g ->
                    TemplateGroupCard(g, busy, add, isOpen = g.slug in open,
                        onToggle = { open = if (g.slug in open) open - g.slug else open + g.slug })
                }
            } else {
                // The label counts the hidden groups. For example, four other categories read
                // "More categories (4)".
                Text(
                    if (showMore) "Hide other categories" else "More categories (${more.size})",
                    color = MFA.brand, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { showMore = !showMore }.padding(vertical = 4.dp))
                if (showMore) {
                    more.forEach { g ->
                        TemplateGroupCard(g, busy, add, isOpen = g.slug in open,
                            onToggle = { open = if (g.slug in open) open - g.slug else open + g.slug })
                    }
                }
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Draws one category card: a tappable header with name, arrow and added summary, an Add-all button
 * while items are missing, and the item rows when open. Progress labels appear only on the button
 * whose key matches busy, while the enabled flag depends on busy being null at all.
 */
@Composable
private fun TemplateGroupCard(
    g: ServiceTemplateGroup,
    busy: String?,
    onAdd: (ServiceTemplateGroup, Int?) -> Unit,
    isOpen: Boolean,
    onToggle: () -> Unit,
) {
    // For example, 5 items with 2 already had gives 3, shown as "3 to add of 5". At 0 the Add-all
    // button is hidden and the summary reads "All 5 added".
    val missing = g.items.count { !it.have }
    MfaCard {
        // The header alone toggles; Add-all keeps its own tap so opening a group and
        // adding a group stay different decisions.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).clickable(onClick = onToggle).padding(vertical = 2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(g.name, color = MFA.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(6.dp))
                    Text(if (isOpen) "▾" else "▸", color = MFA.inkMuted, fontSize = 13.sp)
                }
                Text(
                    if (missing > 0) "$missing to add of ${g.items.size}" else "All ${g.items.size} added",
                    color = MFA.ink2, fontSize = 12.sp)
            }
            if (missing > 0) {
                Text(
                    if (busy == "${g.slug}#all") "Adding…" else "Add all",
                    color = MFA.brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(enabled = busy == null) { onAdd(g, null) }
                        .padding(horizontal = 6.dp, vertical = 6.dp))
            }
        }
        // The loop index i only decides where dividers go. Adds and busy keys use t.idx, the
        // item's own index sent to the server.
        if (isOpen) g.items.forEachIndexed { i, t ->
            if (i > 0) HorizontalDivider(color = MFA.line)
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(t.name, color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        if (t.isAddOn) {
                            Spacer(Modifier.width(6.dp))
                            Text("Extra", modifier = Modifier.clip(CircleShape).background(MFA.champagne)
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                                color = MFA.brandD, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    Text("${templatePrice(t.priceCents)} · ${t.minutes} min", color = MFA.ink2, fontSize = 12.sp)
                    // Templates with an empty description take no extra line.
                    if (t.description.isNotEmpty()) Text(t.description, color = MFA.inkMuted, fontSize = 12.sp)
                }
                Spacer(Modifier.width(8.dp))
                // Items already on the menu get a check instead of a button, so a single add is
                // offered only for missing ones.
                if (t.have) Text("✓ Added", color = MFA.ok, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                else Text(
                    if (busy == "${g.slug}#${t.idx}") "…" else "Add",
                    color = MFA.brandD, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(CircleShape).background(MFA.champagne)
                        .clickable(enabled = busy == null) { onAdd(g, t.idx) }
                        .padding(horizontal = 14.dp, vertical = 6.dp))
            }
        }
    }
}

// Whole dollars without decimals, otherwise two decimals; zero is free.
private fun templatePrice(cents: Int): String = when {
    cents == 0 -> "Free"
    // 2500 cents is divisible by 100, so integer division gives "$25". 2550 falls through to the
    // else branch and formats 25.5 to two decimals as "$25.50".
    cents % 100 == 0 -> "\$${cents / 100}"
    else -> "\$" + String.format("%.2f", cents / 100.0)
}
