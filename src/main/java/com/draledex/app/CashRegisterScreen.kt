/*
 * Shows a store's cash-register counts as a list of open and past registers, and shows one
 * register's detail when a row is tapped. CashRegisterScreen loads a CashOverview from
 * Api.cashRegisters. A tap stores the register's id in openId, and CashRegisterDetail then takes
 * over the whole screen; its back action clears the id again. CashRegisterDetail loads one
 * CashRegister by id and shows its header, the note-by-note count, a statement of what the drawer
 * should hold, and any money moved in or out by hand. Both screens use cash for amounts, cashWhen
 * for timestamps and verdict for the short, over or exact word and its colour.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

/** Dollars from integer cents, without the sign. */
private val cashUsd = NumberFormat.getCurrencyInstance(Locale.US)
/**
 * Divides the absolute cents by 100.0 and formats the result as US currency, so cash(-1234) and
 * cash(1234) both give "$12.34" and cash(0) gives "$0.00". Callers that need a sign must add it
 * themselves.
 */
internal fun cash(c: Int): String = cashUsd.format(abs(c) / 100.0)

/** A wire timestamp in the given pattern, or empty when it doesn't parse. */
internal fun cashWhen(s: String?, pattern: String): String =
    try {
        // A null input becomes an empty string, which fails to parse, so it lands in the catch
        // along with any text not in the wire pattern. The !! turns a null parse result into an
        // exception that is caught the same way.
        val d = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s ?: "")!!
        // Formats the parsed time in the caller's display pattern; for example, "h:mma" gives
        // hour, minutes and the AM/PM marker.
        SimpleDateFormat(pattern, Locale.US).format(d)
    } catch (e: Exception) {
        ""
    }

/** The one verdict for a count, the word and its colour. Never "balanced": a
 *  drawer that came up short by one cent is short. An open register has not
 *  counted yet, so it says so rather than guessing. */
internal fun verdict(r: CashRegister): Pair<String, Color> = when {
    // The branches are checked in order, so a missing counted amount wins over any variance. A
    // null variance on a counted register reads as zero and gives "exact". A variance of -1 gives
    // "$0.01 short" in the danger colour, and 250 gives "$2.50 over" in the warn colour.
    r.countedCents == null -> (if (r.open) "still open" else "not counted") to MFA.inkMuted
    (r.varianceCents ?: 0) == 0 -> "exact" to MFA.ok
    (r.varianceCents ?: 0) < 0 -> "${cash(r.varianceCents!!)} short" to MFA.danger
    else -> "${cash(r.varianceCents!!)} over" to MFA.warn
}

/**
 * The store's cash-register counts, the open ones above the finished ones.
 * This screen is read-only; tapping a register opens its count.
 */
@Composable
fun CashRegisterScreen(onBack: () -> Unit) {
    // All three states are remembered before the early return below, so they keep their values
    // while the detail screen is showing.
    var data by remember { mutableStateOf<CashOverview?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val openIdState = remember { mutableStateOf<Int?>(null) }
    var openId by openIdState

    // Copied into a local so that the null check smart-casts it; a delegated var can't be
    // smart-cast.
    val open = openId
    if (open != null) {
        // The detail's back callback clears openId, which recomposes this function back into the
        // list.
        CashRegisterDetail(open) { openId = null }
        return
    }

    // The effect leaves the composition while the detail is showing, so it runs again on the way
    // back. Until that run finishes, the previously loaded data stays on screen.
    LaunchedEffect(Unit) {
        // A failed load leaves data untouched and stores the message, which selects the error card
        // when nothing has loaded yet.
        try { data = Api.cashRegisters() } catch (e: Exception) { error = e.message }
    }

    ManageScaffold("Cash register", onBack) {
        val v = data
        when {
            // An error only replaces the content when no data is held; if data is present, the
            // list is shown instead.
            v == null && error != null -> RegistersLoadError(remember(error) { mutableStateOf(error.orEmpty()) })
            // No data and no error means the request is still in flight.
            v == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> {
                // The explanatory card replaces only the open list; past registers and the footer
                // still render below it.
                if (v.open.isEmpty()) {
                    MfaCard {
                        Text(
                            "No register is open. Opening, one to a till, goes through " +
                                "the on-screen cash counter that loads with the till, at " +
                                "the counter inside the Larkspur app itself.",
                            fontSize = 13.sp,
                        )
                    }
                }
                for (r in v.open) {
                    MfaCard(Modifier.clickable { openId = r.id }) { OpenRegisterHeader(r) }
                }

                if (v.past.isNotEmpty()) {
                    SectionTitle("Past registers")
                    MfaCard(padding = 0.dp) { PastRegistersList(v, openIdState) }
                }

                // The footer text depends on the overview's blind flag.
                Text(
                    if (v.blind)
                        "Blind counting is on: staff count without seeing what the " +
                            "drawer should hold."
                    else
                        "Counting is done at the till. A closing report is emailed " +
                            "when a register is finished.",
                    fontSize = 12.sp, color = MFA.inkMuted,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

/** A small labelled amount on a tinted tile. */
@Composable
internal fun CashTile(label: String, cents: Int, modifier: Modifier = Modifier) {
    // The clip comes before the background so the tint follows the rounded corners, and the
    // padding comes after so it sits inside the tile.
    Column(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(MFA.warnBg)
            .padding(10.dp)
    ) {
        Text(
            label.uppercase(), color = MFA.ink2, fontSize = 10.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp,
        )
        // The amount is printed without a sign, because cash drops it.
        Text(cash(cents), color = MFA.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

// MARK: - one register's count

@Composable
private fun CashRegisterDetail(id: Int, onBack: () -> Unit) {
    var r by remember { mutableStateOf<CashRegister?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on id, so the load starts again whenever a different id is passed in.
    LaunchedEffect(id) {
        try { r = Api.cashRegister(id) } catch (e: Exception) { error = e.message }
    }

    // The title reads "Register" until the load returns the register's own name.
    ManageScaffold(r?.register ?: "Register", onBack) {
        val v = r
        when {
            v == null && error != null -> MfaCard {
                Text(error ?: "Couldn't load", color = MFA.danger, fontSize = 12.sp)
            }
            v == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> {
                val (vw, vc) = verdict(v)
                MfaCard {
                    Text("${v.openedBy} · ${cashWhen(v.openedAt, "EEE MMM d, h:mma")}",
                        fontSize = 12.sp, color = MFA.inkMuted)
                    // The closing line appears only when closedAt parses to a non-empty time, so a
                    // register without a usable close time leaves it out.
                    cashWhen(v.closedAt, "EEE MMM d, h:mma").takeIf { it.isNotEmpty() }?.let {
                        Text("closed by ${v.closedBy} · $it", fontSize = 12.sp, color = MFA.inkMuted)
                    }
                    // A missing counted amount prints "still open" or "not counted", as verdict does.
                    Text(if (v.countedCents != null) "counted ${cash(v.countedCents)}" else if (v.open) "still open" else "not counted",
                        fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    Text("verdict: $vw", fontWeight = FontWeight.Bold, fontSize = 12.sp, color = vc)
                }

                if (v.counts.isNotEmpty()) {
                    SectionTitle("Note by note")
                    MfaCard {
                        v.counts.forEach { (label, morning, end) -> CashLine(label, end ?: morning) }
                    }
                }

                SectionTitle("While it was open")
                MfaCard {
                    // Pluralised by count: 1 gives "1 cash sale", and 0 or 2 gives "sales".
                    Text(
                        "${v.sales} cash sale${if (v.sales == 1) "" else "s"} and " +
                            "${cash(v.refundedCents)} of refunds went through the drawer.",
                        fontSize = 12.sp, color = MFA.inkMuted,
                    )
                    // The rows are amounts from the server laid out as a statement; "should hold"
                    // is expectedCents as sent, not a sum worked out here. Because cash drops the
                    // sign, the refunds row and a negative net move print without a minus, and
                    // their labels carry the direction.
                    CashLine("opened with", v.startedCents)
                    CashLine("plus cash sales", v.cashInCents)
                    // The net-move row is left out when it is zero; its label says which way it went.
                    if (v.movedCents != 0) CashLine(if (v.movedCents > 0) "plus money put in" else "less money taken out", v.movedCents)
                    CashLine("less refunds", -v.refundedCents)
                    CashLine("should hold", v.expectedCents, bold = true)
                }

                if (v.moves.isNotEmpty()) {
                    SectionTitle("Money in or out by hand")
                    MfaCard { CashMovesList(v) }
                }
            }
        }
    }
}

/** One figure in a block of them, right-aligned like a statement. */
@Composable
internal fun CashLine(label: String, cents: Int, bold: Boolean = false) {
    // The label takes all the spare width, so the amount sits against the right edge. The bold
    // flag applies to both texts.
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.weight(1f), color = MFA.ink,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, fontSize = 14.sp)
        Text(cash(cents), color = MFA.ink,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, fontSize = 14.sp)
    }
}
