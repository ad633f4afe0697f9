/*
 * The Account tab: the team's home and its rows per role, the client's tab, colours, app icon,
 * sign-in methods, sign out, the assistant's settings and the links, against the backend stand-in.
 */
package com.draledex.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.draledex.standin.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    private val app by lazy { App(compose) }
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /** Signs in as [id] on the team side (or the client side) and opens the Account tab. */
    private fun account(id: String, password: String, side: String = "I'm an artist or salon") {
        app.signIn(id, password, side)
        app.tap("Account")
    }

    /** The [i]th switch on screen. */
    private fun switch(i: Int) = compose.onAllNodes(isToggleable())[i]
    private fun flip(i: Int) { switch(i).performSemanticsAction(SemanticsActions.OnClick); app.idle() }

    @Test fun teamHomeShowsTheCardsAndEachRolesRows() {
        account("olivia", "salon-pass")
        listOf("Olivia Owner", "owner@glow.example", "Business owner", "Glow Salon", "Studio", "/glow", "Messages",
            "Clock in & notes", "Your details", "QR code & link", "Money", "Team", "No-show protection", "Assistant")
            .forEach { assertTrue(it, app.sees(it)) }
        app.tap("View my public page")
        assertEquals("https://pages.example/glow", app.opened())
        app.tap("Team")
        assertTrue(app.sees("3 of 5 seats used"))
        app.back()
        app.signOut()
        account("rita", "desk-pass")
        assertTrue(app.sees("Reception") && app.sees("Messages") && app.sees("Clock in & notes"))
        assertFalse(app.sees("Money") || app.sees("Assistant"))
        app.signOut()
        account("sam", "staff-pass")
        assertTrue(app.sees("Clock in & notes") && app.sees("Your details"))
        assertFalse(app.sees("Messages") || app.sees("Money"))
    }

    @Test fun anArtistGetsClockInOnlyWithAnotherActiveMember() {
        account("jo@inkbyjo.example", "artist-pass")
        assertTrue(app.sees("Artist"))
        assertFalse(app.sees("Clock in & notes"))
        Backend.list("accounts").first { it.optString("username") == "lee" }.put("active", true)
        app.restart()
        app.tap("Account")
        assertTrue(app.sees("Clock in & notes"))
    }

    @Test fun clientTabHasItsRows() {
        account("ana", "client-pass", side = "I book appointments")
        listOf("Ana Client", "Your colours", "Your details", "How shops rate me", "Sign-in methods", "Terms", "Delete account")
            .forEach { assertTrue(it, app.sees(it)) }
        assertFalse(app.sees("Business profile"))
        app.tap("How shops rate me")
        assertTrue(app.sees("How shops rate you"))
        app.back()
        app.tap("Delete account")
        assertTrue(app.sees("This is permanent."))
    }

    @Test fun coloursApplyAtOnceAndAreKeptOnTheServerAndLocally() {
        account("olivia", "salon-pass")
        app.tap("Pink")
        assertEquals("pink", MFA.palette)
        assertEquals("pink", context.getSharedPreferences("mfa_ui", 0).getString("palette", null))
        app.signOut()
        MFA.choosePalette("blue")
        account("olivia", "salon-pass")
        assertEquals("pink", MFA.palette)
    }

    @Test fun aColourThatCannotBeSavedIsNotApplied() {
        account("olivia", "salon-pass")
        Backend.reset() // the session ends on the server
        app.tap("Grey")
        assertTrue(app.sees("Please sign in again."))
        assertEquals("blue", MFA.palette)
    }

    @Test fun choosingAnIconSwitchesTheLauncherAlias() {
        account("olivia", "salon-pass")
        app.tap("Black app icon")
        val pm = context.packageManager
        fun state(alias: String) = pm.getComponentEnabledSetting(ComponentName(context, "com.draledex.app.$alias"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("IconBlack"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("IconPink"))
        assertEquals("com.draledex.app.IconBlack", AppIcons.current(context))
    }

    @Test fun signInMethodsConnectDisconnectAndRefuseOneTiedToSomeoneElse() {
        account("olivia", "salon-pass")
        app.tap("Connect") // Apple, the first row
        assertTrue(app.browser()!!.startsWith("https://studio.example/auth/apple.php?start=1&app=1&link=1"))
        assertTrue(app.sees("Connected."))
        app.tap("Connect") // Google, where the provider signs in as Ana
        app.browser()
        assertTrue(app.sees("That account is already tied to someone else."))
        assertEquals(1, compose.onAllNodesWithText("Disconnect").fetchSemanticsNodes().size)
        app.tap("Disconnect")
        assertFalse(app.sees("Disconnect"))
    }

    @Test fun aCancelledConnectLeavesTheNextGoogleASignIn() {
        account("olivia", "salon-pass")
        app.tap("Connect")
        app.browser("deny=1")
        app.signOut()
        app.tap("Continue with Google")
        app.browser()
        assertTrue(app.sees("Messages"))
    }

    @Test fun signOutWithTheBackendUnreachableOrFailingStillSignsOut() {
        account("ana", "client-pass", side = "I book appointments")
        app.backendDown()
        app.signOut()
        assertTrue(app.sees("Email or username"))
        val base = Backend.start()
        account("ana", "client-pass", side = "I book appointments")
        System.setProperty("draledex.api", "$base/?") // every call now answers 404 "Unknown call"
        app.signOut()
        assertTrue(app.sees("Email or username"))
    }

    @Test fun signOutAsksFirstThenGoesBackToLogin() {
        account("ana", "client-pass", side = "I book appointments")
        app.tap("Sign out")
        app.tap("Cancel")
        assertTrue(app.sees("How shops rate me"))
        app.signOut()
        assertTrue(app.sees("Email or username"))
        app.restart()
        assertTrue(app.sees("Email or username"))
    }

    @Test fun assistantSettingsAreSavedAndShownAgain() {
        account("olivia", "salon-pass")
        app.tap("Assistant")
        assertTrue(app.sees("Answer the easy questions") && app.sees("Services: Haircut $45 (45 min)"))
        flip(1) // Take bookings in the chat
        flip(4) // Your about text
        switch(6).assertIsNotEnabled() // Who works here: off for every business
        app.tap("Save")
        assertTrue(app.sees("Saved — that takes effect on the next message."))
        app.back()
        app.tap("Assistant")
        switch(0).assertIsOn()
        switch(1).assertIsOff()
        switch(4).assertIsOff()
    }

    @Test fun assistantLoadRetriesAndAFailedSaveKeepsTheForm() {
        account("olivia", "salon-pass")
        app.backendDown()
        app.tap("Assistant")
        assertTrue(app.sees("Couldn't read your shop."))
        Backend.start()
        app.tap("Try again")
        assertTrue(app.sees("Answer the easy questions"))
        Backend.reset()
        app.tap("Save")
        assertTrue(app.sees("Please sign in again.") && app.sees("Answer the easy questions"))
    }

    @Test fun helpPrivacyAndTermsOpenTheBrowser() {
        account("sam", "staff-pass")
        app.tap("Help & support")
        assertEquals("https://studio.example/support", app.opened())
        app.tap("Privacy policy")
        assertEquals("https://studio.example/privacy", app.opened())
        app.tap("Terms")
        assertEquals("https://studio.example/terms", app.opened())
    }
}
