/*
 * Shows three palette choices as tappable tiles, each with a row of colour dots and a label. A tap
 * first saves the key through Api.setPalette and only then applies it with MFA.choosePalette, so
 * the app changes colour only after the save succeeds. Two pieces of state drive the card: busy
 * marks the save in flight and error holds the last failure message.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** "Your colours" — the palette picker. Picking a colour saves its key to
 *  your account and then applies it in the app. */
@Composable
fun YourColoursCard() {
    val scope = rememberCoroutineScope()
    // While this is non-null every tile is disabled, so only one save can run at a time; it also
    // picks which tile shows "Saving…".
    var busy by remember { mutableStateOf<String?>(null) }   // key being saved
    // Cleared at the start of each new attempt, so an old failure message disappears as soon as
    // the user tries again.
    var error by remember { mutableStateOf<String?>(null) }

    MfaCard {
        Text("Your colours", color = MFA.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text("The colour of the app and your account pages. Only you see it.", color = MFA.ink2, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("blue" to "Blue", "pink" to "Pink", "grey" to "Grey").forEach { (key, name) ->
                val active = MFA.palette == key
                // The first colour doubles as the border colour of the selected tile.
                val swatch = MFA.swatches.getValue(key)
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MFA.card)
                        .border(if (active) 2.dp else 1.dp, if (active) swatch[0] else MFA.line, RoundedCornerShape(12.dp))
                        .semantics { selected = active }
                        .clickable(enabled = busy == null && !active) {
                            // The scope comes from rememberCoroutineScope, so a save still running
                            // is cancelled if the card leaves the composition.
                            scope.launch {
                                busy = key; error = null
                                try {
                                    Api.setPalette(key)
                                    MFA.choosePalette(key)
                                } catch (e: Exception) { error = e.message ?: "Could not save that." }
                                // Runs after both success and failure, which enables the tiles
                                // again.
                                busy = null
                            }
                        }
                        .padding(vertical = 10.dp),
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                        // One 14dp circle is drawn for every colour in the swatch list.
                        swatch.forEach { c -> Box(Modifier.size(14.dp).clip(CircleShape).background(c)) }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(if (busy == key) "Saving…" else name, color = MFA.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // Appears only after a failure; if the exception has no message, a fixed fallback text is
        // shown instead.
        error?.let { Text(it, color = MFA.danger, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
    }
}
