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

@Composable fun DashboardScreen(session: SessionViewModel) = Placeholder("DashboardScreen", 10)
@Composable fun ClientsScreen(session: SessionViewModel) = Placeholder("ClientsScreen", 11)
@Composable fun MyBookingsScreen(session: SessionViewModel) = Placeholder("MyBookingsScreen", 9)
@Composable fun ClientHomeScreen(onOpen: (String, String) -> Unit) = Placeholder("ClientHomeScreen", 5)
@Composable fun DiscoverScreen(onOpen: (String, String) -> Unit) = Placeholder("DiscoverScreen", 5)
@Composable fun MessagesScreen(session: SessionViewModel, onBook: (String, String) -> Unit, isTab: Boolean, onBack: () -> Unit) =
    Placeholder("MessagesScreen", 12)
@Composable fun AccountScreen(session: SessionViewModel) = Placeholder("AccountScreen", 4)
@Composable fun CustomerAccountScreen(session: SessionViewModel) = Placeholder("CustomerAccountScreen", 4)
@Composable fun BookScreen(slug: String, name: String, onClose: () -> Unit) = Placeholder("BookScreen", 6, onClose)
@Composable fun AppointmentDetailScreen(booking: Booking, forShop: Boolean = false, onBack: () -> Unit) = Placeholder("AppointmentDetailScreen", 9, onBack)
@Composable fun NewBookingScreen(date: String, onBack: () -> Unit, onCreated: () -> Unit) = Placeholder("NewBookingScreen", 8, onBack)
