/*
 * Renders a shop's ratings as a stack of cards built from one RatingsPayload. The first card,
 * always shown, holds the average and count of the ratings the shop has received. Three more cards
 * follow, each shown only when its list has entries: recent reviews, visits waiting for the shop
 * to rate the client, and ratings the shop has already given. Taps leave through two callbacks:
 * onOpenReviews, which hides its link when null, and onMark, which receives the tapped waiting
 * visit. The composable keeps no state, so the view changes only when the caller passes a new
 * payload.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
