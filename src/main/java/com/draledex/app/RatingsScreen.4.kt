/*
 * Draws a rating as five glyphs: star n is filled and takes the brand color when n is at most the
 * rating, otherwise it is hollow and takes the line color. The picker holds no state, so tapping
 * star n only passes n to onRate, and the stars change only when the caller recomposes with the
 * new rating.
 */
package com.draledex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
