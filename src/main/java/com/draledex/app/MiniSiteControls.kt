/*
 * Renders the mini-site settings pieces: pickers that edit a BusinessProfile, and photo rows for
 * the business avatar, the cover and each service. The pickers never save anything. Every tap
 * builds a new profile with copy and hands it to onChange, so the caller owns the profile state
 * and decides when to persist it. The photo rows call Api at once, from a coroutine scope tied to
 * the composable, and pass the server's returned payload or service list to onUpdated and any
 * exception message to onError. PhotoPickRow and PickChip are the shared building blocks behind
 * both halves.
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Mini-site controls: business type and trade pickers, and photo rows for
 * the avatar, the cover and each service.
 *
 * Profile fields change through onChange and are saved with the rest of the
 * profile; photos upload and save as soon as they are picked.
 */

@Composable
fun MiniSiteSettingsCard(
    p: BusinessProfile,
    canEdit: Boolean,
    onChange: (BusinessProfile) -> Unit
) {
    MfaCard {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Your mini-site",
                color = MFA.ink, fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold)
            // Business type
            SmallLabel("Business type")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ProfileTypeChips(p, canEdit, onChange)
            }
            // Trade categories — multi-select.
            if (p.categories.isNotEmpty()) {
                SmallLabel("What you do")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // ProfileCategoryChips keeps at least one trade on, and main among those on.
                    ProfileCategoryChips(p, canEdit, onChange)
                }
                // Main trade picker — shown once at least one trade is selected.
                val sel = p.categories.filter { it.on }
                if (sel.isNotEmpty()) {
                    SmallLabel("Main trade")
                    // This repeats the toggle handler's fallback, but only for display. If the
                    // stored main is not among the selected trades, the first selected one is
                    // highlighted, and nothing is written back until a chip is tapped.
                    val main = if (sel.any { it.slug == p.mainCategory })
                        p.mainCategory else sel[0].slug
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Only selected trades are offered, so the main trade can only be set to a
                        // trade that is on.
                        MainCategoryChips(sel, main, canEdit, onChange, p)
                    }
                    SmallHint("What the top of your page calls you.")
                }
            }
            // Location types
            if (p.locationTypes.isNotEmpty()) {
                SmallLabel("Where clients come to you")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    LocationTypeChips(p, canEdit, onChange)
                }
            }
            SmallHint("Saved with Save changes below.")
        }
    }
}

@Composable
fun BusinessPhotosCard(
    avatar: String?,
    cover: String?,
    canEdit: Boolean,
    onError: (String?) -> Unit,
    onUpdated: (ProfilePayload) -> Unit
) {
    // The upload needs the context to read the picked content, so it is captured here in
    // composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the kind ("avatar" or "cover") of the request in flight, or null. Each row compares it
    // to its own kind, so only that row shows Uploading… and disables its links.
    val busy = remember { mutableStateOf<String?>(null) }
    // The picker's result callback receives only a Uri, so the row that opens the picker records
    // its kind here first. It must be set before launcher.launch; otherwise the photo would upload
    // under whichever kind was picked last.
    val pendingKind = remember { mutableStateOf<String>("avatar") }
    // The pick goes to BusinessPhotoPickCallback, which uploads it under pendingKind through
    // uploadBusinessPhoto; onUpdated receives whatever payload the server returns after the upload,
    // onError the message (or null, to clear it), and the row leaves its busy state either way.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
        BusinessPhotoPickCallback(scope, pendingKind, onError, onUpdated, busy, context),
    )

    MfaCard {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Photos on your page",
                color = MFA.ink, fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold)

            // Avatar
            val avatarBusy = (busy.value == "avatar")
            PhotoPickRow(
                label = "Profile photo",
                photo = avatar,
                round = true,
                busy = avatarBusy,
                canEdit = canEdit,
                onPick = {
                    pendingKind.value = "avatar"
                    launcher.launch("image/*")
                },
                onRemove = {
                    removeBusinessPhoto(scope, onError, onUpdated, busy, "avatar")
                })
            HorizontalDivider(color = MFA.line)
            val coverBusy = (busy.value == "cover")
            PhotoPickRow(
                label = "Cover photo",
                photo = cover,
                round = false,
                busy = coverBusy,
                canEdit = canEdit,
                onPick = {
                    pendingKind.value = "cover"
                    launcher.launch("image/*")
                },
                onRemove = {
                    removeBusinessPhoto(scope, onError, onUpdated, busy, "cover")
                })

            SmallHint("Photos save straight away.")
        }
    }
}

/**
 * Shared by the avatar and cover rows. It marks the kind as busy and clears any earlier error
 * message before the request. It then hands the server's returned payload to onUpdated, or the
 * exception message to onError.
 */
private fun removeBusinessPhoto(
    scope: CoroutineScope,
    onError: (String?) -> Unit,
    onUpdated: (ProfilePayload) -> Unit,
    busy: MutableState<String?>,
    kind: String,
) {
    scope.launch {
        busy.value = kind
        onError(null)
        try {
            onUpdated(Api.removeBusinessPhoto(kind))
        } catch (e: Exception) {
            onError(e.message)
        }
        busy.value = null
    }
}
