/*
 * The gallery's small parts that its screen and pieces call: the per-photo menu (FDropdown), the
 * full-screen view of one photo (FullscreenImage), the tile's caption and delete handlers
 * (GalleryPhotoCaption, ConfirmDeletePhoto) and applyPayload, which copies a gallery payload into
 * the screen's list and counters.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

/**
 * A drop-down menu of [options]; [selected] shows in bold. A choice goes to [onSelect] and then to
 * [onItemAction].
 */
@Composable
fun FDropdown(
    expanded: Boolean,
    onDismiss: () -> Unit,
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    onItemAction: (String) -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        options.forEach { opt ->
            DropdownMenuItem(
                text = { Text(opt, fontWeight = if (opt == selected) FontWeight.SemiBold else FontWeight.Normal) },
                onClick = { onSelect(opt); onItemAction(opt) },
            )
        }
    }
}

/** One photo over the whole screen, opened by [show] and drawn by [Overlay] on the screen that shows it. */
object FullscreenImage {
    private var shown by mutableStateOf<Pair<String?, String>?>(null)

    /** Opens the photo at [url] with its [caption]. */
    fun show(url: String?, caption: String) { shown = url to caption }

    /** The open photo, if any; a tap or Back closes it. */
    @Composable
    fun Overlay() {
        val (url, caption) = shown ?: return
        Dialog(onDismissRequest = { shown = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black).clickable { shown = null }) {
                AsyncImage(model = url, contentDescription = caption, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    if (caption.isNotEmpty()) Text(caption, color = Color.White)
                    TextButton(onClick = { shown = null }) { Text("Close", color = Color.White) }
                }
            }
        }
    }
}

/** A tile's tap: opens the caption dialog for [photo], starting from its caption. */
class GalleryPhotoCaption(
    private val photo: GalleryPhoto,
    private val captionText: MutableState<String>,
    private val captioning: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { captionText.value = photo.caption; captioning.value = true }
}

/** A tile's ✕: asks to confirm the delete of [photo]. */
class ConfirmDeletePhoto(
    private val photo: GalleryPhoto,
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { confirmDelete.value = true }
}

/** Copies all four server values together, so the list, meter and slot count come from one payload. */
fun applyPayload(
    photos: MutableState<List<GalleryPhoto>>,
    cap: MutableIntState,
    used: MutableIntState,
    left: MutableIntState,
    payload: GalleryPayload,
) {
    photos.value = payload.photos; cap.intValue = payload.cap; used.intValue = payload.used; left.intValue = payload.left
}
