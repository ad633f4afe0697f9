/*
 * Creating an account: the sign-up form for each side, client, artist and salon sign-ups by email,
 * Google / Apple sign-ups, the form's own checks and the server's refusals, through MainActivity
 * against the backend stand-in.
 */
package com.draledex.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import com.draledex.standin.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test reaches the sign-up form from the picker or through Google / Apple. It fills the form
 * with openSignup and you, and checks the resulting tabs, Create's enabled state, the server's
 * messages and, for businesses, the tenants Backend stores.
 */
@RunWith(RobolectricTestRunner::class)
class SignupTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    private val app by lazy { App(compose) }
    /**
     * The picker labels for the two sides, which openSignup also uses to choose the create-account
     * row.
     */
    private val pro = "I'm an artist or salon"
    private val client = "I book appointments"

    /** From the welcome picker to [side]'s login, then its "create account" row. */
    private fun openSignup(side: String) {
        app.launch()
        app.tap(side)
        app.tap(if (side == pro) "Create your business" else "Create a free account")
    }

    /**
     * Passing a null password skips the password field, for the Google / Apple sign-ups whose form
     * has none.
     */
    private fun you(name: String, email: String, password: String? = "long-enough") {
        app.type("Your name", name)
        app.type("Email", email)
        password?.let { app.type("Password · at least 8 characters", it) }
    }

    /** Signs out the way the Account tab does. */
    private fun signOut() {
        // ViewModelProvider on the resumed activity returns that activity's existing
        // SessionViewModel, so this signs out the session the screens show; idle lets the UI
        // settle afterwards.
        app.scenario!!.onActivity { ViewModelProvider(it)[SessionViewModel::class.java].signOut() }
        app.idle()
    }

    /**
     * A getter, so each use looks the node up afresh after the form has changed.
     */
    private val create get() = compose.onNodeWithText("Create")

    @Test fun createAccountOpensSignUpForThePickedSideAndBackReturnsToLogin() {
        openSignup(pro)
        assertTrue(app.sees("What brings you here?"))
        app.back()
        assertTrue(app.sees("Email or username"))
        app.back()
        app.tap(client)
        app.tap("Create a free account")
        assertTrue(app.sees("Create your account"))
        // The client side's form has no business questions.
        assertFalse(app.sees("What brings you here?"))
        app.tap("Sign in")
        assertTrue(app.sees("Email or username"))
    }

    @Test fun clientSignsUpAndGetsTheClientTabs() {
        openSignup(client)
        // The address is typed in mixed case, just as it might be entered in the form.
        you("Nia Client", "Nia@Mail.example")
        app.tap("Create")
        listOf("Home", "Book", "Messages").forEach { assertTrue(it, app.sees(it)) }
    }

    @Test fun artistAndSalonSignUpAsOwnersAndSignInAgainWithTheirPassword() {
        openSignup(pro)
        app.type("Business name", "Lux Lashes")
        app.tap("Brows"); app.tap("Lashes")
        // Brows was tapped first, yet the message lists Lashes first.
        assertTrue(app.sees("Set up for Lashes and Brows."))
        you("Lux Owner", "lux@mail.example")
        app.tap("Create")
        listOf("Today", "Clients", "Account").forEach { assertTrue(it, app.sees(it)) }
        // After signing out, the login form is shown, and the new owner signs back in with the
        // password just set.
        signOut()
        app.type("Email or username", "lux@mail.example")
        app.type("Password", "long-enough")
        app.tap("Sign in")
        assertTrue(app.sees("Today"))
        signOut()
        app.tap("Create your business")
        app.tap("We're a salon")
        app.type("Salon name", "Glow Two")
        app.tap("Hair")
        you("Gia Owner", "gia@mail.example")
        app.tap("Create")
        assertTrue(app.sees("Today"))
        // takeLast(2) relies on the two new tenants being appended to the list in the order they
        // were created.
        val (lux, glow) = Backend.list("tenants").takeLast(2)
        // The artist signs up as type "solo" with "lashes" as the main category, though Brows was
        // tapped first; the salon is type "salon" with "hair".
        assertEquals(listOf("solo", "lashes", "salon", "hair"), listOf(lux.optString("type"), lux.optString("mainCategory"), glow.optString("type"), glow.optString("mainCategory")))
    }

    @Test fun formChecksHoldAndATakenEmailShowsTheServersMessage() {
        openSignup(pro)
        you("Olivia Again", "owner@glow.example")
        // Create stays disabled until the business has a name and a trade and the password is long
        // enough.
        create.assertIsNotEnabled() // no business name, no trade
        app.type("Business name", "Glow Two")
        create.assertIsNotEnabled() // no trade
        app.tap("Nails")
        // Seven characters is one short of the eight the form asks for.
        app.type("Password · at least 8 characters", "7-chars")
        create.assertIsNotEnabled()
        app.type("Password · at least 8 characters", "long-enough")
        create.assertIsEnabled()
        app.tap("Create")
        // The address is already Olivia's, so the server refuses it and the app stays on the form.
        assertTrue(app.sees("An account with that email already exists."))
        assertFalse(app.sees("Today"))
    }

    @Test fun tradesThatFailToLoadCanBeRetriedAndOtherComesLast() {
        app.launch()
        app.tap(pro)
        // Backend goes down after the picker, so loading the trades for the business form fails.
        app.backendDown()
        app.tap("Create your business")
        assertTrue(app.sees("Could not load the list. Tap to try again."))
        // With Backend back up, the retry row loads the list.
        Backend.start()
        app.tap("Could not load the list. Tap to try again.")
        // The short list shows Waxing but hides Massage and Other, which appear only after "Show
        // all 12".
        assertTrue(app.sees("Waxing") && !app.sees("Massage") && !app.sees("Other"))
        app.tap("Show all 12")
        assertTrue(app.sees("Massage") && app.sees("Other"))
    }

    @Test fun appleSignUpTiesTheNewAccountWhichThenSignsInWithApple() {
        app.launch()
        app.tap(client)
        app.tap("Continue with Apple")
        app.browser()
        assertTrue(app.sees("Signing up with the account you just approved"))
        // An Apple sign-up needs no password, so none is typed.
        you("Nova Person", "nova@mail.example", password = null)
        app.tap("Create")
        assertTrue(app.sees("Messages"))
        signOut()
        // The same Apple identity now signs straight in, because the new account is tied to it.
        app.tap("Continue with Apple")
        app.browser()
        assertTrue(app.sees("Messages"))
    }

    @Test fun aCancelledGoogleSignUpLeavesTheLoginsGoogleASignIn() {
        openSignup(client)
        app.tap("Continue with Google")
        // The Google sign-up is refused here, and the login's Google button is then checked for a
        // normal sign-in.
        app.browser("deny=1")
        app.tap("Sign in")
        app.tap("Continue with Google")
        app.browser()
        assertTrue(app.sees("Messages"))
    }

    @Test fun theFormsOwnGoogleButtonKeepsTheHandoffAndAnIdentityAlreadyTiedIsRefused() {
        openSignup(client)
        app.tap("Continue with Google")
        // The form's own Google start address ends with "&link=1".
        assertTrue(app.browser()!!.endsWith("&link=1"))
        assertTrue(app.sees("no password needed"))
        you("Ana Twice", "ana.twice@mail.example", password = null)
        app.tap("Create")
        // This Google identity already belongs to an account, so the server refuses the sign-up.
        assertTrue(app.sees("That google account already has an account here."))
        assertTrue(app.sees("Password · at least 8 characters")) // the handoff is dropped
    }
}
