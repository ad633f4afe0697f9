/*
 * Builds the studio owner's Money page and drives it entirely from local Compose state. A keyed
 * effect fetches the payload for the chosen period, then fetches card activity only if the payload
 * says the account is connected. The page renders from whichever payload was last loaded, while
 * dialogs for adding, removing and emailing receipts are layered on top through nullable or
 * boolean state. Every successful change bumps a reload counter, which re-runs the fetch. While
 * the cash register is open, the whole page is swapped out for it.
 */
package com.draledex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Intent
import android.net.Uri
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch

private val usd: NumberFormat = NumberFormat.getCurrencyInstance(Locale.US)

/**
 * The studio-owner Money page: a period picker, the headline and breakdown for that
 * period, every movement behind it, and the Helcim card activity.
 */
@Composable
fun MoneyScreen(session: SessionViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Holds the period key sent to the API; the values must match the keys of the chips below, or
    // no chip shows as selected.
    var preset by remember { mutableStateOf("month") }
    var data by remember { mutableStateOf<MoneyPayload?>(null) }
    var helcim by remember { mutableStateOf<HelcimFeed?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Failures of actions on the page get their own slot, so they never replace the page.
    var actionError by remember { mutableStateOf<String?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Non-null while the remove-confirmation dialog is open, holding the movement it asks about.
    var removing by remember { mutableStateOf<MoneyItem?>(null) }
    // Non-null while the receipt dialog is open for that movement.
    var receiptFor by remember { mutableStateOf<MoneyItem?>(null) }
    var receiptBusy by remember { mutableStateOf(false) }
    // Text shown under the receipt line after an email attempt, either the API's reply or the
    // exception message; null shows the default hint.
    var receiptSaid by remember { mutableStateOf<String?>(null) }
    // Its value is never read; incrementing it only re-keys the load effect so the same period is
    // fetched again.
    var reload by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // While open, the cash register replaces the whole screen.
    var showCash by remember { mutableStateOf(false) }
    // The remembered state above survives this early return, but the load effect below leaves
    // composition, so closing the register re-runs the fetch.
    if (showCash) {
        CashRegisterScreen { showCash = false }
        return
    }

    // Restarts whenever the period or reload counter changes. The payload is published before the
    // card feed is requested, so the page appears without waiting for it.
    LaunchedEffect(preset, reload) {
        error = null
        try {
            val loaded = Api.money(preset)
            data = loaded
            // Clears any feed from the previous period so it never sits beside a new period's
            // payload; it stays null when the account is not connected.
            helcim = null
            // A failed Helcim load is shown in the Helcim section instead of blanking the page.
            if (loaded.helcimConnected) {
                helcim = try {
                    Api.moneyHelcim(preset)
                } catch (e: Exception) {
                    HelcimFeed(true, false, e.message)
                }
            }
        } catch (e: Exception) {
            // Keep showing the last loaded page when a reload fails.
            if (data == null) error = e.message
        }
    }

    ManageScaffold("Money", onBack) {
        MfaCard(Modifier.clickable { showCash = true }) {
            Text("Cash register", color = MFA.ink, fontWeight = FontWeight.SemiBold)
            Text("Ring up a sale at the counter.", color = MFA.inkMuted, fontSize = 12.sp)
        }

        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each pair is an API key and its label; tapping a chip sets the key, which
            // re-triggers the load effect.
            listOf(
                "week" to "This week",
                "month" to "This month",
                "last-month" to "Last month",
                "year" to "This year"
            ).forEach { (key, label) -> Chip(label, preset == key) { preset = key } }
        }

        // Copied to a local so the compiler can smart-cast it; a delegated state property cannot
        // be smart-cast.
        val payload = data
        if (payload != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Pluralises on exactly one: a count of 1 reads "1 movement", while 0 or 2 read "0
                // movements" or "2 movements".
                Text(
                    "${payload.periodLabel} · ${payload.count} movement${if (payload.count == 1) "" else "s"}",
                    modifier = Modifier.weight(1f),
                    color = MFA.inkMuted,
                    fontSize = 12.sp
                )
                Text(
                    "+ Add expense",
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable { adding = true }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = MFA.brand,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Headline(payload)

            // Action failures appear here, below the headline, while the rest of the page stays as
            // loaded.
            val failure = actionError
            if (failure != null) {
                Text(failure, color = MFA.danger, fontSize = 13.sp)
            }

            Breakdown(payload)

            SectionTitle("Every movement")
            if (payload.items.isEmpty()) {
                MfaCard { Text("No movements in this period.") }
            } else {
                MfaCard(padding = 0.dp) {
                    payload.items.forEach { item ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Resets the previous email result so that opening another
                                    // movement starts from the default hint.
                                    receiptSaid = null
                                    receiptFor = item
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(item.label, color = MFA.ink, fontSize = 14.sp)
                                // Blank parts are dropped before joining, so a note "tip" with an
                                // empty who gives "tip", and both filled give "tip · client".
                                val detail = listOf(item.note, item.who).filter { it.isNotEmpty() }.joinToString(" · ")
                                if (detail.isNotEmpty()) {
                                    Text(detail, color = MFA.inkMuted, fontSize = 12.sp)
                                }
                            }
                            Text(
                                dollars(item.cents),
                                color = MFA.ink,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            // Only expenses can be removed.
                            if (item.expenseId != null) {
                                Text(
                                    "Remove",
                                    modifier = Modifier
                                        .clickable { removing = item }
                                        .padding(start = 10.dp),
                                    color = MFA.danger,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
                // Shows the notice once 300 or more movements are listed.
                if (payload.items.size >= 300) {
                    Text(
                        "Showing the latest 300. The website’s Money page has the full list and a CSV export.",
                        color = MFA.inkMuted,
                        fontSize = 12.sp
                    )
                }
            }

            SectionTitle("Card activity from Helcim")
            // The refresh callback refetches the feed with a second argument of true and keeps the
            // payload; a failure becomes an error feed, like a failure on first load.
            HelcimSection(payload.helcimConnected, helcim) {
                scope.launch {
                    helcim = try {
                        Api.moneyHelcim(preset, true)
                    } catch (e: Exception) {
                        HelcimFeed(true, false, e.message)
                    }
                }
            }

            Text(
                "A deposit you kept for a no-show is counted once, when it was paid. " +
                    "Gift cards given out by hand aren’t counted, because nothing records " +
                    "whether money changed hands.",
                color = MFA.inkMuted,
                fontSize = 11.sp,
                lineHeight = 15.sp
            )
        } else if (error != null) {
            // The !! is needed because a delegated var cannot be smart-cast after the null check;
            // retrying bumps the reload counter.
            ErrorState(error!!) { reload++ }
        } else {
            // Spinner shown only before the first successful load with no error.
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator(color = MFA.brand) }
        }
    }

    if (adding) {
        // Uses the loaded categories, or an empty list while nothing is loaded; on success the
        // dialog closes and the page reloads.
        AddExpenseDialog(
            data?.categories.orEmpty(),
            { adding = false },
            {
                adding = false
                reload++
            }
        )
    }

    removing?.let { item ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val expenseId = item.expenseId
                        if (expenseId != null) {
                            // Closes the dialog before the request starts, so a failure can only
                            // surface through the action error under the headline.
                            removing = null
                            scope.launch {
                                try {
                                    Api.deleteMoneyExpense(expenseId)
                                    // A successful removal clears any earlier action error before
                                    // the reload.
                                    actionError = null
                                    reload++
                                } catch (e: Exception) {
                                    actionError = e.message
                                }
                            }
                        }
                    }
                ) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("Cancel") } },
            title = { Text("Remove this expense?") },
            text = {
                Text(
                    if (item.note.isEmpty()) {
                        "${item.label} · ${dollars(item.cents)}"
                    } else {
                        "${item.label} — ${item.note} · ${dollars(item.cents)}"
                    }
                )
            }
        )
    }

    // The dialog stays open while an email is sent, and its text updates in place from the receipt
    // state.
    receiptFor?.let { item ->
        AlertDialog(
            onDismissRequest = { receiptFor = null },
            confirmButton = {
                TextButton(
                    enabled = !receiptBusy,
                    onClick = {
                        scope.launch {
                            // Setting busy inside the coroutine disables the Email button until
                            // the call returns or throws, which blocks duplicate sends.
                            receiptBusy = true
                            receiptSaid = try {
                                Api.emailMoneyReceipt(item)
                            } catch (e: Exception) {
                                e.message
                            }
                            receiptBusy = false
                        }
                    }
                ) { Text("Email it") }
            },
            dismissButton = {
                Row {
                    // Copied to a local for smart casting; the Open button appears only when the
                    // movement has a receipt address, which opens through the system view intent.
                    val receiptUrl = item.receiptUrl
                    if (receiptUrl != null) {
                        TextButton(onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(receiptUrl)))
                        }) { Text("Open") }
                    }
                    TextButton(onClick = { receiptFor = null }) { Text("Close") }
                }
            },
            title = { Text("Receipt") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        item.label + " · " + dollars(item.cents) +
                            (if (item.who.isEmpty()) "" else " · " + item.who),
                        color = MFA.ink,
                        fontSize = 14.sp
                    )
                    // Muted colour for the default hint; once any result text is set, the success
                    // colour is used.
                    Text(
                        receiptSaid ?: "Open it to print or save a PDF, or email it to the client.",
                        color = if (receiptSaid == null) MFA.inkMuted else MFA.ok,
                        fontSize = 12.sp
                    )
                    // Small spinner shown only while an email request is in flight.
                    if (receiptBusy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = MFA.brand,
                            strokeWidth = 2.dp
                        )
                    }
                }
            },
            containerColor = MFA.card
        )
    }
}
