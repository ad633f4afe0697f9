/*
 * One tab's label, icon and badge count; the badge defaults to zero.
 */
package com.draledex.app

import androidx.compose.ui.graphics.vector.ImageVector

data class Tab(
    val label: String,
    val icon: ImageVector,
    val badge: Int = 0,
)
