/*
 * Renders the account tab as a home list of account actions, plus one saveable route that swaps
 * the whole tab for a single pushed section at a time. AccountScreen owns the route. AccountHome
 * only reports the user's choice through its go callback, and each section gets a back callback
 * that resets the route. Every section therefore returns to the home list, except reviews, which
 * returns to ratings. The home list reads the session's current user to decide which cards and
 * rows appear, and for some owners it calls the team API once per user before showing the clock
 * row.
 */
package com.draledex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Account tab — pushed sections run inside this tab (BackHandler returns here). */
@Composable
fun AccountScreen(session: SessionViewModel) {
    // rememberSaveable keeps the open section when the activity is recreated, so the user stays
    // inside the same section instead of dropping back to the home list.
    var route by rememberSaveable { mutableStateOf(AccountRoute.Home) }
    // Back is intercepted only away from the home list; on the home list the press falls through
    // to handlers outside this tab. System back always lands on the home list, even from reviews,
    // whose own back callback goes to ratings instead.
    BackHandler(enabled = route != AccountRoute.Home) { route = AccountRoute.Home }

    // Only one branch composes at a time, so a chosen section replaces the home list entirely
    // rather than stacking over it, and leaving a section drops that section's remembered state.
    when (route) {
        AccountRoute.Me -> EditProfileScreen { route = AccountRoute.Home; session.refresh() }
        AccountRoute.Profile -> ProfileScreen(session) { route = AccountRoute.Home }
        AccountRoute.Photos -> GalleryScreen(session) { route = AccountRoute.Home }
        AccountRoute.Services -> ServicesScreen(session) { route = AccountRoute.Home }
        AccountRoute.Packages -> PackagesScreen(session) { route = AccountRoute.Home }
        AccountRoute.Qr -> MyQrScreen { route = AccountRoute.Home }
        AccountRoute.Team -> TeamScreen(session) { route = AccountRoute.Home }
        AccountRoute.Money -> MoneyScreen(session) { route = AccountRoute.Home }
        AccountRoute.Clock -> TeamDayScreen(session) { route = AccountRoute.Home }
        // Reviews is opened from ratings, so its back callback returns there rather than to the
        // home list.
        AccountRoute.Reviews -> ReviewsScreen(session) { route = AccountRoute.Ratings }
        AccountRoute.Ratings -> RatingsScreen(
            session,
            onOpenReviews = { route = AccountRoute.Reviews },
            onBack = { route = AccountRoute.Home },
        )
        AccountRoute.Deposits -> DepositsScreen(session) { route = AccountRoute.Home }
        AccountRoute.Messages -> MessagesScreen(session) {
            route = AccountRoute.Home
        }
        AccountRoute.Assistant -> AISettingsScreen { route = AccountRoute.Home }
        AccountRoute.Delete -> DeleteAccountScreen(session) { route = AccountRoute.Home }
        // The home list hands the tapped route straight back, and the route change recomposes this
        // when into the new section.
        AccountRoute.Home -> AccountHome(session) { route = it }
    }
}

/**
 * Builds the scrollable home list from the session's current user. With no user, the user and
 * business cards are skipped and only the rows open to everyone remain.
 */
@Composable
private fun AccountHome(session: SessionViewModel, go: (AccountRoute) -> Unit) {
    val context = LocalContext.current
    val me = session.me
    // Team members get the clock-in; an owner only for a salon, or (checked below)
    // when the team has more than one active member.
    var hasTeam by remember(me?.id) {
        // Keyed on the user id so a different account recomputes the starting value. A non-owner
        // team member starts true, and so does a team owner whose tenant type is "salon". Any
        // other owner starts false and waits for the check below.
        mutableStateOf(
            me != null && me.isTeam && (!me.isOwner || me.tenant?.type == "salon"),
        )
    }
    // Runs once per user id. For example, an owner of a non-salon tenant with two active members
    // gets a count of 2, which is more than 1, so the clock row appears after the call returns.
    // With one active member, or if the call throws, the value stays false.
    LaunchedEffect(me?.id) {
        // Skips the network call when the starting rule already grants the row.
        if (hasTeam) return@LaunchedEffect
        // Non-owners never gain the row here; their value is settled by the starting rule alone.
        if (me == null || !me.isOwner) return@LaunchedEffect
        // runCatching turns any failure of the team call into false, so a failed load hides the
        // clock row instead of ending the effect with an error.
        hasTeam = runCatching {
            Api.team().team.count { it.active } > 1
        }.getOrDefault(false)
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(MFA.pad),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Account", color = MFA.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)

        // User card
        if (me != null) {
            MfaCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The avatar falls back to "?" when the name is missing, while the name text
                    // below shows an empty string.
                    Avatar(url = me.avatar, name = me.name ?: "?", size = 52.dp)
                    Spacer(Modifier.width(13.dp))
                    Column {
                        Text(
                            me.name ?: "",
                            color = MFA.ink,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(me.email ?: "", color = MFA.ink2, fontSize = 13.sp)
                        Spacer(Modifier.height(4.dp))
                        // The modifier order matters: clip comes before background so the tint
                        // fills a pill shape, and the padding after background sits inside the
                        // tint.
                        Text(
                            me.roleLabel,
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(MFA.tint)
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            color = MFA.brand,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }

        // Your Colours
        YourColoursCard()

        // App icon
        AppIconCard()

        // Business card
        val tenant = me?.tenant
        // Shown only when the user has a tenant. The plan value shows a dash when planName is
        // null.
        if (tenant != null) {
            MfaCard {
                Text(
                    tenant.name,
                    color = MFA.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text("Plan", Modifier.weight(1f), color = MFA.ink2, fontSize = 13.sp)
                    Text(
                        tenant.planName ?: "—",
                        color = MFA.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                    Text("Page", Modifier.weight(1f), color = MFA.ink2, fontSize = 13.sp)
                    // The slug is displayed with a leading slash. The link below opens
                    // tenant.pageUrl, not a URL built from the slug.
                    Text("/${tenant.slug}", color = MFA.ink2, fontSize = 13.sp)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "View my public page",
                    modifier = Modifier.clickable { openUrl(context, tenant.pageUrl) },
                    color = MFA.brand,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // Sections list
        MfaCard(padding = 0.dp) {
            // Messages shows for owners and for reception.
            val items = buildList {
                // The comparison with == true keeps a null user out of the owner branch, and a
                // null user's role never equals "reception".
                if ((me?.isOwner == true) || me?.role == "reception") {
                    add("Messages" to AccountRoute.Messages)
                }
                // A team member's own clock & notes — only when they actually work on a team.
                if (hasTeam) add("Clock in & notes" to AccountRoute.Clock)
                // Rows from here through the QR code show for every user, including when me is
                // null.
                add("Your details" to AccountRoute.Me)
                add("Business profile" to AccountRoute.Profile)
                add("Photos" to AccountRoute.Photos)
                add("Services & prices" to AccountRoute.Services)
                add("Packages" to AccountRoute.Packages)
                add("QR code & link" to AccountRoute.Qr)
                // Owner-only rows are appended last, in this order, after the shared rows.
                if (me?.isOwner == true) {
                    add("Money" to AccountRoute.Money)
                    add("Team" to AccountRoute.Team)
                    add("Ratings & reviews" to AccountRoute.Ratings)
                    add("No-show protection" to AccountRoute.Deposits)
                    // The assistant answers the shop's messages, so its settings are the owner's.
                    add("Assistant" to AccountRoute.Assistant)
                }
            }
            // A divider is drawn only before rows after the first, so n rows get n-1 lines and
            // none at the card edges. Each label must match the text in accountRowIcon exactly, or
            // the row gets the fallback circle icon.
            items.forEachIndexed { i, (label, route) ->
                if (i > 0) HorizontalDivider(color = MFA.line)
                // clickable comes before padding so the whole padded row is the touch target, and
                // heightIn keeps each row at least 52dp tall even with short text.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { go(route) }
                        .padding(horizontal = 14.dp)
                        .heightIn(min = 52.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(30.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(MFA.tint),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The content description is null because the label text beside the icon
                        // already names the row.
                        Icon(
                            accountRowIcon(label),
                            null,
                            Modifier.size(16.dp),
                            tint = MFA.brand,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(label, Modifier.weight(1f), color = MFA.ink, fontSize = 15.sp)
                    Text("›", color = MFA.inkMuted, fontSize = 18.sp)
                }
            }
        }

        SignInMethodsCard(session)

        AccountFooter(session, go)
    }
}

/** The foot of both Account tabs: the help and legal links, sign out (after its confirm) and delete account. */
@Composable
internal fun AccountFooter(session: SessionViewModel, go: (AccountRoute) -> Unit) {
    val context = LocalContext.current
    var showSignOut by remember { mutableStateOf(false) }
    // Spaced as the home list it ends.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // These rows leave the app through openUrl instead of pushing a route, so the BackHandler
        // above plays no part in them.
        MfaCard(padding = 0.dp) {
            val items = listOf(
                "Help & support" to "https://studio.example/support",
                "Privacy policy" to "https://studio.example/privacy",
                "Terms" to "https://studio.example/terms",
            )
            // The same divider rule applies here: with three links, two dividers are drawn.
            items.forEachIndexed { i, (label, url) ->
                if (i > 0) HorizontalDivider(color = MFA.line)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { openUrl(context, url) }
                        .padding(horizontal = 15.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, Modifier.weight(1f), color = MFA.ink, fontSize = 15.sp)
                    Text("↗", color = MFA.inkMuted, fontSize = 13.sp)
                }
            }
        }

        // Tapping only raises the confirmation dialog. The session is signed out solely from that
        // dialog's confirm button.
        Text(
            "Sign out",
            modifier = Modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(MFA.card)
                .border(1.dp, MFA.line, CircleShape)
                .clickable { showSignOut = true }
                .padding(vertical = 14.dp),
            color = MFA.danger,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // Delete account pushes its section like any other route, so system back from it returns
        // to the home list.
        Text(
            "Delete account",
            modifier = Modifier
                .fillMaxWidth()
                .clickable { go(AccountRoute.Delete) }
                .padding(vertical = 6.dp),
            color = MFA.inkMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }

    // The dialog is shown while showSignOut is true. Dismissing it or pressing cancel only clears
    // the flag and leaves the session untouched.
    if (showSignOut) {
        // Confirm clears the flag before calling signOut, so the dialog closes no matter what the
        // sign-out then does to the session.
        AlertDialog(
            onDismissRequest = { showSignOut = false },
            confirmButton = {
                TextButton(onClick = { showSignOut = false; session.signOut() }) {
                    Text("Sign out", color = MFA.ink)
                }
            },
            dismissButton = {
                TextButton(onClick = { showSignOut = false }) {
                    Text("Cancel", color = MFA.ink2)
                }
            },
            title = { Text("Sign out?", color = MFA.ink) },
            containerColor = MFA.card,
        )
    }
}

/**
 * Sends an ACTION_VIEW intent for the parsed URI and lets the platform pick an app that handles
 * it. No chooser is shown and no result comes back.
 */
internal fun openUrl(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * Maps a row label to its icon by exact string match. Any label not listed here, including one
 * renamed in the list above, gets a plain circle.
 */
private fun accountRowIcon(label: String): ImageVector = when (label) {
    "Messages" -> Icons.Filled.ChatBubbleOutline
    "Clock in & notes" -> Icons.Filled.Schedule
    "Your details" -> Icons.Filled.Person
    "Business profile" -> Icons.Filled.Storefront
    "Photos" -> Icons.Filled.PhotoLibrary
    "Services & prices" -> Icons.Filled.ListAlt
    "Packages" -> Icons.Filled.Inventory2
    "QR code & link" -> Icons.Filled.QrCode
    "Money" -> Icons.Filled.Payments
    "Team" -> Icons.Filled.People
    "Ratings & reviews" -> Icons.Filled.StarOutline
    "No-show protection" -> Icons.Filled.Shield
    "Assistant" -> Icons.Filled.AutoAwesome
    else -> Icons.Filled.Circle
}
