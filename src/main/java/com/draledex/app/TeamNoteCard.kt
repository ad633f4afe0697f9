/*
 * Renders one team note as a Compose card: a pinned badge when the note is pinned, the body, an
 * author and time line, and a Remove action. The class only holds the note, the current user, a
 * coroutine scope and three shared mutable states. Remove is shown only to the team owner or to
 * the note's author. Clicking it hands the scope and states to act with a block that calls
 * deleteTeamNote(note).
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

class TeamNoteCard(
    private val note: TeamNote,
    private val me: Me?,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val dayState: MutableState<TeamDay?>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The badge is drawn only for pinned notes, so unpinned notes start directly with the
            // body.
            if (note.pinned) {
                Text("Pinned", fontSize = 10.sp, color = MFA.brandD, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(CircleShape).background(MFA.champagne).padding(horizontal=7.dp, vertical=2.dp))
            }
            Text(note.body, fontSize = 14.sp, color = MFA.ink)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the author line fill the spare width, which pushes Remove to the
                // row's right edge.
                Text("${note.author} · ${note.whenText}", fontSize = 11.sp, color = MFA.inkMuted, modifier = Modifier.weight(1f))
                // Only the team owner or the note's author may remove it
                if (me?.isOwner == true || me?.id == note.authorId)
                    Text("Remove", fontSize = 12.sp, color = MFA.danger,
                        modifier = Modifier.clip(CircleShape).clickable(!busyState.value) {
                            act(scope, busyState, errorState, dayState, { deleteTeamNote(note) })
                        }.padding(horizontal = 6.dp, vertical = 3.dp))
            }
        }
    }
}
