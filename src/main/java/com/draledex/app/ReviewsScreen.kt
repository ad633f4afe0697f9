/*
 * Shows a screen of customer reviews, with stats and artist cards, a list filtered between all
 * reviews and those without a reply, and reply and report actions on each review. On first
 * composition a one-shot effect calls reload, which fetches the whole ReviewsPayload into screen
 * state. The screen's state holds the open dialog: a non-null replying opens ReplyDialog and a
 * non-null reportingReview opens ReportDialog. Both dialogs sit outside the scaffold and close by
 * clearing that state. A saved reply hands back a fresh payload that replaces the old one, so the
 * list refreshes without another fetch.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun ReviewsScreen(session: SessionViewModel, onBack: () -> Unit) {
    rememberCoroutineScope()
    // Stays null until the first successful fetch and is then only ever replaced whole, either by
    // reload or by ReplyDialog's onSaved.
    var payload by remember { mutableStateOf<ReviewsPayload?>(null) }
    // Starts true, and reload sets it false after either outcome; nothing sets it back to true, so
    // the spinner can only show before the first fetch finishes.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var onlyUnanswered by remember { mutableStateOf(false) }
    // The review whose reply dialog is open; a null value means no dialog.
    var replying by remember { mutableStateOf<Review?>(null) }
    // Holds the review's reviewableId, not its id, because that is the value passed on to
    // ReportDialog.
    var reportingReview by remember { mutableStateOf<Int?>(null) }

    // On failure the previous payload is kept and only error changes, and e.message may itself be
    // null; loading is cleared after either outcome so the when below can move past the spinner.
    suspend fun reload() {
        try {
            payload = Api.reviews()
            error = null
        } catch (e: Exception) {
            error = e.message
        }
        loading = false
    }
    // Keyed on Unit, so it runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    ManageScaffold("Reviews", onBack) {
        // Branch order matters: a spinner while the first fetch runs, an error banner only if that
        // fetch left payload null, and otherwise the content; once a payload exists, a later error
        // is not shown here.
        when {
            loading && payload == null -> CircularProgressIndicator(
                color = MFA.brand,
            )
            payload == null -> Banner(error)
            else -> {
                // Reads the state once into a local, so the whole branch renders from one
                // consistent payload.
                val data = payload!!
                MfaCard { StatsContent(data) }
                if (data.artists.isNotEmpty()) {
                    MfaCard { ArtistsContent(data) }
                }
                if (data.reviews.isEmpty()) {
                    MfaCard { EmptyReviewsContent() }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        FilterChip(
                            "All ${data.reviews.size}",
                            selected = !onlyUnanswered,
                        ) { onlyUnanswered = false }
                        // The count comes from the server's awaitingReply, while the list below
                        // filters locally on hasReply.
                        FilterChip(
                            "Needs a reply ${data.awaitingReply}",
                            selected = onlyUnanswered,
                        ) { onlyUnanswered = true }
                    }
                    // For example, with 5 reviews of which 2 have a reply, the filter shows the
                    // other 3; the full list keeps the server's order.
                    val shown = if (onlyUnanswered) data.reviews.filterNot { it.hasReply } else data.reviews
                    for (review in shown) {
                        MfaCard {
                            // One review: stars, comment, who left it, and the reply under it.
                            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    // The weight gives the name column all the width the stars
                                    // column leaves, which pushes stars and date to the right
                                    // edge.
                                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        Text(review.client, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = MFA.ink)
                                        Text(review.service, fontSize = 11.sp, color = MFA.inkMuted)
                                    }
                                    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        Stars(review.stars.toDouble())
                                        // Keeps at most the first 10 characters of the date
                                        // string; a shorter string is shown whole.
                                        Text(
                                            review.date.take(10),
                                            fontSize = 10.sp,
                                            color = MFA.inkMuted,
                                        )
                                    }
                                }
                                if (review.comment.isNotEmpty()) {
                                    Text(
                                        review.comment,
                                        fontSize = 13.sp,
                                        color = MFA.ink2,
                                        lineHeight = 19.sp,
                                    )
                                }
                                if (review.hasReply) {
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(12.dp))
                                            .background(MFA.bg)
                                            .padding(10.dp),
                                        verticalArrangement = Arrangement.spacedBy(3.dp),
                                    ) {
                                        Text(
                                            "YOUR REPLY",
                                            fontSize = 9.sp,
                                            fontWeight = FontWeight.ExtraBold,
                                            letterSpacing = 0.8.sp,
                                            color = MFA.inkMuted,
                                        )
                                        Text(review.reply, fontSize = 12.sp, color = MFA.ink2, lineHeight = 17.sp)
                                    }
                                }
                                // Reply to it, or edit the reply already posted. Reporting
                                // isn't gated on having replied.
                                if (review.reviewableId > 0) {
                                    // The action row appears only for a positive reviewableId,
                                    // which Report needs; Reply passes the whole review to the
                                    // dialog instead.
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Tapping sets replying, which makes ReplyDialog compose
                                        // below the scaffold, prefilled with any existing reply.
                                        Text(
                                            if (review.hasReply) "Edit reply" else "Reply",
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            color = MFA.brandD,
                                            modifier = Modifier.clickable { replying = review },
                                        )
                                        if (!review.hasReply) {
                                            Text(
                                                "needs a reply",
                                                fontSize = 10.sp,
                                                fontWeight = FontWeight.Bold,
                                                letterSpacing = 0.3.sp,
                                                color = MFA.warn,
                                            )
                                        }
                                        // The weighted spacer takes the free width, so Report sits
                                        // at the far end of the row.
                                        Spacer(Modifier.weight(1f))
                                        Text(
                                            "Report",
                                            fontSize = 11.sp,
                                            color = MFA.inkMuted,
                                            modifier = Modifier.clickable { reportingReview = review.reviewableId },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // Drawn after the scaffold so it overlays the list; its dismiss callback clears the state,
    // which removes the dialog.
    reportingReview?.let {
        ReportDialog("review", it, "this review") { reportingReview = null }
    }

    replying?.let {
        // onSaved swaps in the server's fresh payload, so the chip counts, stats and the reply
        // under the review all update together, then closes the dialog.
        ReplyDialog(
            review = it,
            onDismiss = { replying = null },
            onSaved = { updated -> payload = updated; replying = null },
        )
    }
}

/**
 * Edits or posts a reply for one review and passes the server's refreshed payload up through
 * onSaved; dismissing it changes nothing on the screen.
 */
@Composable
private fun ReplyDialog(
    review: Review,
    onDismiss: () -> Unit,
    onSaved: (ReviewsPayload) -> Unit,
) {
    // Seeded from the existing reply; this remembered state is dropped when the dialog leaves
    // composition, so each opening starts from the review's current reply.
    var text by remember { mutableStateOf(review.reply) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = MFA.card,
        title = { Text(if (review.hasReply) "Edit reply" else "Reply", color = MFA.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // What they wrote, for context — read-only.
                Text(
                    "${review.client} · ${review.stars} star${if (review.stars == 1) "" else "s"}",
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MFA.ink2,
                )
                if (review.comment.isNotEmpty()) {
                    Text(review.comment, fontSize = 13.sp, color = MFA.ink2)
                }
                Field(
                    label = "Your reply",
                    value = text,
                    onChange = { text = it },
                    singleLine = false,
                )
                Text(
                    "Shown publicly under the review, in your business's name. " +
                        "Up to 600 characters. Leave it empty to remove a reply you " +
                        "have already posted.",
                    fontSize = 11.sp, color = MFA.inkMuted,
                )
                Banner(error)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        // busy disables the confirm button, so further taps cannot start
                        // overlapping requests while one is in flight; the old error is cleared
                        // before the new attempt.
                        busy = true
                        error = null
                        try {
                            // The text is trimmed, so a reply of only spaces is sent as empty,
                            // which the helper text describes as removing a posted reply.
                            onSaved(Api.reply(review.id, text.trim()))
                        } catch (e: Api.Failure) {
                            // Api.Failure is caught first so the server's own message is shown; any
                            // other exception gets the generic text.
                            error = e.error
                        } catch (_: Exception) {
                            error = "Couldn't save that reply."
                        }
                        // Runs after success or failure; on success onSaved has already cleared
                        // replying, so the dialog is leaving composition.
                        busy = false
                    }
                },
                enabled = !busy,
            ) {
                SaveButtonText(busyState)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun Stars(rating: Double) {
    Row {
        for (i in 1..5) {
            Text(
                if (i <= Math.round(rating)) "★" else "☆",
                color = if (rating > 0.0) MFA.warn else MFA.line,
                fontSize = 12.sp,
            )
        }
    }
}

// Filter tab — active is brand-filled.
@Composable
private fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // clip comes before background, so the fill takes the circle shape; clickable wraps the
    // padding, so the whole padded pill responds to taps.
    Text(
        label,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) MFA.brand else MFA.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) Color.White else MFA.ink2,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/** The shop's average, its number of reviews and how many still wait for a reply. */
@Composable
private fun StatsContent(data: ReviewsPayload) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // A dash rather than 0.0 while nobody has reviewed the shop.
        Text(data.average?.let { "%.1f".format(it) } ?: "—", color = MFA.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Column {
            Stars(data.average ?: 0.0)
            Text("${data.count} review" + if (data.count == 1) "" else "s", color = MFA.ink2, fontSize = 12.sp)
        }
    }
    if (data.awaitingReply > 0) Text("${data.awaitingReply} waiting for a reply", color = MFA.warn, fontSize = 12.sp)
}

/** One line per artist: their name, stars and number of reviews. */
@Composable
private fun ArtistsContent(data: ReviewsPayload) {
    CardTitle("By artist")
    for (a in data.artists) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(a.name, color = MFA.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Stars(a.stars ?: 0.0)
            Text("${a.count}", color = MFA.ink2, fontSize = 12.sp)
        }
    }
}

/** Shown instead of the list while the shop has no reviews. */
@Composable
private fun EmptyReviewsContent() {
    Text("No reviews yet", color = MFA.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Text("Clients are asked to review a visit once it is marked complete.", color = MFA.ink2, fontSize = 12.sp)
}
