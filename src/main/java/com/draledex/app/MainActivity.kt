/*
 * Hosts the app in one Compose window and shows either the root screen or a till guard screen,
 * depending on tillOpen. onCreate restores the saved palette and wires its persistence, attaches
 * persisted cookies, and parses any sign-in handoff from the launch link into pendingHandoff.
 * onNewIntent refreshes that handoff for later links, and RootScreen reads it. onResume re-reads
 * the till flag whenever the window returns, and closeTill clears the flag together with web
 * cookies and storage, behind the screen lock when the device has one.
 */
/*
 * Picks the top-level screen from the session state and lays out the signed-in shell. RootScreen
 * reads SessionViewModel.state: Loading shows the splash, SignedOut chooses between the welcome
 * picker, signup and login using a saved audience side plus a signup flag, and SignedIn passes the
 * account to MainScaffold. A handoff token supplied from outside is consumed once and routed into
 * the view model, and a pending signup handoff switches the signed-out flow into signup.
 * MainScaffold builds its tabs from the account's roles and picks the screen by the selected tab's
 * label, with a booking page drawn on top.
 */
package com.draledex.app

import android.app.KeyguardManager
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

/**
 * The app window: edge-to-edge Compose content showing the root screen, or the till
 * guard screen while the till is open.
 */
class MainActivity : ComponentActivity() {

    /**
     * Holds the handoff value and signup flag from the latest link, or null. It is passed to
     * RootScreen as state so that a new link recomposes it.
     */
    private val pendingHandoff = mutableStateOf<Pair<String, Boolean>?>(null)

    private val deviceLock = DeviceLock(this) // asks for the device's screen lock
    private val tillOpen = mutableStateOf(false) // true → the till guard screen covers the app

    private fun readLink(uri: Uri?) = SocialSignIn.handoffFrom(uri)?.let { it to SocialSignIn.isSignup(uri) }

    // A sign-in page that returns with an error says so in the session's banner, and what it was
    // opened for (a sign-up, a connection) is no longer pending, as after a handoff.
    private fun showLinkError(uri: Uri?) = SocialSignIn.errorFrom(uri)?.let {
        ViewModelProvider(this)[SessionViewModel::class.java].apply { banner = it; pendingSignupProvider = null; pendingLink = null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Big screens (smallest width ≥ 600dp) follow the user's rotation; phones stay in portrait.
        requestedOrientation =
            if (resources.configuration.smallestScreenWidthDp >= 600) ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        Api.attachPersistentCookies(this)
        // Restore and persist the colour palette pick
        val uiPrefs = getSharedPreferences("mfa_ui", MODE_PRIVATE)
        // The saved id is restored before onPaletteChange is assigned, so restoring it does not
        // immediately write the same id back.
        MFA.choosePalette(uiPrefs.getString("palette", "blue"))
        MFA.onPaletteChange = { uiPrefs.edit().putString("palette", it).apply() }
        enableEdgeToEdge()
        pendingHandoff.value = readLink(intent?.data)
        showLinkError(intent?.data)
        setContent {
            DraleDexTheme {
                if (tillOpen.value) TillGuardScreen(onUnlocked = ::closeTill, onSecondary = ::reopenTill)
                else RootScreen(pendingHandoff = pendingHandoff)
            }
        }
    }

    override fun onResume() { // follow the till — covered while it is open
        super.onResume()
        tillOpen.value = TillGuard.isOpen(this)
    }

    private fun closeTill() { // closing the till is behind the device's screen lock when there is one
        val km = getSystemService(KeyguardManager::class.java)
        val wipeAndReveal = {
            TillGuard.set(this, false)
            CookieManager.getInstance().removeAllCookies(null)
            WebStorage.getInstance().deleteAllData()
            tillOpen.value = false
        }
        if (km?.isDeviceSecure == true) {
            // When ask returns false the prompt could not be shown, so the till stays open and the
            // user only sees a toast.
            if (!deviceLock.ask("Close the till", wipeAndReveal))
                Toast.makeText(this, "Could not ask for the screen lock.", Toast.LENGTH_LONG).show()
        } else wipeAndReveal() // device has no secure lock
    }

    private fun reopenTill() { // back into PosActivity, locked
        startActivity(Intent(this, PosActivity::class.java).putExtra(PosActivity.EXTRA_LOCKED, true))
    }

    // A new intent replaces the current one; a sign-in handoff in its link is queued
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A link without a handoff leaves any queued handoff in place rather than clearing it.
        readLink(intent.data)?.let { pendingHandoff.value = it }
        showLinkError(intent.data)
    }
}

// On wide screens (600dp and up) the content is centred in a column at most 880dp wide;
// narrower screens show it unchanged.
@Composable
private fun ReadableOnWide(content: @Composable () -> Unit) {
    // The width comes from the current configuration, so a rotation or window resize recomposes
    // and can switch layouts: 599dp passes content through unchanged, 600dp centres it.
    val wide = LocalConfiguration.current.screenWidthDp >= 600
    if (!wide) {
        content()
        return
    }
    // The outer box fills the whole screen with the background so the margins beside the 880dp
    // column are painted too.
    Box(Modifier.fillMaxSize().background(MFA.bg), contentAlignment = Alignment.TopCenter) {
        Box(Modifier.fillMaxHeight().widthIn(max = 880.dp)) {
            content()
        }
    }
}

// Shown while the device is in POS mode: unlock with the screen lock, or take the second action.
@Composable
private fun TillGuardScreen(onUnlocked: () -> Unit, onSecondary: () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(MFA.bg).systemBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // The column is capped at 460dp and centred, so on wide screens the text and buttons do
        // not stretch across the full width.
        Column(
            Modifier.widthIn(max = 460.dp).padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("The till is still open", color = MFA.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(
                "This device is in POS mode. Unlock with its screen lock to use the rest of the app.",
                color = MFA.ink2,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            // Both buttons only forward their callbacks; the screen keeps no state, so what
            // unlocking and going back to the till do is decided by the caller.
            Button(onClick = onUnlocked, modifier = Modifier.fillMaxWidth()) {
                Text("Unlock")
            }
            Spacer(Modifier.height(10.dp))
            OutlinedButton(onClick = onSecondary, modifier = Modifier.fillMaxWidth()) { Text("Back to the till") }
        }
    }
}

/**
 * session defaults to viewModel(), so it outlives recomposition and configuration changes of its
 * owner; pendingHandoff is shared with the caller, which writes a (token, isSignup) pair into it.
 */
@Composable
fun RootScreen(
    session: SessionViewModel = viewModel(),
    pendingHandoff: MutableState<Pair<String, Boolean>?>? = null,
) {
    // A handoff token arriving from outside: a signup handoff pre-fills signup, anything else is redeemed.
    pendingHandoff?.value?.let { (token, isSignup) ->
        LaunchedEffect(token) {
            // Clearing the shared value first means later recompositions skip the let block, so
            // each handoff is acted on once; keying the effect on the token makes a different
            // token start a fresh effect.
            pendingHandoff?.value = null
            if (isSignup) {
                session.pendingSignupHandoff = token
            } else {
                session.redeemSocial(token)
            }
        }
    }

    // signingUp is saveable, so being on the signup screen survives rotation, while side is plain
    // remember and is reread from SidePref when the composable is recreated.
    var signingUp by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // A null side means nothing has been picked yet, which sends a signed-out user to
    // WelcomeScreen.
    var side by remember { mutableStateOf(SidePref.read(context)) }

    // A pending signup handoff jumps straight into signup, defaulting to the pro side.
    LaunchedEffect(session.pendingSignupHandoff) {
        if (session.pendingSignupHandoff != null) {
            signingUp = true
            // The side is only filled when none was saved, so an earlier choice is kept; with
            // nothing saved, a handoff sets PRO and signup opens with PRO's signupType.
            if (side == null) side = AudienceSide.PRO
        }
    }

    // imePadding on the root box lifts every screen, including the login and signup forms, above
    // the on-screen keyboard.
    Box(Modifier.fillMaxSize().background(MFA.bg).imePadding()) {
        when (val s = session.state) {
            is SessionViewModel.State.Loading -> Splash()
            is SessionViewModel.State.SignedOut -> {
                if (side == null) {
                    WelcomeScreen { picked ->
                        SidePref.write(context, picked)
                        side = picked
                    }
                } else if (signingUp) {
                    ReadableOnWide {
                        Box(Modifier.fillMaxSize().background(MFA.bg).systemBarsPadding()) {
                            // The non-null assertion holds because this branch runs only after
                            // side == null was ruled out; closing signup clears signingUp and
                            // returns to login for the same side.
                            SignupScreen(session, side!!.signupType, { signingUp = false })
                        }
                    }
                } else {
                    ReadableOnWide {
                        LoginScreen(
                            session,
                            side!!,
                            {
                                // Clearing both the stored and the local side sends the user back
                                // to WelcomeScreen on this and later launches.
                                SidePref.write(context, null)
                                side = null
                            },
                            { signingUp = true },
                        )
                    }
                }
            }
            is SessionViewModel.State.SignedIn -> ReadableOnWide {
                // s is smart-cast to SignedIn by the when, which gives access to the signed-in
                // account in me.
                MainScaffold(session, s.me)
            }
        }

        // Transient banner at the top, cleared after four seconds.
        session.banner?.let { text ->
            LaunchedEffect(text) {
                // The effect is keyed on the text, so a new banner within four seconds cancels the
                // old timer and starts a new one.
                delay(4000L)
                session.banner = null
            }
            // Drawn after the screen content inside the same Box, so the banner sits above
            // whichever screen is showing, 48dp from the top.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 20.dp, top = 48.dp, end = 20.dp),
                shape = MaterialTheme.shapes.small,
                color = MFA.ink,
            ) {
                Text(
                    text,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

// Signed-in shell: bottom navigation whose tabs depend on whether the account is a team member.
@Composable
private fun MainScaffold(session: SessionViewModel, me: Me) {
    // selected is an index into tabs and survives recreation; if the role-dependent list gets
    // shorter, the index can point past its end, and getOrNull then yields null.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // Only used for team accounts, where it adds a Clients tab between Appointments and Account.
    val canSeeClients = me.isOwner || me.isReception
    // Holds the slug and display name of the business being booked; while non-null, BookScreen
    // covers the current tab, and since it is plain remember it is lost on recreation.
    var booking by remember { mutableStateOf<Pair<String, String>?>(null) }

    val tabs = buildList {
        if (!me.isTeam) {
            add(Tab("Home", Icons.Default.Home))
            add(Tab("Book", Icons.Default.Search))
            add(Tab("Appointments", Icons.Default.CalendarMonth))
            // For clients, me.badge is attached to Messages; for team accounts it goes on
            // Appointments instead.
            add(Tab("Messages", Icons.Default.ChatBubbleOutline, me.badge))
            add(Tab("Account", Icons.Default.Person))
        } else {
            add(Tab("Today", Icons.Default.Home))
            add(Tab("Appointments", Icons.Default.CalendarMonth, me.badge))
            if (canSeeClients) {
                add(Tab("Clients", Icons.Default.People))
            }
            add(Tab("Account", Icons.Default.Person))
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = MFA.card, tonalElevation = 0.dp) {
                // The item's position in the list is the value stored in selected, so highlighting
                // and switching both compare indices.
                tabs.forEachIndexed { index, tab ->
                    NavigationBarItem(
                        selected = selected == index,
                        onClick = { selected = index },
                        icon = {
                            BadgedBox(badge = { if (tab.badge > 0) Badge { Text("${tab.badge}") } }) {
                                Icon(tab.icon, contentDescription = tab.label)
                            }
                        },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
        containerColor = MFA.bg,
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Dispatch goes by label rather than index, so a screen is found wherever its tab sits
            // in the list; the else branch covers Account and any index no longer in the list, for
            // example 4 when a team account without Clients has three tabs.
            when (tabs.getOrNull(selected)?.label) {
                "Today" -> DashboardScreen(session)
                "Appointments" -> if (me.isTeam) {
                    AppointmentsScreen(session)
                } else {
                    MyBookingsScreen(session)
                }
                "Clients" -> ClientsScreen(session)
                "Home" -> ClientHomeScreen { slug, name -> booking = slug to name }
                "Book" -> DiscoverScreen { slug, name -> booking = slug to name }
                "Bookings" -> MyBookingsScreen(session)
                "Messages" -> MessagesScreen(session, { slug, name -> booking = slug to name }, true, {})
                else -> if (me.isTeam) {
                    AccountScreen(session)
                } else {
                    CustomerAccountScreen(session)
                }
            }

            // The booking page covers the current tab until it is closed.
            booking?.let { (slug, name) ->
                Box(Modifier.fillMaxSize().background(MFA.bg)) {
                    // The tab underneath stays composed under this full-size background, so its
                    // state is kept while the booking page is open; the close callback clears
                    // booking to reveal it again.
                    BookScreen(slug, name, { booking = null })
                }
            }
        }
    }
}

/**
 * Shows a centred explanation with a tappable sign-out link whose only action is calling
 * session.signOut().
 */
@Composable
private fun NotForClients(session: SessionViewModel) {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Studio Planner", color = MFA.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        Text(
            "This app is for artists and salons managing their bookings.",
            color = MFA.ink2,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "To book an appointment, visit studioplanner.example.",
            color = MFA.inkMuted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        Text(
            "Sign out",
            modifier = Modifier.clickable { session.signOut() },
            color = MFA.danger,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun Splash() {
    // Shown while the session is Loading: the title above a small 22dp progress spinner, centred
    // on both axes.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Studio Planner", color = MFA.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MFA.brand, strokeWidth = 2.dp)
    }
}
