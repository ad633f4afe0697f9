/*
 * Renders a card that lets the signed-in user connect or disconnect Apple and Google as sign-in
 * methods. SignInMethodsCard keeps three pieces of remembered state: which providers the server
 * offers, which are linked to the account, and a busy flag. A LaunchedEffect keyed on the
 * session's linkedChanged value fills the first two from Api. Each offered provider becomes a
 * MethodRow whose one action either records the pending link on the session and hands off to
 * SocialSignIn, or unlinks in a coroutine and replaces the linked pair with the server's answer.
 */
package com.draledex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Sign-in methods card. Shows Sign in with Apple / Google with a connected state and a
 * Connect / Disconnect action each. Renders nothing until the server reports at least one
 * provider is configured, and shows a provider only when it is configured server-side.
 *
 * Connecting records the pending link on the session and starts the link flow through
 * [SocialSignIn]; the `linkedChanged` effect below re-fetches the statuses when it changes.
 */
@Composable
fun SignInMethodsCard(session: SessionViewModel) {
    val context = LocalContext.current
    // Coroutines launched from this scope belong to the composition, so a running unlink is
    // cancelled if the card leaves the screen.
    val scope = rememberCoroutineScope()
    // <apple, google> configured server-side. (false, false) until fetched / if the fetch fails.
    val available = remember { mutableStateOf(false to false) }
    // <apple, google> currently connected to this account.
    val linked = remember { mutableStateOf(false to false) }
    // True while an unlink request runs, which disables both rows' actions so a second tap cannot
    // start an overlapping request; connecting never sets it.
    val busy = remember { mutableStateOf(false) }

    // Re-fetch whenever `linkedChanged` changes, so a completed link shows as "Connected".
    LaunchedEffect(session.linkedChanged) {
        // Each fetch falls back on its own. If the providers call throws, the card hides at the
        // early return below even when the linked call succeeds. If only the linked call throws,
        // every row shows as not connected.
        available.value = runCatching { Api.socialProviders() }.getOrElse { false to false }
        linked.value = runCatching { Api.linkedProviders() }.getOrElse { false to false }
    }

    // Nothing configured → nothing to show.
    if (!available.value.first && !available.value.second) return

    MfaCard {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = "Sign-in methods",
                color = MFA.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Connect these to sign in with one tap next time — useful if your Apple ID " +
                    "or Google address is different from your account email.",
                color = MFA.ink2,
                fontSize = 12.sp,
            )
            // In both pairs the first value is Apple and the second is Google, so this row appears
            // only when the server has Apple configured.
            if (available.value.first) {
                MethodRow(
                    label = "Apple",
                    connected = linked.value.first,
                    enabled = !busy.value,
                    onConnect = {
                        session.pendingLink = "apple"
                        SocialSignIn.startLink(context, "apple")
                    },
                    onDisconnect = {
                        scope.launch {
                            busy.value = true
                            // The unlink call answers with the new (apple, google) pair. On
                            // failure the previous pair is kept, so the row goes on showing
                            // Connected. busy is cleared either way because runCatching absorbs
                            // the exception.
                            linked.value = runCatching { Api.unlinkSocial("apple") }.getOrElse { linked.value }
                            busy.value = false
                        }
                    },
                )
            }
            if (available.value.second) {
                // The divider is drawn only when an Apple row sits above, so a Google-only card
                // has no leading line.
                if (available.value.first) HorizontalDivider(color = MFA.line)
                MethodRow(
                    label = "Google",
                    connected = linked.value.second,
                    enabled = !busy.value,
                    onConnect = {
                        session.pendingLink = "google"
                        SocialSignIn.startLink(context, "google")
                    },
                    onDisconnect = {
                        scope.launch {
                            busy.value = true
                            linked.value = runCatching { Api.unlinkSocial("google") }.getOrElse { linked.value }
                            busy.value = false
                        }
                    },
                    icon = R.drawable.ic_google_g,
                )
            }
        }
    }
}

/**
 * A stateless row that draws an optional icon, the label with its status line, and one action
 * text; all state and side effects stay with the caller.
 */
@Composable
private fun MethodRow(
    label: String,
    connected: Boolean,
    enabled: Boolean,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    icon: Int? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the Google row passes an icon, so the Apple row starts directly with its label.
        if (icon != null) {
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(11.dp))
        }
        // Weight 1 gives the label column all leftover width, pushing the action text to the row's
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, color = MFA.ink, fontSize = 15.sp)
            Text(
                text = if (connected) "Connected" else "Not connected",
                color = if (connected) MFA.brand else MFA.inkMuted,
                fontSize = 11.sp,
            )
        }
        // This text is the only clickable element, and connected chooses which callback runs. When
        // enabled is false, taps are ignored, but the colour does not change.
        Text(
            text = if (connected) "Disconnect" else "Connect",
            color = if (connected) MFA.danger else MFA.brand,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable(enabled = enabled) { if (connected) onDisconnect() else onConnect() }
                .padding(8.dp),
        )
    }
}
