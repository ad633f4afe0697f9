/*
 * No-show protection against the backend stand-in: the owner's settings and policy, changing and
 * saving them, the deposit a client is then asked for on the booking page, and the refusals (an
 * amount out of range, a plan without deposits).
 */
package com.draledex.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.draledex.standin.Backend
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DepositsTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    private val app by lazy { App(compose) }

    /** The owner [id] opens No-show protection from the Account tab. */
    private fun open(id: String = "olivia", password: String = "salon-pass") {
        app.signIn(id, password)
        app.tap("Account")
        app.tap("No-show protection")
    }

    private val glowDeposit get() = Backend.tenant(1)!!.getJSONObject("deposit")

    @Test fun ownerSeesTheSettingsAndThePolicy() {
        open()
        listOf("$10", "no-show deposit", "Who gets asked", "Only people who have not turned up for YOU before.",
            "Always require a deposit", "How strict", "After 1 no-show", "The deposit holds your time and comes off the price.",
            "Lost slot time to no-shows: 1 booking(s) · $45").forEach { assertTrue(it, app.sees(it)) }
    }

    @Test fun changeEverythingSaveAndSeeItAgain() {
        open()
        app.tap("+") // the amount's stepper moves the amount that Save sends
        app.tap("+")
        app.tap("If they have any record")
        app.tap("Repeatedly")
        app.tap("Auto-charge the deposit")
        app.tap("Prefer \"save card on file\"")
        app.type("Shown to clients", "Comes off the price.")
        app.type("Blank = the standard deposit wording", "A deposit holds your time.")
        app.tap("Save")
        assertTrue(app.sees("Saved."))
        app.back()
        app.tap("No-show protection")
        listOf("$20", "Anyone with a no-show record", "Comes off the price.", "A deposit holds your time.").forEach { assertTrue(it, app.sees(it)) }
        val d = glowDeposit
        assertEquals(listOf(2000, "network", "high", true, false), listOf(d.optInt("amountCents"), d.optString("mode"),
            d.optString("tier"), d.optBoolean("autoChargeOnNoShow"), d.optBoolean("preferSaveWhenDeclined")))
    }

    @Test fun aClientIsAskedForTheDepositAsTheSettingsSay() {
        open()
        app.type("Amount (USD)", "25")
        app.tap("If they have any record")
        app.tap("Only when a guest booked before")
        app.tap("Save")
        app.back()
        app.signOut()
        app.signIn("ben", "client-pass", "I book appointments") // Ben no-showed at Ink by Jo
        app.tap("Book")
        app.tap("Glow Salon")
        assertTrue(app.sees("asks for a $25 deposit"))
        app.tap("Colour")
        // Tomorrow, or the day after when tomorrow is Sunday (closed): free times whatever the hour.
        repeat(if (LocalDate.now().plusDays(1).dayOfWeek == DayOfWeek.SUNDAY) 2 else 1) { app.tap("Next day") }
        val time = app.screen().first { it.matches(Regex("\\d\\d:\\d\\d")) }
        app.tap(time)
        app.tap("Book $time")
        assertTrue(app.opened()!!.endsWith("cents=2500"))
        glowDeposit.put("mode", "own") // Ben has no record here, so he is not asked
        app.tap("Done")
        app.back()
        app.tap("Glow Salon")
        assertFalse(app.sees("deposit"))
    }

    @Test fun anAmountOutOfRangeAndAPlanWithoutDepositsAreRefused() {
        open()
        app.type("Amount (USD)", "1200")
        app.tap("Save")
        assertTrue(app.sees("Deposit amount must be between $0 and $1,000."))
        assertEquals(1000, glowDeposit.optInt("amountCents"))
        app.back()
        app.signOut()
        open("jo@inkbyjo.example", "artist-pass")
        assertTrue(app.sees("This feature requires a paid plan."))
        assertFalse(app.sees("Save"))
    }
}
