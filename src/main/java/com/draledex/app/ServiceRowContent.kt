/*
 * Renders one service as a row inside a Compose column: the name with Archived and Extra badges,
 * an optional description, the price and duration, a line of booking notes and, when editing is
 * allowed, Edit and Archive/Restore actions. The row keeps no state of its own and only writes
 * into MutableState holders the caller passes in. Edit sets the service being edited directly,
 * while Archive/Restore launches archiveService on the given scope with the services list and error
 * holders.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import kotlinx.coroutines.launch

/**
 * canEdit alone decides whether the action column is drawn; editing, services and error belong to
 * the caller and are shared with whatever else reads them.
 */
class ServiceRowContent(
    private val canEdit: Boolean,
    private val service: Service,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val editing: MutableState<Service?>,
    private val services: MutableState<List<Service>>,
    private val error: MutableState<String?>,
) {

    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) makes this text column take all width the action column leaves, pinning
            // the actions to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An archived service keeps its name but shows it in the dimmer ink2 colour.
                    Text(
                        service.name,
                        color = if (service.active) MFA.ink else MFA.ink2,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (!service.active) {
                        Spacer(Modifier.width(7.dp))
                        Text(
                            "Archived",
                            modifier = Modifier.clip(CircleShape).background(MFA.line)
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                            color = MFA.ink2,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    if (service.isAddOn) {
                        Spacer(Modifier.width(7.dp))
                        Text(
                            "Extra",
                            modifier = Modifier.clip(CircleShape).background(MFA.champagne)
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                            color = MFA.brandD,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // isNullOrEmpty skips both a null and an empty description, so no blank line is
                // left in the row.
                if (!service.description.isNullOrEmpty()) {
                    Text(
                        service.description,
                        color = MFA.ink2,
                        fontSize = 13.sp,
                    )
                }
                Text(
                    "${service.price} · ${service.minutes} min",
                    color = MFA.brand,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // For example, 3 options, 20 hands-free minutes and a 10-minute buffer give "3
                // options · 20 min hands-free · 10 min clean-up after"; one option reads "1
                // option".
                val notes = mutableListOf<String>()
                if (service.options.isNotEmpty()) {
                    notes.add(if (service.options.size == 1) "1 option" else "${service.options.size} options")
                }
                // Hands-free time shows only when above zero.
                if (service.handsFreeMinutes > 0) {
                    notes.add("${service.handsFreeMinutes} min hands-free")
                }
                // The buffer note shows whenever bufferMinutes is non-null, even when it is 0.
                service.bufferMinutes?.let { notes.add("$it min clean-up after") }
                // With no notes at all, the whole line is left out.
                if (notes.isNotEmpty()) {
                    Text(notes.joinToString(" · "), color = MFA.ink2, fontSize = 12.sp)
                }
            }

            if (canEdit) {
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        "Edit",
                        modifier = Modifier.clickable {
                            // Setting this state hands the service to whoever observes editing;
                            // nothing is launched here.
                            editing.value = service
                        }.padding(6.dp),
                        color = MFA.brand,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The label and colour follow active: a live service offers Archive in the
                    // danger colour, an archived one offers Restore in ink2.
                    Text(
                        if (service.active) "Archive" else "Restore",
                        modifier = Modifier.clickable {
                            // The click returns at once; archiveService runs in a coroutine on the
                            // caller's scope with the shared services and error holders.
                            scope.launch { archiveService(service, services, error) }
                        }.padding(6.dp),
                        color = if (service.active) MFA.danger else MFA.ink2,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}
