/*
 * The client's Account tab: who is signed in, their colours, their details, how shops rate them,
 * their sign-in methods, the help and legal links, sign out and delete account. It offers what
 * AccountScreen offers an account that is not a team, without the business rows, and like it swaps
 * the whole tab for one pushed section at a time; back returns to the home list.
 */
package com.draledex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The client's Account tab; MainScaffold shows it to every account that is not a team's. */
@Composable
fun CustomerAccountScreen(session: SessionViewModel) {
    // Saveable for the same reason as AccountScreen's: a recreated activity stays in the section.
    var route by rememberSaveable { mutableStateOf(AccountRoute.Home) }
    BackHandler(enabled = route != AccountRoute.Home) { route = AccountRoute.Home }
    when (route) {
        AccountRoute.Me -> EditProfileScreen { route = AccountRoute.Home; session.refresh() }
        // A client has no reviews page of their own, so the ratings open without its link.
        AccountRoute.Ratings -> RatingsScreen(session) { route = AccountRoute.Home }
        AccountRoute.Delete -> DeleteAccountScreen(session) { route = AccountRoute.Home }
        else -> CustomerAccountHome(session) { route = it }
    }
}

/** The home list: the user card, colours, the rows, sign-in methods, links, sign out and delete. */
@Composable
private fun CustomerAccountHome(session: SessionViewModel, go: (AccountRoute) -> Unit) {
    val me = session.me
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(MFA.pad),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Account", color = MFA.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        if (me != null) MfaCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(url = me.avatar, name = me.name ?: "?", size = 52.dp)
                Spacer(Modifier.width(13.dp))
                Column {
                    Text(me.name ?: "", color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(me.email ?: "", color = MFA.ink2, fontSize = 13.sp)
                }
            }
        }
        YourColoursCard()
        // Each row pushes a section, marked ›; the links that leave the app are in the shared foot.
        val sections = listOf("Your details" to AccountRoute.Me, "How shops rate me" to AccountRoute.Ratings)
        MfaCard(padding = 0.dp) {
            sections.forEachIndexed { i, (label, route) -> AccountLinkRow(label, i > 0) { go(route) } }
        }
        SignInMethodsCard(session)
        AccountFooter(session, go)
    }
}

/** One tappable row of a card: the label, a trailing ›, and a divider above all but the first. */
@Composable
private fun AccountLinkRow(label: String, divider: Boolean, onTap: () -> Unit) {
    if (divider) HorizontalDivider(color = MFA.line)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onTap).padding(horizontal = 15.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = MFA.ink, fontSize = 15.sp)
        Text("›", color = MFA.inkMuted, fontSize = 15.sp)
    }
}
