/*
 * Builds the studio owner's Money page and drives it entirely from local Compose state. A keyed
 * effect fetches the payload for the chosen period, then fetches card activity only if the payload
 * says the account is connected. The page renders from whichever payload was last loaded, while
 * dialogs for adding, removing and emailing receipts are layered on top through nullable or
 * boolean state. Every successful change bumps a reload counter, which re-runs the fetch. While
 * the cash register is open, the whole page is swapped out for it.
 */
/*
 * Draws the parts of a money summary: a tappable pill chip, and a headline card that shows the net
 * amount kept, the share of income kept, and money in and out side by side. Headline reads the
 * cent fields of a MoneyPayload and formats them with dollars. Each amount is drawn by Tile.
 */
/*
 * Draws the money breakdown cards. Breakdown sorts the payload's entries by direction and gives
 * each entry to Bar along with the total it is measured against: inCents for income, outCents for
 * spending. Bar shows a labelled row, then a rounded track whose filled width is that entry's
 * share of the total. Each card's bars are therefore scaled only against their own side's sum.
 */
/*
 * Renders one money entry as a row, with the description on the left and the signed, coloured
 * amount and its date aligned to the right edge.
 */
/*
 * Renders the card-payment section of the money screen from a nullable feed and a period flag,
 * holding no state of its own. The flag and the feed's state pick one of four bodies: a notice for
 * single-month periods, a loading spinner, an error with a retry button, or the data view. The
 * data view shows payment and refund tiles, a recorded-versus-unrecorded summary, a list of payout
 * batches and up to forty transactions, each drawn by the row composable below. Retrying is only
 * reported upward through onRetry.
 */
/*
 * Renders the rows of a money screen: card transactions with their match status and signed amount,
 * and payout batches shown as credits. Both row kinds share helpers that turn integer cents into
 * US dollar text and ISO-style date strings into short month-day labels.
 */
/*
 * Collects an expense's date, category, amount and note into remembered state holders, then passes
 * them all to saveExpense in a coroutine when Save is pressed. The busy flag is set just before
 * that call and blocks outside-tap dismissal and both buttons until saveExpense gives control
 * back. saveExpense also receives the error holder so a failure can appear beneath the fields.
 */
/*
 * Formats raw values for display, turning cent amounts into unsigned US dollar strings and
 * database-style timestamps into short month-day labels.
 */
package com.draledex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draledex.app.MFA.brand
import com.draledex.app.MFA.brandD
import com.draledex.app.MFA.danger
import com.draledex.app.MFA.dangerBg
import com.draledex.app.MFA.ink
import com.draledex.app.MFA.ink2
import com.draledex.app.MFA.inkMuted
import com.draledex.app.MFA.line
import com.draledex.app.MFA.ok
import com.draledex.app.MFA.okBg
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.ranges.coerceIn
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
    val presetState = remember { mutableStateOf("month") }
    var preset by presetState
    var data by remember { mutableStateOf<MoneyPayload?>(null) }
    val helcimState = remember { mutableStateOf<HelcimFeed?>(null) }
    var helcim by helcimState
    var error by remember { mutableStateOf<String?>(null) }

    // Failures of actions on the page get their own slot, so they never replace the page.
    var actionError by remember { mutableStateOf<String?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Non-null while the remove-confirmation dialog is open, holding the movement it asks about.
    val removingState = remember { mutableStateOf<MoneyItem?>(null) }
    var removing by removingState
    // Non-null while the receipt dialog is open for that movement.
    val receiptForState = remember { mutableStateOf<MoneyItem?>(null) }
    var receiptFor by receiptForState
    val receiptBusyState = remember { mutableStateOf(false) }
    var receiptBusy by receiptBusyState
    // Text shown under the receipt line after an email attempt, either the API's reply or the
    // exception message; null shows the default hint.
    val receiptSaidState = remember { mutableStateOf<String?>(null) }
    var receiptSaid by receiptSaidState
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
            // Keep showing the last loaded page when a reload of its period fails; another
            // period's failure shows in its place.
            if (data?.preset != preset) data = null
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
                    // Only expense rows (to remove) and receipt rows (to open or email) answer a
                    // tap, and amounts carry the sign and colour of their direction.
                    MoneyItemList(payload, removingState, receiptForState, receiptSaidState)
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

            // Card activity is there only for an account whose card reader is connected; its feed
            // follows the chosen period, so the section's all-time notice never applies here.
            if (payload.helcimConnected) {
                SectionTitle("Card activity from Helcim")
                // The refresh callback refetches the feed with a second argument of true and keeps
                // the payload; a failure becomes an error feed, like a failure on first load.
                HelcimSection(allTime = true, helcim) {
                    scope.launch { loadHelcimFeed(helcimState, presetState) }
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
                            // Only receipt rows open this dialog, so the movement has its receipt.
                            sendReceipt(item.receiptKind.orEmpty(), item.receiptId ?: 0, receiptSaidState, receiptBusyState)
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

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier.clip(CircleShape).background(if (selected) MFA.black else MFA.card).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.White else MFA.ink2, fontSize = 13.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    )
}

@Composable private fun Headline(p: MoneyPayload) {
    MfaCard {
        Text("YOU KEPT", color = MFA.brand, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
        // When the net is negative, a minus sign (U+2212) is put in front and the text turns
        // danger-colored.
        Text(
            (if (p.netCents < 0) "\u2212" else "") + dollars(p.netCents), color = if (p.netCents < 0) MFA.danger else MFA.ink,
            fontSize = 34.sp, fontWeight = FontWeight.Bold
        )
        // A negative net is clamped to 0, so a loss shows 0%. The inCents check prevents division
        // by zero. For example, 2500 kept of 10000 gives 25%.
        Text(
            if (p.inCents > 0) "${Math.round((maxOf(p.netCents, 0).toDouble() / p.inCents) * 100)}% of what came in" else "Nothing came in yet",
            color = MFA.inkMuted, fontSize = 12.sp
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both tiles use weight 1, so they split the row equally. The tips line appears only
            // when tips are positive.
            Tile("Money in", p.inCents, MFA.ok, MFA.okBg, if (p.tipsCents > 0) "incl. ${dollars(p.tipsCents)} tips" else null, Modifier.weight(1f))
            Tile("Money out", p.outCents, MFA.danger, MFA.dangerBg, null, Modifier.weight(1f))
        }
    }
}

@Composable private fun Tile(label: String, cents: Int, color: Color, bg: Color, sub: String?, modifier: Modifier = Modifier) {
    // The caller's modifier, such as the weight, is applied first. Then come clip, background and
    // inner padding.
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(bg).padding(12.dp)) {
        Text(label.uppercase(), color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
        Text(dollars(cents), color = MFA.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // a blank line keeps tiles with and without a subline the same height
        Text(sub ?: " ", color = MFA.inkMuted, fontSize = 11.sp)
    }
}

// Money breakdown: where income came from and where spending went, one bar per total.
@Composable
private fun Breakdown(p: MoneyPayload) {
    val ins = p.byKind.filter { it.dir == "in" }
    // Entries keyed "expense" are dropped from the kind list, while the byCategory bars below are
    // drawn in the same card against the same outCents total.
    val outs = p.byKind.filter { it.dir == "out" && it.key != "expense" }
    if (ins.isNotEmpty()) {
        MfaCard {
            Text("Where it came from", color = MFA.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            ins.forEach { Bar(it.label, it.count, it.cents, p.inCents, MFA.ok) }
        }
    }
    if (outs.isNotEmpty() || p.byCategory.isNotEmpty()) {
        MfaCard {
            Text("Where it went", color = MFA.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            outs.forEach { Bar(it.label, it.count, it.cents, p.outCents, MFA.danger) }
            // Category bars follow the kind bars and use the warn color, so the two groups can be
            // told apart.
            p.byCategory.forEach { Bar(it.label, it.count, it.cents, p.outCents, MFA.warn) }
        }
    } else if (p.inCents > 0) MfaCard {
        Text("No expenses yet", color = MFA.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("As costs start living alongside your work, they'll break down here by category.",
            color = MFA.inkMuted, fontSize = 14.sp)
    }
}

@Composable
private fun Bar(label: String, count: Int, cents: Int, total: Int, color: Color) {
    Column(Modifier.padding(vertical = 5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The count text takes up the spare width, which pushes the dollar amount to the row's
            // right end.
            Text("  · $count", color = MFA.inkMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(dollars(cents), color = MFA.ink, fontSize = 14.sp)
        }
        Spacer(Modifier.height(5.dp))
        // Share of the total; with a nonzero total the bar is never thinner than 2%.
        val frac = if (total > 0) (cents.toFloat() / total).coerceIn(0.02f, 1f) else 0f
        // The outer box is the full-width grey track, and the inner box fills frac of it. For
        // example, 150 cents of 10000 gives 0.015, which is raised to 0.02; a zero total leaves
        // the track empty.
        Box(Modifier.fillMaxWidth().height(5.dp).clip(CircleShape).background(MFA.line)) {
            Box(Modifier.fillMaxWidth(frac).fillMaxHeight().clip(CircleShape).background(color))
        }
    }
}

// A single money row: label and details on the left, signed amount and date on the right.
// Only rows backed by an expense or a receipt are clickable.
@Composable
internal fun ItemRow(item: MoneyItem, onClick: () -> Unit) {
    // Only a dir of exactly "out" counts as outgoing; any other value, including empty, gets the
    // plus sign and the ok colour.
    val out = item.dir == "out"
    // Blank parts are dropped before joining, so who "Studio", detail "", note "paint" gives
    // "Studio · paint"; if all are empty the result is empty and the meta line is skipped.
    val meta = listOf(item.who, item.detail, item.note).filter { it.isNotEmpty() }.joinToString(" · ")
    Row(
        Modifier.fillMaxWidth()
            .then(if (item.expenseId != null || item.receiptKind != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 15.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) lets the text column take the leftover width, so the amount column keeps its
        // natural width.
        Column(Modifier.weight(1f)) {
            Text(item.label, color = MFA.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (meta.isNotEmpty()) Text(meta, color = MFA.inkMuted, fontSize = 12.sp, maxLines = 2)
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            // The sign is added here from the direction.
            Text(
                (if (out) "−" else "+") + dollars(item.cents),
                color = if (out) MFA.danger else MFA.ok,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(shortDate(item.at), color = MFA.inkMuted, fontSize = 11.sp)
        }
    }
}

// MARK: - Helcim — card-payment activity

@Composable
private fun HelcimSection(allTime: Boolean, feed: HelcimFeed?, onRetry: () -> Unit) {
    // Branch order matters: the period check runs first, so a loaded feed is ignored while allTime
    // is false, and a null feed means loading, so feed fields are read only after it is known to
    // be non-null.
    when {
        !allTime -> MfaCard {
            Text(
                "Card activity for a single month isn’t available here",
                color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(2.dp))
            Text("Helcim only reports totals for all time — switch the period to All time to show card payments.",
                 color = ink2, fontSize = 12.sp, lineHeight = 17.sp)
        }
        feed == null -> MfaCard {
            Box(Modifier.fillMaxWidth().padding(vertical = 10.dp), Alignment.Center) {
                CircularProgressIndicator(color = brand, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
            }
        }
        // A failed feed shows its own error text, or a fallback when error is null; the button
        // just calls onRetry, and reloading is left to the caller.
        !feed.ok -> MfaCard {
            Text(feed.error ?: "Helcim didn’t answer just now.", color = ink2, fontSize = 13.sp)
            TextButton(onClick = onRetry) {
                Text("Try again", color = brand, fontWeight = FontWeight.SemiBold)
            }
        }
        else -> {
            MfaCard {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Tile("Card payments", feed.inCents, ok, okBg, null, Modifier.weight(1f))
                    Tile("Card refunds", feed.outCents, danger, dangerBg, null, Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
                // The summary counts matched plus unmatched. For example, matched 3 and unmatched
                // 1 reads "3 of 4 card payments are in your records. 1 was taken outside…", while
                // unmatched 2 switches the verb to "were".
                val total = feed.matched + feed.unmatched
                Text(
                    when {
                        total == 0 -> "No card payments in this period."
                        feed.unmatched == 0 -> "All $total card payments are in your records."
                        else -> "${feed.matched} of $total card payments are in your records. " +
                                "${feed.unmatched} ${if (feed.unmatched == 1) "was" else "were"}" +
                                " taken outside Canvas Ledger — usually a sale on a Helcim terminal."
                    },
                    color = ink2, fontSize = 12.sp,
                )
            }
            // Both lists are skipped entirely when empty, so no blank card is drawn.
            if (feed.batches.isNotEmpty()) {
                MfaCard(padding = 0.dp) {
                    Text("Paid into your bank",
                         modifier = Modifier.padding(start = 15.dp, top = 13.dp, bottom = 6.dp),
                         color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // A divider is drawn only before rows after the first, so none sits above the
                    // first batch or below the last.
                    feed.batches.forEachIndexed { i, b ->
                        if (i > 0) HorizontalDivider(color = line)
                        Row(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Batch #${b.number}", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                // Only settled batches show a date, taken from closed; open
                                // batches show the collecting text in brandD instead of ok.
                                Text(if (b.settled) "Settled ${shortDate(b.closed ?: "")}"
                                     else "Open — still collecting",
                                     color = if (b.settled) ok else brandD, fontSize = 12.sp)
                            }
                            // A minus sign is prefixed here whenever netCents is negative.
                            Text("${if (b.netCents < 0) "−" else ""}${dollars(b.netCents)}",
                                 color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            if (feed.transactions.isNotEmpty()) {
                MfaCard(padding = 0.dp) {
                    // take(40) limits the list to the first forty transactions in the feed's
                    // order; any later ones are not drawn at all.
                    feed.transactions.take(40).forEachIndexed { i, tx ->
                        if (i > 0) HorizontalDivider(color = line)
                        HelcimRow(tx)
                    }
                }
            }
            // This note appears only under the data view, never with the notice, spinner or error
            // bodies.
            Text("Helcim’s processing fees aren’t shown — Helcim takes them before paying your bank, and your Helcim statement lists them.",
                 color = inkMuted, fontSize = 11.sp)
        }
    }
}

// Draws one Helcim transaction row: the kind label, card and holder line,
// the match status, and the signed amount with its date.
@Composable
private fun HelcimRow(tx: HelcimTx) {
    // Any kind other than the three listed, including unknown ones, is shown as a card payment.
    val kindLabel = when (tx.kind) {
        "refund" -> "Refund"; "check" -> "Card check"; "declined" -> "Declined"; else -> "Card payment"
    }
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(if (tx.dir == null) 0.6f else 1f)
            .padding(horizontal = 15.dp, vertical = 11.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f)) {
            Text(kindLabel, color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Empty parts are dropped before joining, so a lone card or holder gets no stray
            // separator, and if both are empty the line is skipped.
            val who = listOf(tx.card, tx.holder).filter { it.isNotEmpty() }.joinToString(" · ")
            if (who.isNotEmpty()) Text(who, color = MFA.inkMuted, fontSize = 12.sp)
            // A matched transaction always shows its match line; an unmatched one with no
            // direction shows no status at all.
            when {
                // With no matchKind and bookingId 42, this reads "In your records · Booking #42".
                tx.matched -> Text("${tx.matchKind ?: "In your records"}" + (tx.bookingId?.let { " · Booking #$it" } ?: ""), color = MFA.ok, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                tx.dir != null -> Text("Not in your records", color = MFA.brandD, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // Any direction other than "in" or "out" gets no sign and a muted colour.
            val sign = when (tx.dir) { "out" -> "−"; "in" -> "+"; else -> "" }
            val col = when (tx.dir) { "out" -> MFA.danger; "in" -> MFA.ok; else -> MFA.inkMuted }
            Text(sign + dollars(tx.cents), color = col, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(shortDate(tx.at), color = MFA.inkMuted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun PayoutRow(p: PayoutBatch) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text("Payout batch #${p.batch}", color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("${shortDate(p.date)} · ${p.kind}", color = MFA.inkMuted, fontSize = 12.sp)
        }
        // Payout batches are always shown as incoming money with a plus sign.
        Text("+${dollars(p.cents)}", color = MFA.ok, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/* ── Helpers ─────────────────────────────────────────────────────────────── */

private val CURRENCY = java.text.NumberFormat.getCurrencyInstance(java.util.Locale.US)

/** "2026-05-05" / "2026-05-05 14:32:00" → "May 5". Graceful fallback. */
private fun shortDate(s: String): String {
    if (s.length < 10) return s
    // Only the first ten characters are kept, so "2026-05-05 14:32:00" becomes "2026-05-05" before
    // splitting.
    val parts = s.take(10).split("-")
    if (parts.size != 3) return s
    val months = arrayOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")
    val m = parts[1].toIntOrNull() ?: return s
    val d = parts[2].toIntOrNull() ?: return s
    // The day is printed as a parsed number, so "05" becomes "5". A month outside 1–12 keeps its
    // raw text, so "2026-13-05" gives "13 5".
    return "${months.getOrElse(m - 1) { parts[1] }} $d"
}

// Dialog for adding an expense: date, category chips, amount and an optional note.
@Composable
private fun AddExpenseDialog(
    categories: List<MoneyCategory>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // Formatted once, on first composition, as today's date with Locale.US so the pattern always
    // yields ASCII digits whatever the device locale.
    val expenseDate = remember {
        mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
    }
    // The starting category key; a chip shows as selected only when its key equals the current
    // value.
    val category = remember { mutableStateOf("rent") }
    val amount = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Null means no message is shown; it is cleared each time Save is pressed.
    val error = remember { mutableStateOf<String?>(null) }
    // This scope is tied to the dialog's composition, so a running save is cancelled if the dialog
    // leaves the screen.
    val scope = rememberCoroutineScope()

    AlertDialog(
        // Outside taps are ignored while a save is in progress.
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text("Add expense") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Field("Date (year-month-day)", expenseDate.value, { expenseDate.value = it })
                Text("What for", color = MFA.ink2, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                // Horizontal scrolling keeps a long list of category chips on one row.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    categories.forEach { cat ->
                        Chip(cat.label, selected = category.value == cat.key) {
                            category.value = cat.key
                        }
                    }
                }
                // Save stays disabled while this text is blank; the decimal keyboard does not stop
                // other characters from being typed.
                Field("Amount", amount.value, { amount.value = it }, keyboardType = KeyboardType.Decimal, placeholder = "0.00")
                Field("Note (optional)", note.value, { note.value = it })
                error.value?.let { Text(it, color = MFA.danger, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy.value && amount.value.isNotBlank(),
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch {
                        // Every state holder is passed, so the save can read the inputs and write
                        // back error and busy.
                        saveExpense(onSaved, expenseDate, category, amount, note, error, busy)
                    }
                },
            ) { Text(if (busy.value) "Saving…" else "Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value) { Text("Cancel") }
        },
    )
}

// Formats an amount in cents as US dollars; the sign is dropped.
private fun dollars(cents: Int): String = usd.format(abs(cents) / 100.0)

