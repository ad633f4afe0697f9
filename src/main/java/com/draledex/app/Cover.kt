/*
 * Holds the app's fixed colour palette as Compose colours for shared use.
 */
package com.draledex.app

import androidx.compose.ui.graphics.Color

internal object Cover {
    /**
     * Each value is ARGB hex, and the leading FF makes every colour fully opaque.
     */
    val ink = Color(0xFF171717)
    val inkSoft = Color(0xFF27313A)
    val muted = Color(0xFF65717B)
    /**
     * Pink and green each have a base tone plus lighter chip, line and card shades.
     */
    val pink = Color(0xFFC62E68)
    val pinkChip = Color(0xFFFBE8EF)
    val pinkLine = Color(0xFFF0B8C9)
    val pinkCard = Color(0xFFFFFDFB)
    val green = Color(0xFF147548)
    val greenChip = Color(0xFFE5F3EB)
    val greenLine = Color(0xFFBBDCCD)
    val greenCard = Color(0xFFFBFFFC)
    val gold = Color(0xFFB98524)
    val feature = Color(0xFF30363B)
}
