/*
 * Renders one lazy-grid cell for the photo at the given index, serving as the grid's item lambda.
 * The caller owns the shared MutableState objects. Busy blocks both taps while an operation runs.
 * The caption and delete-confirmation states are handed to click handlers built for each photo, so
 * the screen reacts to whatever those handlers set.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Grid cell showing one photo with its caption and, when editable, a delete button.
class GalleryPhotoItem(
    private val items: List<GalleryPhoto>,
    private val canEdit: Boolean,
    private val busy: MutableState<Boolean>,
    private val captionText: MutableState<String>,
    private val captioning: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>
) {
    // A plain class with a composable invoke: a class can't implement a composable function type,
    // so the grid's item lambda calls it.
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items. An out-of-range index throws instead of drawing an
        // empty cell.
        val photo = items[index]
        // The whole tile is tappable only when editing is allowed and nothing is busy. Clip comes
        // before background so the tint follows the rounded corners.
        Box(
            modifier = Modifier.height(112.dp).fillMaxWidth()
                .clip(RoundedCornerShape(MFA.radiusSm)).background(MFA.tint)
                .clickable(enabled = canEdit && !busy.value, onClick = GalleryPhotoCaption(photo, captionText, captioning)),
            contentAlignment = Alignment.TopStart
        ) {
            RemoteImage(photo.thumb, modifier = Modifier.fillMaxSize())
            // An empty caption draws no strip. A longer caption is cut to one line over a
            // translucent band along the bottom.
            if (photo.caption.isNotEmpty()) {
                Text(photo.caption,
                    modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.45f)).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White, fontSize = 10.sp, maxLines = 1)
            }
            if (canEdit) {
                // The first padding sits outside the clip, so the circle is inset from the corner.
                // The padding after clickable widens both the dark circle and its tap area around
                // the glyph.
                Text("✕",
                    modifier = Modifier.align(Alignment.TopEnd).padding(5.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.55f))
                        .clickable(enabled = !busy.value, onClick = ConfirmDeletePhoto(photo, confirmDelete))
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                    color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
