/*
 * Launch, the side picker, signing in (email, username, Google / Apple), the signed-in tabs, the
 * kept session and the palette, through MainActivity against the backend stand-in.
 */
package com.draledex.app

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.net.HttpCookie
import java.net.URI
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test drives the app from launch or from App.signIn and checks the screens for the picked
 * side and account kind. One test checks PersistentCookieStore directly through its shared
 * preferences.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * The compose rule starts no activity; App.launch or App.signIn does.
     */
    private val compose = createEmptyComposeRule()
    /**
     * StandIn wraps the compose rule, so Backend is up before the UI starts and until it is torn
     * down.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    /**
     * Built lazily inside the test body, after the rules have run.
     */
    private val app by lazy { App(compose) }

    @Test fun launchShowsThePickerAndTheChosenSideIsKept() {
        app.launch()
        assertTrue(app.sees("I book appointments"))
        app.tap("I book appointments")
        assertTrue(app.sees("Create a free account"))
        // After a restart the login for the side picked earlier still opens.
        app.restart()
        assertTrue(app.sees("Create a free account"))
        // Back from the login returns to the picker, and that choice also survives the next
        // restart.
        app.back()
        assertTrue(app.sees("I'm an artist or salon"))
        app.restart()
        assertTrue(app.sees("I'm an artist or salon"))
    }

    @Test fun unreachableBackendSaysSoAndStaysSignedOut() {
        // Backend is taken down before launch, so the first call fails and the picker stays.
        app.backendDown()
        app.launch()
        assertTrue(app.sees("Can't reach DraleDex"))
        assertTrue(app.sees("I book appointments"))
    }

    @Test fun ownerSignsInWithEmailAndSeesTheTeamTabs() {
        app.signIn("Owner@Glow.example", "salon-pass")
        listOf("Today", "Appointments", "Clients", "Account").forEach { assertTrue(it, app.sees(it)) }
        assertTrue(app.sees("2")) // the two pending bookings on Appointments' badge
        app.tap("Clients")
        assertTrue(app.sees("Search by name or phone"))
        app.tap("Account")
        assertTrue(app.sees("View my public page"))
    }

    @Test fun staffHasNoClientsTab() {
        app.signIn("sam", "staff-pass")
        assertTrue(app.sees("Today"))
        assertFalse(app.sees("Clients"))
    }

    @Test fun clientSeesTheClientTabs() {
        app.signIn("ana", "client-pass", "I book appointments")
        listOf("Home", "Book", "Appointments", "Messages", "Account").forEach { assertTrue(it, app.sees(it)) }
        app.tap("Book")
        assertTrue(app.sees("Search by name or town"))
    }

    @Test fun wrongPasswordShowsTheErrorAndEmptyFieldsCannotBeSent() {
        app.launch()
        app.tap("I'm an artist or salon")
        // Tapping Sign in here, before either field is filled, leaves the form with its "Email or
        // username" field in place.
        app.tap("Sign in")
        assertTrue(app.sees("Email or username"))
        app.type("Email or username", "olivia")
        app.type("Password", "wrong-pass")
        app.tap("Sign in")
        assertTrue(app.sees("Email or password is incorrect."))
    }

    /**
     * With the keep option left as it comes, the session survives a restart and lands on Today.
     */
    @Test fun sessionSurvivesRestartOnlyWhenKept() {
        app.signIn("olivia", "salon-pass")
        app.restart()
        assertTrue(app.sees("Today"))
    }

    @Test fun aKeptCookieKeepsItsExpiryWhenLaterCookiesAreSaved() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Reads the "expiresAt" of the first entry in the saved jar, which is the "sid" cookie as
        // long as entries keep their insertion order.
        fun expiry() = JSONArray(context.getSharedPreferences("mfa_cookies", 0).getString("jar", null)).getJSONObject(0).getLong("expiresAt")
        val store = PersistentCookieStore(context)
        store.add(URI("https://app.example/"), HttpCookie("sid", "a").apply { maxAge = 3600 })
        val first = expiry()
        // The 20 ms gap means an expiry recomputed from maxAge at the second save would differ
        // from the first.
        Thread.sleep(20)
        store.add(URI("https://app.example/"), HttpCookie("other", "b").apply { maxAge = 60 })
        assertEquals(first, expiry())
        // A fresh store loads the saved jar and then saves it again, and the kept expiry must
        // survive that round too.
        PersistentCookieStore(context).add(URI("https://app.example/"), HttpCookie("third", "c").apply { maxAge = 60 })
        assertEquals(first, expiry())
    }

    @Test fun sessionNotKeptEndsWithTheApp() {
        app.launch()
        app.tap("I'm an artist or salon")
        app.type("Email or username", "olivia")
        app.type("Password", "salon-pass")
        // Tapping the option turns it off; sessionSurvivesRestartOnlyWhenKept shows that it is on
        // when left untouched.
        app.tap("Keep me signed in")
        app.tap("Sign in")
        assertTrue(app.sees("Today"))
        app.restart()
        assertTrue(app.sees("Owner, artist, reception or staff"))
    }

    @Test fun googleSignsInWithTheAccountsPalette() {
        app.launch()
        app.tap("I book appointments")
        app.tap("Continue with Google")
        // The Google flow starts on the studio's auth page with app=1 in the query.
        assertTrue(app.browser()!!.startsWith("https://studio.example/auth/google.php?start=1&app=1"))
        assertTrue(app.sees("Messages"))
        // The account's palette is applied once the sign-in completes.
        assertEquals("pink", MFA.palette)
    }

    @Test fun appleForANewPersonGoesToSignUpAndACancelledSignInSaysSo() {
        app.launch()
        app.tap("I book appointments")
        app.tap("Continue with Apple")
        // The Apple identity is not tied to any account, so the app offers to sign up with it.
        app.browser()
        assertTrue(app.sees("Signing up with the account you just approved"))
        app.back()
        app.tap("Continue with Google")
        // The "deny=1" query makes this sign-in come back refused, which the message below names.
        app.browser("deny=1")
        assertTrue(app.sees("Sign-in with google was cancelled."))
    }

    @Test fun savedPaletteIsAppliedAtLaunchAndForgotPasswordOpensItsPage() {
        // commit writes synchronously, so the palette is stored before the app reads it at launch.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("mfa_ui", 0).edit().putString("palette", "grey").commit()
        app.launch()
        assertEquals("grey", MFA.palette)
        app.tap("I'm an artist or salon")
        app.tap("Forgot password?")
        // Forgot password goes outside the app, and opened gives the address that was handed off.
        assertEquals("https://studio-booking.example/forgot-password", app.opened())
    }
}
