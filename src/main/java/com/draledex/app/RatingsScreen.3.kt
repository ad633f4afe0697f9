/*
 * Renders a person's ratings view as two cards built from one RatingsPayload: a summary of how
 * shops rate them, then a list of their finished visits. The summary card reads only the
 * reliability and tally fields, and the list card reads only the visits. Nothing is changed here;
 * tapping a visit only hands it to onReview, so opening a review is left to the caller.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
