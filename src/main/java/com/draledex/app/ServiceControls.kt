/*
 * The service editor's two mini-site controls, moved here from MiniSiteControls.kt (which another
 * issue brings): the category picker and the photo row of one service, with the shared building
 * blocks they draw with (PhotoPickRow, PickChip and the small label and hint texts).
 */
package com.draledex.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun ServiceCategoryPicker(
    selected: String,
    onPick: (String) -> Unit,
) {
    // Fetched once; while loading or after a failure only the None chip shows.
    val cats = remember { mutableStateOf<List<TradeCategory>>(emptyList()) }
    // Keyed on Unit, so the fetch runs once when the picker enters composition and not on each
    // recomposition. runCatching turns any failure into an empty list.
    LaunchedEffect(Unit) {
        cats.value = runCatching { Api.tradeCategories() }.getOrDefault(emptyList())
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SmallLabel("Category")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The empty string means no category: an empty selected highlights None, and tapping
            // None reports the empty string to onPick.
            PickChip(label = "None", selected = selected.isEmpty(),
                enabled = true, onClick = { onPick("") })
            cats.value.forEach { c ->
                PickChip(
                    label = c.name,
                    selected = selected == c.slug,
                    enabled = true,
                    onClick = { onPick(c.slug) })
            }
        }
        SmallHint("Groups it on your page, and lists you under that trade on Discover.")
    }
}

@Composable
fun ServicePhotoRow(
    serviceId: Int,
    photo: String?,
    onError: (String?) -> Unit,
    onUpdated: (List<Service>) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One flag covers both uploading and removing this service's photo, because PhotoPickRow takes
    // a single busy value.
    val uploading = remember { mutableStateOf(false) }
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri == null) return@rememberLauncherForActivityResult
            // The API returns the full list of services, which goes to onUpdated rather than a
            // single service.
            scope.launch { pickAndSetServicePhoto(serviceId, uploading, context, uri, onError, onUpdated) }
        }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // canEdit is fixed to true here, so the Add/Change and Remove links always appear for a
        // service.
        PhotoPickRow(
            label = "Photo",
            photo = photo,
            round = false,
            busy = uploading.value,
            canEdit = true,
            onPick = { launcher.launch("image/*") },
            onRemove = {
                // The row also reads Uploading… during a removal, since PhotoPickRow has only
                // one busy label.
                scope.launch { removeServicePhotoAndNotify(serviceId, uploading, onError, onUpdated) }
            })
        SmallHint("Shown beside this service on your page. Saves straight away.")
    }
}

@Composable
internal fun PhotoPickRow(
    label: String,
    photo: String?,
    round: Boolean,
    busy: Boolean,
    canEdit: Boolean,
    onPick: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Round rows get a 56 by 56 circle; the others get a 92 by 56 rounded rectangle, wider for
        // cover and service photos. Clipping before background keeps the tint inside the shape.
        Box(
            modifier = Modifier
                .width(if (round) 56.dp else 92.dp)
                .height(56.dp)
                .clip(if (round) CircleShape else RoundedCornerShape(10.dp))
                .background(MFA.tint),
        ) {
            // With no photo, the box shows only the tint.
            if (photo != null) {
                RemoteImage(photo, Modifier.fillMaxSize())
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight gives the text column the rest of the row's width after the thumbnail and the
        // spacer.
        Column(Modifier.weight(1f)) {
            Text(label, color = MFA.ink, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold)
            if (canEdit) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // While busy, the link is disabled and reads Uploading…. Otherwise it reads
                    // Add or Change, depending on whether a photo exists.
                    Text(
                        text = if (busy) "Uploading…"
                               else if (photo == null) "Add" else "Change",
                        modifier = Modifier.clickable(enabled = !busy, onClick = onPick),
                        color = MFA.brand, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold)
                    // Remove is offered only when there is a photo to remove.
                    if (photo != null) {
                        Text("Remove",
                            modifier = Modifier.clickable(enabled = !busy, onClick = onRemove),
                            color = MFA.danger, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

@Composable
internal fun PickChip(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Modifier order matters here. clip before background rounds the fill, and clickable before
    // padding makes the padded area tappable, not just the text. Selected chips swap to an ink
    // fill with card-coloured text.
    Text(
        text = label,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) MFA.ink else MFA.tint)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) MFA.card else MFA.ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold)
}

@Composable internal fun SmallLabel(text: String) {
    Text(text, color = MFA.ink2, fontSize = 13.sp)
}
@Composable internal fun SmallHint(text: String) {
    Text(text, color = MFA.inkMuted, fontSize = 11.sp)
}
