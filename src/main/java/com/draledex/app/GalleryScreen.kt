/*
 * Compose screen that loads the gallery from Api, shows a capacity meter and a three-column photo
 * grid, and lets the owner upload, caption and delete photos. The photo list and the cap, used and
 * left counters are remembered state that every network path rewrites. Uploads go from the system
 * picker through photoBytes to Api.uploadPhoto, then the gallery is fetched again. A delete
 * and a caption edit (deleteGalleryPhoto, captionGalleryPhoto) replace everything with the server's
 * returned payload. The two dialogs open whenever confirmDelete or captioning holds a photo and
 * close when it is set back to null.
 */
package com.draledex.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Photos management — list, add (multi-pick), caption, delete. The capacity is
 * read from the backend.
 */
@Composable
fun GalleryScreen(session: SessionViewModel, onBack: () -> Unit) {
    // The context is needed later to read picked image bytes from their content URIs.
    val context = LocalContext.current
    // Uploads, deletes and caption saves run in this scope, which is tied to the screen's
    // composition.
    val scope = rememberCoroutineScope()

    // The list, the counters, busy, error and the caption text are kept as state objects too, for
    // the pieces that delete a photo and save a caption (deleteGalleryPhoto, captionGalleryPhoto).
    val photosState = remember { mutableStateOf<List<GalleryPhoto>>(emptyList()) }
    var photos by photosState
    val capState = remember { mutableIntStateOf(0) }
    var cap by capState
    val usedState = remember { mutableIntStateOf(0) }
    var used by usedState
    // Remaining slots as reported by the server; it decides whether the Add button shows and how
    // many picked images are uploaded.
    val leftState = remember { mutableIntStateOf(0) }
    var left by leftState
    var loading by remember { mutableStateOf(true) }
    // Set for the length of each network action; it switches the Add button to its disabled
    // uploading state.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Non-null means the delete dialog is showing for that photo; captioning works the same way
    // for the caption dialog.
    var confirmDelete by remember { mutableStateOf<GalleryPhoto?>(null) }
    var captioning by remember { mutableStateOf<GalleryPhoto?>(null) }
    val captionTextState = remember { mutableStateOf("") }
    var captionText by captionTextState

    // Only the owner can manage the gallery; everyone else views it.
    val canEdit = session.me?.isOwner == true

    // Copies all four server values together so the list, meter and slot count always come from
    // the same payload.
    fun apply(r: GalleryPayload) {
        photos = r.photos; cap = r.cap; used = r.used; left = r.left
    }

    // Whether the fetch succeeds or fails, loading is cleared afterwards, so the spinner always
    // ends. A failure leaves the previous photos in place and shows the exception message.
    suspend fun reload() {
        try {
            apply(Api.gallery())
            error = null
        } catch (e: Exception) { error = e.message }
        loading = false
    }

    // Keyed on Unit, so the first fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // The picker allows up to 9 selections. An empty result means the user cancelled, and nothing
    // is sent.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(9),
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            scope.launch {
                busy = true; error = null
                try {
                    // Only as many images as there are free slots are uploaded; with left = 2 and
                    // five picked, the last three are dropped. Images that photoBytes cannot
                    // read (null) are skipped. An exception stops the rest of the loop and its
                    // message is shown; the photos already uploaded are still refetched.
                    for (u in uris.take(left)) {
                        val (bytes, mime) = photoBytes(context, u) ?: continue
                        // Any type other than PNG or WebP is named with a jpg extension; the real
                        // mime is still sent with the bytes.
                        val ext = when (mime) { "image/png" -> "png"; "image/webp" -> "webp"; else -> "jpg" }
                        Api.uploadPhoto("photo-${System.nanoTime()}.$ext", bytes, mime)
                    }
                    // The counters are refetched rather than counted locally, so skipped or
                    // rejected images never distort them.
                    val r = Api.gallery()
                    photos = r.photos; cap = r.cap; used = r.used; left = r.left
                } catch (e: Exception) { error = e.message; runCatching { apply(Api.gallery()) } }
                busy = false
            }
        }
    }

    ManageScaffold("Photos", onBack = onBack) {
        // Capacity meter + explainer.
        MfaCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$used of $cap photos", color = MFA.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                if (left <= 0) Text("Full", color = MFA.inkMuted, fontSize = 11.sp)
                else Text("$left slot${if (left == 1) "" else "s"} left", color = MFA.inkMuted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(6.dp))
            Box(Modifier.fillMaxWidth().height(6.dp).background(MFA.line, RoundedCornerShape(3.dp))) {
                // A cap of zero gives an empty bar instead of dividing by zero. With 2 used of 3,
                // the fill is about 0.67 of the width.
                val frac = if (cap == 0) 0f else used / cap.toFloat()
                Box(Modifier.fillMaxWidth(frac).fillMaxHeight().background(MFA.brand, RoundedCornerShape(3.dp)))
            }
            Spacer(Modifier.height(6.dp))
            Text(
                if (canEdit) "Your public page only shows photos that actually exist in this gallery. -- Free 3, Pro 15, Pro+ 30."
                else "The owner manages the gallery. Writers can view it. -- Free 3, Pro 15, Pro+ 30.",
                color = MFA.inkMuted, fontSize = 11.sp,
            )
            // Errors from any action appear inside the capacity card, beneath the explainer text.
            error?.let { Spacer(Modifier.height(6.dp)); Text(it, color = MFA.danger, fontSize = 12.sp) }
        }

        // Add Photos only for the owner, and only while there's room.
        if (canEdit && left > 0) {
            PrimaryButton(
                text = if (busy) "Uploading…" else "Add photos",
                busy = busy,
                enabled = !busy,
            ) {
                // The picker is limited to images; its result returns to the callback registered
                // above.
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        }

        // The spinner shows only on the first load, while no photos are known yet.
        if (loading && photos.isEmpty()) {
            CircularProgressIndicator(color = MFA.brand)
        } else if (photos.isEmpty()) {
            MfaCard {
                Text("No photos yet", color = MFA.ink, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(
                    if (canEdit) "Add a few -- they appear on your public page. If the gallery stays empty, the page shows no gallery at all (never a placeholder)."
                    else "The owner hasn't added any photos yet.",
                    color = MFA.inkMuted, fontSize = 12.sp,
                )
            }
        } else {
            // 3-column tiles in a fixed-height grid.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxWidth().height(gridHeight(photos.size)),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying tiles by photo id keeps each tile's remembered menu flag attached to the
                // same photo when one is deleted or the list is replaced.
                items(photos, key = { it.id }) { p ->
                    // Tile shows just the photo; caption and delete live in its menu.
                    Box(
                        Modifier.height(104.dp).fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(MFA.card)
                            .border(1.dp, MFA.line, RoundedCornerShape(8.dp)),
                    ) {
                        AsyncImage(
                            model = p.thumb, contentDescription = p.caption,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize(),
                        )
                        // Any viewer can open the photo full-screen.
                        Box(Modifier.matchParentSize().clickable { FullscreenImage.show(p.full, p.caption) })
                        // The manage menu is owner-only.
                        if (canEdit) {
                            // Each tile has its own open flag, because the remember call sits
                            // inside the item.
                            var menu by remember { mutableStateOf(false) }
                            Box(
                                Modifier.align(Alignment.TopEnd).padding(2.dp)
                                    .size(24.dp).clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.45f))
                                    .clickable { menu = true },
                                contentAlignment = Alignment.Center,
                            ) { Text("⋮", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                            // onSelect does nothing. The choice goes through onItemAction, which
                            // closes the menu and then opens one of the two dialogs by setting
                            // state.
                            FDropdown(
                                expanded = menu, onDismiss = { menu = false },
                                options = listOf("Edit caption", "Delete photo"),
                                selected = "—", onSelect = { },
                                onItemAction = { opt ->
                                    menu = false
                                    if (opt == "Edit caption") {
                                        // The text is seeded before the dialog opens so it starts
                                        // from the current caption, or from an empty string when
                                        // there is none.
                                        captionText = p.caption.orEmpty()
                                        captioning = p
                                    } else {
                                        confirmDelete = p
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // Confirming clears confirmDelete first, so the dialog closes before the request runs.
    confirmDelete?.let { p ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = null
                    scope.launch {
                        // The server's payload after the delete replaces the list and the counters.
                        error = null
                        deleteGalleryPhoto(p, busyState, photosState, capState, usedState, leftState, errorState)
                    }
                }) { Text("Delete", color = MFA.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
            title = { Text("Delete photo?") },
            containerColor = MFA.card,
        )
    }

    captioning?.let { p ->
        AlertDialog(
            onDismissRequest = { captioning = null },
            confirmButton = {
                TextButton(onClick = {
                    captioning = null
                    scope.launch {
                        // The caption is trimmed before sending. The server's full payload
                        // then replaces the list and all three counters.
                        error = null
                        captionGalleryPhoto(p, busyState, captionTextState, photosState, capState, usedState, leftState, errorState)
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { captioning = null }) { Text("Cancel") } },
            title = { Text("Edit caption") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Input is cut to 140 characters as it is typed, so longer pasted text is
                    // truncated.
                    Field("Caption", captionText, { captionText = it.take(140) })
                    Text("Shown under the photo on your page.", color = MFA.inkMuted, fontSize = 11.sp)
                }
            },
            containerColor = MFA.card,
        )
    }

    // The photo a tile opened, over the whole screen.
    FullscreenImage.Overlay()
}

// Rows of 104dp tiles separated by 8dp gaps.
private fun gridHeight(count: Int): Dp {
    // Dividing (count + 2) by 3 in integers gives the number of rows rounded up; 4 photos give 2
    // rows, so the height is 2 × 104 + 1 × 8 = 216dp.
    val rows = (count + 2) / 3
    // The gap count is floored at zero, so a count of 0 gives 0dp rather than a negative height.
    return (rows * 104 + (rows - 1).coerceAtLeast(0) * 8).dp
}
