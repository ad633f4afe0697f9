/*
 * Builds a full-screen welcome view whose only output is a call to onChoose with the audience side
 * the user taps. WelcomeScreen works out one scale factor s and hands it to SideCard and Feature,
 * which multiply every canvas coordinate, size and font by it, either through scaledDp/scaledSp or
 * inline as (x * s).dp. Each block is placed absolutely by start/top padding in canvas units, so
 * blocks never push each other around and only the chosen numbers keep them from overlapping. The
 * model image goes through fadeBottom, whose offscreen layer keeps its mask on that image alone.
 */
package com.draledex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Welcome screen, laid out on a fixed 853x1844 design canvas and scaled by one factor
 * (the smaller of width-fit / height-fit), so the layout is the same on every device and only
 * its size changes.
 */
@Composable
fun WelcomeScreen(onChoose: (AudienceSide) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxWidth and maxHeight are in dp, so s converts canvas units to dp. For a 426.5 x 1000
        // dp screen: 426.5/853 = 0.5 and 1000/1844 ≈ 0.542, so s = 0.5 and the canvas is 426.5 x
        // 922 dp, leaving about 39 dp above and below where only the cropped ground shows.
        val s = minOf(maxWidth.value / DW, maxHeight.value / DH)

        // Background ground: fills the whole screen and is cropped, never letterboxed.
        Image(
            painter = painterResource(R.drawable.welcome_ground),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // The scaled design canvas, centred on the screen.
        Box(Modifier.size((DW * s).dp, (DH * s).dp).align(Alignment.Center)) {
            // The model image, faded out at the bottom.
            Image(
                painter = painterResource(R.drawable.welcome_model),
                contentDescription = null,
                Modifier
                    .padding(start = (298f * s).dp, top = (113f * s).dp)
                    .size((555f * s).dp, (759f * s).dp)
                    .fadeBottom(),
                contentScale = ContentScale.Fit,
            )

            // ── "Made For Artist ♡" — Made For serif-bold, Artist script + a heart, a pink rule ─
            Column(Modifier.padding(start = (52f * s).dp, top = (140f * s).dp)) {
                // Bottom alignment puts the serif words, the larger script word and the small
                // heart on one bottom edge even though their font sizes differ.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("Made For", color = Cover.ink, fontSize = scaledSp(s, 56f),
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                    Spacer(Modifier.width(scaledDp(s, 18f)))
                    Text("Artist", color = Cover.pink, fontSize = scaledSp(s, 62f),
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Cursive)
                    Spacer(Modifier.width(scaledDp(s, 14f)))
                    Text("♡", color = Cover.pink, fontSize = scaledSp(s, 30f))
                }
                Spacer(Modifier.height(scaledDp(s, 6f)))
                // The pink rule is a plain filled Box of 250 x 3 canvas units, so at s = 0.5 it is
                // 125 x 1.5 dp.
                Box(Modifier.size(scaledDp(s, 250f), scaledDp(s, 3f)).background(Cover.pink))
                Spacer(Modifier.height(scaledDp(s, 14f)))
                // Letter spacing is scaled too, so the tracking stays in proportion to the font at
                // every size.
                Text("BEAUTY CONNECTS US", color = Cover.inkSoft,
                    fontSize = scaledSp(s, 20f), letterSpacing = scaledSp(s, 5f))
            }

            // ── "Book. Create. Grow." — stacked serif-bold ─
            Column(Modifier.padding(start = (52f * s).dp, top = (360f * s).dp)) {
                for (word in listOf("Book.", "Create.", "Grow.")) {
                    // Each word gets a fixed 88-unit slot, so the line pitch is set by this number
                    // rather than by the serif font's own line height.
                    Box(Modifier.height((88f * s).dp), contentAlignment = Alignment.CenterStart) {
                        Text(word, color = Cover.ink, fontSize = scaledSp(s, 82f),
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                    }
                }
                Spacer(Modifier.height(scaledDp(s, 22f)))
                // The newline gives two lines, and lineHeight sets their 31-unit pitch.
                Text("ALL THINGS BEAUTY\nIN ONE PLACE", color = Cover.inkSoft,
                    fontSize = scaledSp(s, 20f), letterSpacing = scaledSp(s, 4f),
                    lineHeight = scaledSp(s, 31f))
            }

            // ── the two welcome cards ───────────────────────────────────────────
            SideCard(AudienceSide.PRO, s, 855f, onChoose)
            // The cards sit at tops 855 and 1069 with a height of 194, which leaves a 20-unit gap
            // between them; the lower card ends at 1263, before the pillars at 1300.
            SideCard(AudienceSide.CLIENT, s, 1069f, onChoose)

            // ── the three feature pillars ───────────────────────────────────────
            Row(Modifier.padding(start = (76f * s).dp, top = (1300f * s).dp).width((700f * s).dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The three weighted pillars split the 700-unit row equally after the two dividers
                // take their width.
                Feature(Icons.Filled.Eco, "BEAUTY", s, Modifier.weight(1f))
                // Dividers are a fixed 1 dp wide, not scaled, so they stay a hairline on every
                // screen size.
                Box(Modifier.width(1.dp).height((78f * s).dp).background(Cover.feature.copy(alpha = 0.25f)))
                Feature(Icons.Filled.Groups, "COMMUNITY", s, Modifier.weight(1f))
                Box(Modifier.width(1.dp).height((78f * s).dp).background(Cover.feature.copy(alpha = 0.25f)))
                Feature(Icons.Filled.FavoriteBorder, "OPPORTUNITY", s, Modifier.weight(1f))
            }

            // ── "More Beautiful Together ♡" — script lines, then the staff note ───────
            Column(Modifier.padding(start = (76f * s).dp, top = (1500f * s).dp)) {
                // The script lines use 54-unit slots for 52 sp text, so they stack tightly, as in
                // the design.
                for (w in listOf("More", "Beautiful")) {
                    Box(Modifier.height((54f * s).dp), contentAlignment = Alignment.CenterStart) {
                        Text(w, color = Cover.ink, fontSize = scaledSp(s, 52f),
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Cursive)
                    }
                }
                // "Together" shares its slot with a heart, so it is built as a Row instead of in
                // the loop.
                Box(Modifier.height((54f * s).dp), contentAlignment = Alignment.CenterStart) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("Together", color = Cover.ink, fontSize = scaledSp(s, 52f),
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Cursive)
                        Spacer(Modifier.width(scaledDp(s, 12f)))
                        Text("♡", color = Cover.ink, fontSize = scaledSp(s, 30f))
                    }
                }
                Spacer(Modifier.height(scaledDp(s, 26f)))
                // The 640-unit width makes the note wrap inside the canvas, ending at 716 of 853
                // units.
                Text("Staff and reception: your manager creates your login — then it's the top card.",
                    Modifier.width((640f * s).dp), color = Cover.muted, fontSize = scaledSp(s, 17f))
            }
        }
    }
}

/** A welcome card for one audience side, placed at [top] on the design canvas; tapping it chooses that side. */
@Composable
private fun SideCard(side: AudienceSide, s: Float, top: Float, onChoose: (AudienceSide) -> Unit) {
    // Only PRO gets the pink set; every other side, not just CLIENT, falls through to green.
    val accent = if (side == AudienceSide.PRO) Cover.pink else Cover.green
    val wash = if (side == AudienceSide.PRO) Cover.pinkCard else Cover.greenCard
    val rim = if (side == AudienceSide.PRO) Cover.pinkLine else Cover.greenLine
    // Modifier order matters: padding comes before size, so it only offsets the card; clip comes
    // before background and clickable, so the wash and the press ripple follow the rounded
    // corners; and the tappable area is just the 761 x 194 card.
    Box(
        Modifier
            .padding(start = (36f * s).dp, top = (top * s).dp)
            .size((761f * s).dp, (194f * s).dp)
            .clip(RoundedCornerShape((28f * s).dp))
            .background(wash)
            .border((2f * s).dp, rim, RoundedCornerShape((28f * s).dp))
            .clickable { onChoose(side) },
    ) {
        // The 130-unit chip starts 32 units down and ends 32 units above the card's 194-unit
        // bottom, so it sits vertically centred.
        Box(
            Modifier.padding(start = (29f * s).dp, top = (32f * s).dp).size((130f * s).dp)
                .clip(CircleShape).background(if (side == AudienceSide.PRO) Cover.pinkChip else Cover.greenChip),
            contentAlignment = Alignment.Center,
        ) { Icon(side.icon, null, Modifier.size((60f * s).dp), tint = accent) }
        // The text column starts at 199, which is the chip's 29 + 130 plus a 40-unit gap, and its
        // 430 width ends at 629, clear of the arrow at 661.
        Column(
            Modifier.padding(start = (199f * s).dp, top = (44f * s).dp).width((430f * s).dp),
            verticalArrangement = Arrangement.spacedBy((8f * s).dp),
        ) {
            Text(side.cardTitle, color = Cover.ink, fontSize = scaledSp(s, 37f),
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            Text(side.blurb, color = Cover.muted, fontSize = scaledSp(s, 24f), lineHeight = scaledSp(s, 31f))
        }
        // The arrow spans 64 to 130 vertically, so it is centred in the 194-unit card, and its
        // right edge at 727 sits 34 units inside the card's 761 width.
        Box(
            Modifier.padding(start = (661f * s).dp, top = (64f * s).dp).size((66f * s).dp)
                .clip(CircleShape).background(accent),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size((40f * s).dp), tint = Color.White) }
    }
}

/** A feature pillar: a gold icon above a centred label. */
@Composable
private fun Feature(vector: ImageVector, label: String, s: Float, modifier: Modifier) {
    // The modifier comes from the caller, which is how the weight from the Row reaches this
    // column.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy((16f * s).dp)) {
        Icon(vector, null, Modifier.size((46f * s).dp), tint = Cover.gold)
        Text(label, color = Cover.feature, fontSize = scaledSp(s, 16f),
            letterSpacing = scaledSp(s, 4f), textAlign = TextAlign.Center)
    }
}

// Design canvas size.
private val DW = 853f
/**
 * Together with DW, this sets the canvas aspect ratio that decides whether width or height limits
 * s.
 */
private val DH = 1844f

/**
 * Fonts go through sp, so the user's font-scale setting multiplies on top of s, while the dp boxes
 * and slots around the text do not grow with it.
 */
private fun scaledSp(s: Float, v: Float) = (v * s).sp
private fun scaledDp(s: Float, v: Float) = (v * s).dp

/** Fades the bottom [fraction] of the content out to transparent. */
private fun Modifier.fadeBottom(fraction: Float = 0.06f): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        // The content is drawn first, so the DstIn rectangle drawn after it keeps the image only
        // where the gradient is opaque. The offscreen layer keeps that blend within the image, so
        // it does not erase the ground drawn beneath it.
        drawContent()
        // With the default fraction of 0.06, the image stays fully opaque down to 94% of its
        // height and then fades linearly. On the 759-unit image that is about the last 45.5 units.
        drawRect(
            Brush.verticalGradient(
                0f to Color.Black,
                (1f - fraction) to Color.Black,
                1f to Color.Transparent,
            ),
            blendMode = BlendMode.DstIn,
        )
    }
