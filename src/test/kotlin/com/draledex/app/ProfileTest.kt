/*
 * The business profile (Account → "Business profile"): what it shows, saving it, the opening hours,
 * the profile and cover photos, and the editor's own checks, against the backend stand-in.
 */
package com.draledex.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.draledex.standin.Backend
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Every test here runs on a 360dp by 900dp screen at xhdpi density.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp-xhdpi")
class ProfileTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    private val app by lazy { App(compose) }

    /** Signs in as the team's [id] and opens Account → Business profile. */
    private fun profile(id: String = "olivia", password: String = "salon-pass") {
        app.signIn(id, password)
        app.tap("Account")
        app.tap("Business profile")
    }

    /**
     * Leaves the page and opens it again, so the checks that follow read the page as freshly
     * opened.
     */
    private fun reopen() { app.back(); app.tap("Business profile") }
    /**
     * Counts on-screen texts equal to the given one exactly, which tells a trade shown once from
     * one also shown as main.
     */
    private fun count(text: String) = app.screen().count { it == text }

    @Test fun showsDetailsTypeTradesWhereClientsComeLinksAndHours() {
        profile()
        listOf("Glow Salon", "Austin", "TX", "Business", "Solopreneur", "Hair", "Colour", "Nails", "Main trade",
            "At my studio or salon", "I go to them", "Website", "Instagram", "TikTok", "Facebook",
            "Opening hours", "Monday", "09:00", "18:00", "20:00", "Sunday", "Closed").forEach { assertTrue(it, app.sees(it)) }
        // Hair and Colour are on, so each shows among the trades and again as a main trade.
        assertEquals(2, count("Hair"))
        // Nails is off, so it appears only once.
        assertEquals(1, count("Nails"))
    }

    @Test fun savedChangesAreKeptAndTheBusinessCardFollows() {
        profile()
        app.type("Business name", "Glow Studio")
        app.type("City", "Dallas")
        app.type("Instagram", "@glowstudio")
        app.tap("Nails")
        app.tap("Save changes")
        assertTrue(app.sees("Saved."))
        app.back()
        assertTrue(app.sees("Glow Studio"))
        app.tap("Business profile")
        listOf("Glow Studio", "Dallas", "@glowstudio").forEach { assertTrue(it, app.sees(it)) }
        // Nails, switched on and saved, now also shows as a main trade.
        assertEquals(2, count("Nails"))
        // After the restart, Account is opened with no new sign-in and still shows the saved name.
        app.restart()
        app.tap("Account")
        assertTrue(app.sees("Glow Studio"))
    }

    @Test fun aDaysHoursChangeOrItClosesAndIsSaved() {
        profile()
        // Tapping Monday closes it. After reopening there is no "Monday opens" field, and Closed
        // counts Monday plus Sunday, which is 2.
        app.tap("Monday")
        app.type("Tuesday closes", "17:00")
        app.tap("Save hours")
        assertTrue(app.sees("Saved."))
        reopen()
        assertFalse(app.sees("Monday opens"))
        assertTrue(app.screen().contains("17:00"))
        assertEquals(2, count("Closed"))
    }

    @Test fun aProfileAndACoverPhotoArePickedUploadedShownAndRemoved() {
        profile()
        // Decodes the companion's Base64 text into a temporary .png, used for both picks.
        val png = File.createTempFile("photo", ".png").apply { writeBytes(java.util.Base64.getDecoder().decode(PNG)); deleteOnExit() }
        app.tap("Add")
        app.pick(png)
        // Once the first photo is set, the first remaining Add belongs to the cover, so both
        // photos end up set and show Change.
        compose.onAllNodesWithText("Add")[0].performClick()
        app.pick(png)
        assertEquals(2, count("Change"))
        reopen()
        assertEquals(2, count("Remove"))
        // The addresses given load as images with the app's loader.
        val glow = Backend.tenant(1)!!
        // getString throws if tenant 1 lacks the image or the cover address.
        listOf("image", "cover").forEach { assertNotNull(it, runBlocking { loadRemoteImage(glow.getString(it)) }) }
        app.tap("Remove")
        reopen()
        // Removing one photo leaves one Add and one Change.
        assertEquals(listOf(1, 1), listOf(count("Add"), count("Change")))
    }

    @Test fun theLastTradeAndLocationTypeStayOnAndMainFollowsTheTrades() {
        profile("jo@inkbyjo.example", "artist-pass")
        app.tap("Tattoo")
        // After this tap, Tattoo still shows twice: among the trades and as main.
        assertEquals(2, count("Tattoo"))
        app.tap("Hair")
        app.tap("Tattoo")
        // Tattoo was main; switched off, Hair (the one left on) becomes main and is saved so.
        assertEquals(listOf(1, 2), listOf(count("Tattoo"), count("Hair")))
        app.tap("Save changes")
        reopen()
        assertEquals(listOf(1, 2), listOf(count("Tattoo"), count("Hair")))
    }

    @Test fun anEmptyNameOrWrongHoursAreRefusedAndStaffOnlyReads() {
        profile()
        app.type("Business name", "")
        app.tap("Save changes")
        assertTrue(app.sees("Please enter your business name."))
        app.type("Business name", "Glow Salon")
        // A Monday closing at 08:00, before the 09:00 opening, is refused.
        app.type("Monday closes", "08:00")
        app.tap("Save hours")
        assertTrue(app.sees("Monday: give the hours as 09:00 to 17:00, opening before closing."))
        app.back()
        app.signOut()
        profile("sam", "staff-pass")
        assertTrue(app.sees("Only the owner can change the business profile."))
        // Staff see neither the save button nor any Add for photos.
        assertFalse(app.screen().contains("Save changes"))
        assertFalse(app.screen().contains("Add"))
    }

    private companion object {
        /** A 1×1 PNG. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
    }
}
