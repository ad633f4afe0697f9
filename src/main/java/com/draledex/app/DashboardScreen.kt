/*
 * The team's Today tab: the day's date, today's counters, the money taken so far, who is on and
 * who is free now, the till's card (for those who may use the till) and today's bookings, each
 * opening its detail. The screen loads when it shows and again on "Refresh". addScreenItems,
 * which DashboardListContent runs as the list's content, adds everything above the booking
 * rows; PosCardContent is the till card's text.
 */
package com.draledex.app

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/** The team's Today tab. */
@Composable
fun DashboardScreen(session: SessionViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val dashboard = remember { mutableStateOf<Dashboard?>(null) }
    val bookings = remember { mutableStateOf(emptyList<Booking>()) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Bumped by "Refresh": the load below runs again for each new key.
    var key by remember { mutableLongStateOf(0L) }
    var opened by remember { mutableStateOf<Booking?>(null) }
    // addScreenItems also takes the appointment list's filter states and the app's preferences;
    // the Today tab has no filter.
    val status = remember { mutableStateOf("") }
    val scopeSel = remember { mutableStateOf("upcoming") }
    val prefs = remember { ctx.getSharedPreferences("mfa_ui", MODE_PRIVATE) }
    val day = remember { SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(Date()) }

    opened?.let {
        // As in the Appointments tab: the owner and reception change, delete and charge.
        val canBook = session.me?.isOwner == true || session.me?.isReception == true
        AppointmentDetailScreen(it, forShop = true, canCharge = canBook, canEdit = canBook, onBack = { opened = null })
        return
    }
    // Runs whenever the tab shows (also back from a booking's detail) and on each refresh.
    LaunchedEffect(key) { dashboardLoad(dashboard, bookings, loading, refreshing, error) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = MFA.pad, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Today", color = MFA.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(
                if (refreshing.value) "Refreshing…" else "Refresh", color = MFA.brand, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(enabled = !refreshing.value && !loading.value) { key++ }.padding(6.dp),
            )
        }
        val d = dashboard.value
        when {
            d == null && loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MFA.brand, strokeWidth = 2.dp)
            }
            d == null -> ErrorState(error.value ?: "Couldn't load today.") { key++ }
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = MFA.pad, end = MFA.pad, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                DashboardListContent(session, d, ctx, refreshing, key, scope, prefs, day, loading, error, status, scopeSel, bookings)(this)
                items(bookings.value, key = { it.id }) { b -> BookingRow(b, onClick = { opened = b }) }
            }
        }
    }
}

/** Loads the Today tab into [dashboard] and its bookings into [bookings]; a failure goes to [error]. */
internal suspend fun dashboardLoad(
    dashboard: MutableState<Dashboard?>,
    bookings: MutableState<List<Booking>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    if (dashboard.value == null) loading.value = true else refreshing.value = true
    try {
        val d = Api.dashboard()
        dashboard.value = d
        bookings.value = d.upcoming
        error.value = null
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't load today."
    }
    loading.value = false
    refreshing.value = false
}

/**
 * Adds the Today tab's items above its booking rows to [target]: [text] (the day), a failed
 * refresh's [error], the counters, the money so far, who is on and free, the till's card when
 * [model]'s account may use the till, and the heading of today's [bookings]. [refreshing], [key],
 * [scope], [preferences], [loading], [status] and [scopeSel] are taken as the caller hands them
 * on; nothing here reads them.
 */
fun addScreenItems(
    model: SessionViewModel,
    dashboard: Dashboard,
    context: Context,
    refreshing: MutableState<Boolean>,
    key: Long,
    scope: CoroutineScope,
    preferences: SharedPreferences,
    text: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>,
    scopeSel: MutableState<String>,
    bookings: MutableState<List<Booking>>,
    target: LazyListScope,
) {
    target.item {
        Column {
            Text(text, color = MFA.ink2, fontSize = 14.sp)
            // Old figures stay on screen when a refresh fails; the failure shows above them.
            error.value?.let { Spacer(Modifier.height(8.dp)); Banner(it) }
        }
    }
    target.item {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatTile("${dashboard.todayCount}", "Today", Modifier.weight(1f))
            StatTile("${dashboard.pendingCount}", "To confirm", Modifier.weight(1f))
            StatTile(money(dashboard.weekRevenueCents), "This week", Modifier.weight(1f))
        }
    }
    dashboard.money?.let { m ->
        target.item {
            MfaCard {
                Text(m.label.ifEmpty { "Money so far" }, color = MFA.ink2, fontSize = 13.sp)
                Text(money(m.inCents), color = MFA.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Note(if (m.count == 1) "From 1 booking" else "From ${m.count} bookings")
                if (m.hasExpenses) Note("Out ${money(m.outCents)} · Net ${money(m.netCents)}")
                if (m.story.isNotEmpty()) Note(m.story)
            }
        }
    }
    dashboard.freeNow?.let { f ->
        target.item {
            MfaCard {
                Text("Who's on", color = MFA.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Note(f.line)
                f.people.forEach { p ->
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        Text(p.name, color = MFA.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Text(if (p.free) "Free" else p.why, color = if (p.free) MFA.ok else MFA.ink2, fontSize = 13.sp)
                    }
                }
            }
        }
    }
    // Only an account that may use the till (Me.canTill) gets its card.
    if (model.me?.canTill == true) target.item {
        val noLock = remember { mutableStateOf(false) }
        Column {
            PosCardItem(context, noLock)(this@item)
            if (noLock.value) { Spacer(Modifier.height(6.dp)); Banner("Set a screen lock on this device first: the till opens and closes with it.") }
        }
    }
    target.item {
        Column {
            SectionTitle("Today's bookings")
            if (bookings.value.isEmpty()) EmptyState("No bookings today")
        }
    }
}

/** The till card's text. */
@Composable
fun PosCardContent() {
    Text("Open the till", color = MFA.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(4.dp))
    Text("Take payments on this device. The till locks after 15 idle minutes and opens with this device's screen lock.", color = MFA.ink2, fontSize = 13.sp)
}
