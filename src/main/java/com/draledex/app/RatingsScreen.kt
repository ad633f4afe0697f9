/*
 * Fetches the ratings once on entry, then shows a spinner, an error with retry, a shop view or a
 * client view. Picking a rated or waiting visit sets local state that opens a review or mark
 * dialog. The dialogs save through Api themselves; on success the screen closes the dialog, sets a
 * note shown in an alert, and reloads through the same loader.
 */
/*
 * Renders a shop's ratings as a stack of cards built from one RatingsPayload. The first card,
 * always shown, holds the average and count of the ratings the shop has received. Three more cards
 * follow, each shown only when its list has entries: recent reviews, visits waiting for the shop
 * to rate the client, and ratings the shop has already given. Taps leave through two callbacks:
 * onOpenReviews, which hides its link when null, and onMark, which receives the tapped waiting
 * visit. The composable keeps no state, so the view changes only when the caller passes a new
 * payload.
 */
/*
 * Renders a person's ratings view as two cards built from one RatingsPayload: a summary of how
 * shops rate them, then a list of their finished visits. The summary card reads only the
 * reliability and tally fields, and the list card reads only the visits. Nothing is changed here;
 * tapping a visit only hands it to onReview, so opening a review is left to the caller.
 */
/*
 * Draws a rating as five glyphs: star n is filled and takes the brand color when n is at most the
 * rating, otherwise it is hollow and takes the line color. The picker holds no state, so tapping
 * star n only passes n to onRate, and the stars change only when the caller recomposes with the
 * new rating.
 */
/*
 * Shows a modal dialog for rating one visit, with its editable state held in remembered values
 * seeded from that visit. Save launches a coroutine that sends the stars, the trimmed comment and
 * the chosen team member through LeaveReviewSaveAction (Api.leaveReview). On success it passes the
 * server's message to onSaved; otherwise the error text is stored and shown in the banner. The dialog only reports
 * through onSaved and onDismiss, so the caller decides when it closes.
 */
/*
 * Shows a dialog where the user picks a star count and an optional note for a waiting visit, then
 * submits them through Api.rateClient from a coroutine tied to the composition.
 * Remembered local state drives the form, a busy flag and an error banner. Success passes a
 * confirmation message to onSaved, while failure keeps the dialog open and shows the error.
 */
/*
 * Top-level helpers read and write Compose state holders for the ratings screen; each setter
 * assigns the holder directly, so composables that read it recompose, and no helper checks ranges
 * or nulls.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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

@Composable
fun RatingsScreen(
    session: SessionViewModel,
    onOpenReviews: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<RatingsPayload?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var reviewing by remember { mutableStateOf<RatingsPayload.RatedVisit?>(null) }
    var marking by remember { mutableStateOf<RatingsPayload.WaitingVisit?>(null) }

    // Fetches the ratings payload and keeps the loading and error state in step.
    suspend fun load() {
        // Set before every reload, but the spinner shows only while data is null, so a reload
        // after a submit keeps the old content on screen.
        loading = true
        // Error is cleared only on success, and a failed reload keeps the earlier data, so its
        // message is not shown while that data exists.
        try { data = Api.ratings(); error = null }
        catch (e: Exception) { error = e.message ?: "Couldn't load ratings." }
        finally { loading = false }
    }

    // The Unit key runs the first load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    note?.let {
        AlertDialog(onDismissRequest = { note = null },
            confirmButton = { TextButton(onClick = { note = null }) { Text("OK", color = MFA.brand) } },
            title = { Text("Saved", color = MFA.ink) },
            text = { Text(it, color = MFA.ink2, fontSize = 13.sp) },
            containerColor = MFA.card,
        )
    }

    reviewing?.let { visit ->
        LeaveReviewDialog(
            visit = visit,
            onDismiss = { reviewing = null },
            // The dialog saves through the backend itself and reports only a success; on failure
            // it stays open with the error in its banner.
            onSaved = { message -> reviewing = null; note = message
                // Reloads so the lists match the server.
                scope.launch { load() }
            },
        )
    }

    marking?.let { visit ->
        MarkClientDialog(
            visit = visit,
            onDismiss = { marking = null },
            // Same as the review: the dialog saves, the screen closes it, shows the note and reloads.
            onSaved = { message -> marking = null; note = message
                scope.launch { load() }
            },
        )
    }

    ManageScaffold(title = "Ratings", onBack = onBack) {
        // Branches are tried in order: a reload with data present skips the spinner and error
        // branches and shows the existing content.
        when {
            loading && data == null -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(22.dp), color = MFA.brand, strokeWidth = 2.dp)
            }
            error != null && data == null -> ErrorState(error!!) { scope.launch { load() } }
            data?.isShop == true -> ShopSide(data!!, onOpenReviews, { marking = it })
            data != null -> ClientSide(data!!, onReview = { reviewing = it })
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Emits its cards as siblings straight into the caller's layout, so the caller's container decides
 * how they stack and scroll.
 */
@Composable
private fun ShopSide(
    payload: RatingsPayload,
    onOpenReviews: (() -> Unit)?,
    onMark: (RatingsPayload.WaitingVisit) -> Unit,
) {
    MfaCard {
        Text("What clients say about you", color = MFA.ink, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the average to one decimal place, for example 4.7 as "4.7", and a dash when no
            // average exists; the format uses the default locale, so the decimal mark can differ.
            Text(payload.receivedAverage?.let { "%.1f".format(it) } ?: "—",
                color = MFA.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            // toInt truncates rather than rounds, so an average of 4.8 draws four stars beside the
            // text "4.8", and a missing average draws zero.
            Stars((payload.receivedAverage ?: 0.0).toInt())
            // The weighted spacer takes the leftover width and pushes the review count to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // Adds the plural "s" unless the count is exactly one, giving "1 review" but "0
            // reviews".
            Text("${payload.receivedCount} review" + if (payload.receivedCount == 1) "" else "s",
                color = MFA.ink2, fontSize = 12.sp)
        }
        // The empty message depends on receivedCount rather than the reviews list, so the count
        // alone decides whether it shows.
        if (payload.receivedCount == 0) {
            Spacer(Modifier.height(4.dp))
            Text("Nobody has reviewed you yet. Clients are asked once a visit is marked complete.",
                color = MFA.ink2, fontSize = 12.sp)
        }
    }

    if (payload.reviews.isNotEmpty()) {
        MfaCard {
            CardTitle("Recent reviews")
            Spacer(Modifier.height(4.dp))
            // Shows at most the first ten reviews; dividers are drawn only before the second and
            // later entries, so none appears above the first.
            payload.reviews.take(10).forEachIndexed { i, rv ->
                if (i > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = MFA.line)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(rv.client, color = MFA.ink, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(8.dp)); Stars(rv.stars)
                }
                // Drops empty parts before joining, so a missing artist leaves only the date with
                // no stray separator.
                Text(listOf(rv.artist, rv.whenText).filter { it.isNotEmpty() }.joinToString(" · "),
                    color = MFA.inkMuted, fontSize = 11.sp)
                if (rv.comment.isNotEmpty())
                    Text(rv.comment, color = MFA.ink2, fontSize = 12.sp)
                // The reply box depends on the hasReply flag rather than on the reply text.
                if (rv.hasReply) {
                    Spacer(Modifier.height(4.dp))
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(MFA.radiusSm))
                            .background(MFA.champagne)
                            .padding(9.dp),
                    ) {
                        Text("You replied", color = MFA.brandD, fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold)
                        Text(rv.reply, color = MFA.ink2, fontSize = 12.sp)
                    }
                }
            }
            // The link sits inside the reviews card, so it is hidden when there are no reviews
            // even if a callback is given.
            if (onOpenReviews != null) {
                Spacer(Modifier.height(8.dp))
                Text("Read them and reply ›", color = MFA.brand, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { onOpenReviews() })
            }
        }
    }

    if (payload.waiting.isNotEmpty()) {
        MfaCard {
            CardTitle("How were they?")
            Spacer(Modifier.height(4.dp))
            Text(
                "Rate a client and it joins the average every other shop sees when they try to book. Your name is never attached.",
                color = MFA.ink2, fontSize = 12.sp,
            )
            Spacer(Modifier.height(6.dp))
            // The whole row is the tap target, and the padding comes after clickable so the touch
            // area includes it.
            for (w in payload.waiting) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onMark(w) }
                        .padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(w.client.ifEmpty { "A client" },
                            color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(listOf(w.service, w.whenText).filter { it.isNotEmpty() }
                            .joinToString(" · "), color = MFA.ink2, fontSize = 11.sp)
                    }
                    Text("Rate", color = MFA.brand, fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    // Unlike the reviews, the given ratings are not capped, so every entry is drawn.
    if (payload.given.isNotEmpty()) {
        MfaCard {
            CardTitle("Clients you have rated")
            Spacer(Modifier.height(4.dp))
            payload.given.forEachIndexed { i, g ->
                if (i > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = MFA.line)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(g.client.ifEmpty { "A client" }, color = MFA.ink, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(8.dp)); Stars(g.stars)
                }
                Text(listOf(g.service, g.whenText).filter { it.isNotEmpty() }.joinToString(" · "),
                    color = MFA.inkMuted, fontSize = 11.sp)
                if (g.note.isNotEmpty())
                    Text(g.note, color = MFA.ink2, fontSize = 12.sp)
            }
        }
    }
}

/** The person side. */
@Composable
private fun ClientSide(payload: RatingsPayload, onReview: (RatingsPayload.RatedVisit) -> Unit) {
    // The reliability they carry.
    MfaCard {
        Text("How shops rate you", color = MFA.ink, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null average shows a dash rather than 0.0, so "not rated yet" is not mistaken for
            // a low score; 4.26 shows as "4.3".
            Text(payload.reliabilityAverage?.let { "%.1f".format(it) } ?: "—",
                color = MFA.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            // toInt truncates instead of rounding, so an average of 4.9 shows 4 stars, and a null
            // average shows 0.
            Stars((payload.reliabilityAverage ?: 0.0).toInt())
            Spacer(Modifier.weight(1f))
            // The "s" is dropped only for exactly one rating, so a count of 0 reads "0 ratings".
            Text("${payload.reliabilityCount} rating${if (payload.reliabilityCount == 1) "" else "s"}",
                color = MFA.ink2, fontSize = 12.sp)
        }
        Spacer(Modifier.height(4.dp))
        // The wording is chosen by the count, not by the average.
        Text(
            if (payload.reliabilityCount == 0) "No shop has rated you yet. After a visit they can mark how it went — you will only ever see the average, never who said what."
            else "An average of every shop you have been to. You never see who gave which, and neither does anyone else.",
            color = MFA.ink2, fontSize = 12.sp,
        )
        // The divider and tallies appear only once any outcome is recorded. Inside, kept is always
        // shown, even at 0, while the other two show only when nonzero: 3 kept, 0 no-shows and 1
        // late cancel gives two tallies.
        if (payload.kept + payload.noShows + payload.lateCancels > 0) {
            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = MFA.line)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Tally("${payload.kept}", "kept")
                if (payload.noShows > 0) Tally("${payload.noShows}", "no-shows")
                if (payload.lateCancels > 0) Tally("${payload.lateCancels}", "late cancels")
            }
        }
    }

    MfaCard {
        CardTitle("Your reviews")
        Spacer(Modifier.height(4.dp))
        if (payload.visits.isEmpty()) {
            Text("When a visit is finished it shows up here for you to review.",
                color = MFA.ink2, fontSize = 12.sp)
        } else {
            // Dividers go only before rows after the first, so the list never starts or ends with
            // a line.
            payload.visits.forEachIndexed { i, visit ->
                if (i > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = MFA.line)
                // The whole block is the click target, so tapping the comment or reply also calls
                // onReview, for rated and unrated visits alike.
                Column(
                    Modifier.fillMaxWidth()
                        .clickable { onReview(visit) }
                        .padding(vertical = 2.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(visit.shop.ifEmpty { "A shop" }, color = MFA.ink,
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // A null stars value marks a visit not yet rated and shows the prompt
                        // instead of stars.
                        if (visit.stars != null) Stars(visit.stars) else Text("Rate it",
                            color = MFA.brand, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // Empty parts are dropped before joining, so a visit with only a service shows
                    // "Haircut" with no stray separator.
                    Text(listOf(visit.service, visit.whenText).filter { it.isNotEmpty() }.joinToString(" · "),
                        color = MFA.inkMuted, fontSize = 11.sp)
                    if (visit.comment.isNotEmpty()) Text(visit.comment,
                        color = MFA.ink2, fontSize = 12.sp)
                    // The reply box is drawn only when the shop has replied with non-empty text.
                    if (visit.reply.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        Column(Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(MFA.radiusSm))
                            .background(MFA.champagne).padding(9.dp)) {
                            Text("They replied", color = MFA.brandD, fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold)
                            Text(visit.reply, color = MFA.ink2, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

// Small composables of the ratings screen: a title with a muted line below it,
// a row of rating stars, and a tappable star picker.

@Composable
private fun Tally(title: String, subtitle: String) {
    // Title and subtitle stack left-aligned, and the subtitle is set smaller and muted.
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Text(title, color = MFA.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = MFA.inkMuted, fontSize = 11.sp)
    }
}

/**
 * The size parameter is read as sp and defaults to 13.
 */
@Composable
fun Stars(rating: Int, size: Int = 13) {
    // With rating 3 this shows three filled stars and then two hollow ones, and because the rating
    // is never clamped, 0 or less shows all hollow while 5 or more shows all filled.
    Row(horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Top) {
        (1..5).forEach { n ->
            Text(if (n <= rating) "★" else "☆", color = if (n <= rating) MFA.brand else MFA.line, fontSize = size.sp)
        }
    }
}

@Composable
private fun StarPicker(rating: Int, onRate: (Int) -> Unit) {
    // The modifier order clips the ripple to a circle and puts the 2dp padding inside the tap
    // area.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        (1..5).forEach { n ->
            Text(
                if (n <= rating) "★" else "☆",
                modifier = Modifier.clip(CircleShape).clickable { onRate(n) }.padding(2.dp),
                color = if (n <= rating) MFA.brand else MFA.line,
                fontSize = 30.sp
            )
        }
    }
}

// Dialog for rating a visit: stars, an optional comment and the team member who did the work.
@Composable
private fun LeaveReviewDialog(
    visit: RatingsPayload.RatedVisit,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    // An unrated visit starts at 5 stars; a visit already rated 3 opens at 3, so editing keeps the
    // earlier score.
    val stars = remember { mutableIntStateOf(visit.stars ?: 5) }
    val comment = remember { mutableStateOf(visit.comment) }
    // Id 0 stands for the shop itself, matching the entry prepended to the team list below.
    val staff = remember { mutableIntStateOf(visit.staffId) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
containerColor = MFA.card,
        confirmButton = {
            TextButton(
                onClick = {
                    // The save action raises busy (which disables Save and switches its label to
                    // "Saving…"), clears the earlier error, and resets busy after success and
                    // failure alike; the server's message goes to onSaved, a failure to the banner.
                    scope.launch { LeaveReviewSaveAction(onSaved, visit, busy, error, stars, comment, staff)(this) }
                },
                enabled = !busy.value
            ) { Text(if (busy.value) "Saving…" else "Save review", fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (visit.stars == null) "Rate this visit" else "Your review", color = MFA.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val mutedTok = MFA.ink2
                // Empty parts are dropped before joining, so a visit with no service text shows
                // only "shop · when" with no doubled separator.
                Text(
                    listOf(visit.shop, visit.service, visit.whenText).filter { it.isNotEmpty() }.joinToString(" · "),
                    color = mutedTok, fontSize = 12.sp
                )
StarPicker(stars.value) { stars.value = it }
                Field("What was it like? (optional)", comment.value, onChange = { comment.value = it }, singleLine = false)
                // Without a team list the picker is hidden, and the visit's original staffId is
                // sent unchanged.
                if (visit.team.isNotEmpty()) {
Text("Who did it", color = mutedTok, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    // The shop entry with id 0 is always listed first; choosing it sends null as
                    // the staff member.
                    for (option in listOf(RatingsPayload.TeamMate(0, "The shop")) + visit.team) {
                        // The whole row is clickable, so tapping the name selects it just as the
                        // radio button does.
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { staff.value = option.id },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = staff.value == option.id,
                                onClick = { staff.value = option.id },
                                colors = RadioButtonDefaults.colors(selectedColor = MFA.brand)
                            )
                            Text(option.name, color = MFA.ink, fontSize = 14.sp)
                        }
                    }
                }
                Text(
                    "Your review appears on their page, with your name.",
                    color = MFA.inkMuted, fontSize = 11.sp
                )
// Banner receives the explained failure text, or null once a new save attempt has started.
Banner(error.value)
            }
        }
    )
}

/**
 * Dialog for rating a client after a visit. The client never sees any of this.
 */
@Composable
private fun MarkClientDialog(
    visit: RatingsPayload.WaitingVisit,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts at five stars. The picker's callback writes back here, and the whole number is sent
    // as a Double on save.
    var stars by remember { mutableIntStateOf(5) }
    var note by remember { mutableStateOf("") }
    // While this is true, Save is disabled and shows a spinner, so a second tap cannot launch a
    // duplicate request.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rate yourself on this client") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Empty parts are dropped before joining. With no client name, service "Cut" and
                // an empty time, the header reads "A client · Cut"; the client fallback means it
                // is never blank.
                Text(
                    listOf(visit.client.ifEmpty { "A client" }, visit.service, visit.whenText)
                        .filter { it.isNotEmpty() }.joinToString(" · "),
                    color = MFA.ink2, fontSize = 12.sp,
                )
                StarPicker(stars, { stars = it })
                Field(
                    label = "Note to yourself (optional)", value = note,
                    onChange = { note = it }, singleLine = true,
                )
                Text(
                    "The client never sees this, and never sees who rated them " +
                        "— only the average across every shop they have been to.",
                    color = MFA.inkMuted, fontSize = 11.sp,
                )
                Banner(message = error)
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    scope.launch {
                        busy = true
                        // Clears any earlier failure so the banner reflects only the current
                        // attempt.
                        error = null
                        runCatching { Api.rateClient(
                            bookingId = visit.bookingId,
                            stars = stars,
                            note = note,
                        ) }.onSuccess {
                            // busy is reset before onSaved runs, so the dialog is not left
                            // disabled if the caller keeps it on screen.
                            busy = false
                            onSaved("You rated ${visit.client.ifEmpty { "your client" }} locally.")
                        }.onFailure { e ->
                            busy = false
                            // The dialog stays open here, so the user can retry with the same
                            // stars and note.
                            error = e.message ?: "Could not save that rating."
                        }
                    }
                },
            ) { if (busy) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) else Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        containerColor = MFA.card,
    )
}

// State accessors used by the ratings screen and its dialogs.
fun markClientCount(s: MutableIntState) = s.intValue
fun markClientText(s: MutableState<String>) = s.value
fun markClientFlag(s: MutableState<Boolean>) = s.value
fun setMarkClientFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun markClientLabel(s: MutableState<String>) = s.value

/**
 * Passing null clears the stored payload.
 */
internal fun setRatingsPayload(s: MutableState<RatingsPayload?>, v: RatingsPayload?) { s.value = v }

internal fun setRatingsError(s: MutableState<String?>, v: String?) { s.value = v }

internal fun setRatingsMessage(s: MutableState<String?>, v: String?) { s.value = v }

/**
 * Null clears the selected rated visit; the waiting-visit setter below works the same way.
 */
internal fun setSelectedRated(s: MutableState<RatingsPayload.RatedVisit?>, v: RatingsPayload.RatedVisit?) { s.value = v }

internal fun setSelectedWaiting(s: MutableState<RatingsPayload.WaitingVisit?>, v: RatingsPayload.WaitingVisit?) { s.value = v }

/**
 * Any Int is stored as given, with no clamping to a rating range.
 */
private fun setLeaveReviewRating(s: MutableIntState, v: Int) { s.intValue = v }

private fun setLeaveReviewText(s: MutableState<String>, v: String) { s.value = v }

private fun setLeaveReviewPick(s: MutableIntState, v: Int) { s.intValue = v }

fun setLeaveReviewComment(s: MutableState<String>, v: String) { s.value = v }

private fun setMarkClientCount(s: MutableIntState, v: Int) { s.intValue = v }

private fun setMarkClientLabel(s: MutableState<String>, v: String) { s.value = v }

fun setMarkClientText(s: MutableState<String>, v: String) { s.value = v }
