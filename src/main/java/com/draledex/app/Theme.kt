/*
 * Assembles the app's Material 3 theme from the MFA palette and sizes. DraleDexTheme passes a
 * fixed typography, a light color scheme and rounded shapes together to MaterialTheme. It wraps
 * any composable content, so descendants read these values through MaterialTheme rather than from
 * MFA directly.
 */
package com.draledex.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * App material theme. The [MFA] palette is mapped onto Material 3 color roles
 * so standard components pick up the brand look; type roles get bespoke
 * size/weight.
 */
private val typography: Typography =
    Typography(
        headlineLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 30.sp),
        headlineMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 22.sp),
        headlineSmall = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 18.sp),
        titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp),
        bodyLarge = TextStyle(fontSize = 15.sp),
        bodyMedium = TextStyle(fontSize = 14.sp),
        bodySmall = TextStyle(fontSize = 12.sp),
    )

/**
 * Only the listed roles are set, and every other Material role keeps its lightColorScheme default;
 * only a light scheme is ever built.
 */
private fun scheme(): ColorScheme =
    lightColorScheme(
        primary = MFA.brand,
        onPrimary = Color.White,
        secondary = MFA.brandD,
        background = MFA.bg,
        onBackground = MFA.ink,
        surface = MFA.card,
        onSurface = MFA.ink,
        surfaceVariant = MFA.tint,
        onSurfaceVariant = MFA.ink2,
        outline = MFA.line,
        error = MFA.danger,
    )

@Composable
fun DraleDexTheme(content: @Composable () -> Unit) {
    // A new ColorScheme is built on every recomposition of this function. Small corners use
    // radiusSm, while medium and large share radius.
    MaterialTheme(
        colorScheme = scheme(),
        typography = typography,
        shapes = Shapes(
            small = RoundedCornerShape(MFA.radiusSm),
            medium = RoundedCornerShape(MFA.radius),
            large = RoundedCornerShape(MFA.radius),
        ),
        content = content,
    )
}
