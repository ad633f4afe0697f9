/*
 * Supplies the app's shared colours, sizes, font and gradients. One palette id in Compose snapshot
 * state drives every palette-following colour: each getter goes through pick, which reads the id
 * on every access, so composables that read such colours recompose after choosePalette changes it.
 * choosePalette is the only writer of the id, and it reports real changes through onPaletteChange.
 */
package com.draledex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp

/**
 * Brand design tokens. Three palettes (blue default / pink / grey) can be chosen;
 * the pick is held in Compose state, so every surface that reads a palette-following
 * value recomposes when it changes. The gradients are @Composable getters so they
 * follow the selected palette too.
 */
object MFA {
    // ── Palette-independent pastels ──────────────────────────────────────────
    val blush = Color(0xFFFCECEF)
    val mint = Color(0xFFEAF7F0)
    val lavender = Color(0xFFF1EEFF)

    // The live palette id ("blue" / "pink" / "grey") — reassign via choosePalette(); Compose recomposes
    // every surface that read a palette value.
    var palette: String by mutableStateOf("blue"); private set

    // Called with the new palette id whenever the pick changes.
    var onPaletteChange: ((String) -> Unit)? = null

    fun choosePalette(p: String?) {
        // Null, unknown ids and the current id are all ignored, so onPaletteChange never fires for
        // a no-op; for example, choosePalette("pink") while already pink changes and persists
        // nothing.
        if (p != null && p in listOf("blue", "pink", "grey") && p != palette) { palette = p; onPaletteChange?.invoke(p) }
    }

    // Preview swatches for each palette.
    val swatches: Map<String, List<Color>> = mapOf(
        "blue" to listOf(Color(0xFF0051A2), Color(0xFF89BFF8), Color(0xFFE3F1FF)),
        "pink" to listOf(Color(0xFFC95C6E), Color(0xFFF3D8DD), Color(0xFFFCEFF1)),
        "grey" to listOf(Color(0xFF3F464E), Color(0xFFB7C0C8), Color(0xFFEEF1F4)),
    )

    private fun pick(blue: Long, pink: Long, grey: Long): Color {
        // Any id other than pink or grey falls back to the blue value, and this read of the state
        // subscribes the calling composition to palette changes.
        val v = when (palette) { "pink" -> pink; "grey" -> grey; else -> blue }
        return Color(v)
    }
    /**
     * Each getter builds a fresh Color on every read from its blue/pink/grey triple, so no value
     * is cached and none goes stale after a switch.
     */
    val bg: Color get() = pick(0xFFF6F9FD, 0xFFFBF7F8, 0xFFF6F7F9)
    val brand: Color get() = pick(0xFF1683E8, 0xFFB04A5D, 0xFF58626C)
    val brandD: Color get() = pick(0xFF0F63B4, 0xFF8E3A4B, 0xFF3F464E)
    val accent: Color get() = pick(0xFFBFDCFB, 0xFFF3D8DD, 0xFFD5DBE1)
    val skyCard: Color get() = pick(0xFFEAF3FE, 0xFFFDF3F5, 0xFFF1F3F5)
    val goldFill: Color get() = pick(0xFF89BFF8, 0xFFE7A9B4, 0xFFB7C0C8)
    val goldLine: Color get() = pick(0xFF408EE0, 0xFFC95C6E, 0xFF8A949E)

    val champagne: Color get() = pick(0xFFE3F1FF, 0xFFFCEFF1, 0xFFEEF1F4)

    /**
     * This follows the palette, and its three values equal each palette's first swatch colour.
     */
    val black: Color get() = pick(0xFF0051A2, 0xFFC95C6E, 0xFF3F464E)
    val line: Color get() = pick(0xFFE1ECF8, 0xFFEFE4E6, 0xFFE4E7EB)
    /**
     * tint and warnBg repeat champagne's triple, which is also each palette's third swatch.
     */
    val tint: Color get() = pick(0xFFE3F1FF, 0xFFFCEFF1, 0xFFEEF1F4)
    val warnBg: Color get() = pick(0xFFE3F1FF, 0xFFFCEFF1, 0xFFEEF1F4)

    // ── Palette-independent ──────────────────────────────────────────────────
    val card = Color(0xFFFFFFFF)
    val ink = Color(0xFF242424)     // neutral, palette-independent
    val ink2 = Color(0xFF687078)
    val inkMuted = Color(0xFF8595A2)
    val ok = Color(0xFF4CAF72)     // green
    val okBg = Color(0xFFE9F6EE)
    val warn = Color(0xFFD9A14A)     // amber
    val danger = Color(0xFFDC2626)     // red
    val dangerBg = Color(0xFFFBE7E7)

    // Shape radii.
    val radius = 16.dp
    val radiusSm = 10.dp

    // The standard content gutter.
    val pad = 16.dp

    // Display type: the platform serif.
    val display: GenericFontFamily = FontFamily.Serif

    // ── Gradients — follow the selected palette ──
    // Brand fill: brand (slightly translucent) down to brandD.
    val brandGradient: Brush
        /**
         * brand and brandD are read inside the getter, so the brush is rebuilt from the current
         * palette whenever it is read; only the top stop is slightly translucent.
         */
        @Composable get() = Brush.verticalGradient(listOf(brand.copy(alpha = 0.97f), brandD))
    // Soft white glints fading out by 62% of the height.
    val glossOverlay: Brush
        /**
         * The stops are fixed and ignore the palette; past 0.62 the overlay is fully transparent,
         * so only the upper part of a surface is lightened.
         */
        @Composable get() = Brush.verticalGradient(
            0.0f to Color.White.copy(alpha = 0.26f),
            0.42f to Color.White.copy(alpha = 0.08f),
            0.62f to Color.White.copy(alpha = 0f),
        )
}
