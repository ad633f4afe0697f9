/*
 * Placeholders for the screens that built code calls but whose files still wait in src/pending/
 * or are still missing. Each shows its name and the issue that brings it; the issue deletes its
 * placeholder when the real screen joins the build.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A screen that is not in the build yet. */
@Composable
private fun Placeholder(name: String, issue: Int, onBack: (() -> Unit)? = null) {
    if (onBack != null) androidx.activity.compose.BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text("$name comes with issue $issue", color = MFA.ink2)
    }
}


// The sections of the Account tab (AccountScreen, CustomerAccountScreen).
@Composable fun TeamScreen(session: SessionViewModel, onBack: () -> Unit) = Placeholder("TeamScreen", 15, onBack)
@Composable fun TeamDayScreen(session: SessionViewModel, onBack: () -> Unit) = Placeholder("TeamDayScreen", 15, onBack)
@Composable fun MoneyScreen(session: SessionViewModel, onBack: () -> Unit) = Placeholder("MoneyScreen", 16, onBack)
@Composable fun RatingsScreen(session: SessionViewModel, onOpenReviews: (() -> Unit)? = null, onBack: () -> Unit) = Placeholder("RatingsScreen", 18, onBack)
@Composable fun ReviewsScreen(session: SessionViewModel, onBack: () -> Unit) = Placeholder("ReviewsScreen", 18, onBack)
@Composable fun GalleryScreen(session: SessionViewModel, onBack: () -> Unit) = Placeholder("GalleryScreen", 20, onBack)
@Composable fun PackagesScreen(session: SessionViewModel, onBack: () -> Unit) = Placeholder("PackagesScreen", 20, onBack)
