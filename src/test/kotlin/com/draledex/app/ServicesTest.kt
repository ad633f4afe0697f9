/*
 * Services & prices, as the owner Olivia (and staff Sam) use it against the backend stand-in: the
 * list with archived services, adding and editing (seen on the booking page), archive and restore,
 * the ready-made catalogue, a service's photo, the editor's checks and failed calls.
 */
package com.draledex.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.draledex.standin.Backend
import com.draledex.standin.objects
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test signs in to the Glow salon with the seeded accounts and drives Account → Services &
 * prices. It then checks what the screen lists and, through stored, what Backend keeps for the
 * tenant whose slug is "glow".
 */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * An empty compose rule launches no activity by itself, so App starts the activity when a test
     * first uses it.
     */
    private val compose = createEmptyComposeRule()
    /**
     * RuleChain makes StandIn the outer rule, so it is set up before the compose rule and torn
     * down after it, and Backend is ready before any screen runs.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    /**
     * Lazy, so App is built inside the test body, after both rules are applied, rather than when
     * JUnit constructs the test instance.
     */
    private val app by lazy { App(compose) }

    /** Signs in as [id] on the team side and opens Account → Services & prices. */
    private fun services(id: String = "olivia", password: String = "salon-pass") {
        // The defaults are the owner's login; staffSeeTheServicesButCannotChangeThem passes Sam's
        // instead.
        app.signIn(id, password)
        app.tap("Account")
        app.tap("Services & prices")
    }

    /** Where [text] stands among the screen's texts; live services come before "Archived". */
    private fun at(text: String) = app.screen().indexOf(text)

    /** Glow's stored service named [name]. */
    private fun stored(name: String) = Backend.list("tenants").first { it.optString("slug") == "glow" }
        .getJSONArray("services").objects().first { it.optString("name") == name }

    /**
     * The order check relies on at returning -1 for a missing text, so each text is first asserted
     * present by the loop above it.
     */
    @Test fun listShowsLiveAndArchivedServices() {
        services()
        // Each text is also the assertion message, so a failure names the text that was not seen.
        listOf("Haircut", "$45 · 45 min", "2 options", "Colour", "Perm", "Soft waves that last.", "15 min clean-up after", "Restore")
            .forEach { assertTrue(it, app.sees(it)) }
        // Colour stands before the "Archived" heading and Perm after it, so Colour is live and
        // Perm is archived.
        assertTrue(at("Colour") < at("Archived") && at("Archived") < at("Perm"))
    }

    @Test fun addAServiceAndEditOneAndTheBookingPageShowsThem() {
        services()
        app.tap("+ New service")
        app.type("Name", "Fringe trim")
        app.type("Description", "Between cuts.")
        app.type("Price", "12.50")
        app.type("Length (minutes)", "15")
        app.tap("Hair")
        app.tap("Save")
        // The price typed as "12.50" comes back formatted in the summary as "$12.50 · 15 min".
        assertTrue(app.sees("Fringe trim") && app.sees("Between cuts.") && app.sees("$12.50 · 15 min"))
        // Tapping the "Hair" chip stores the lower-case category "hair".
        assertEquals("hair", stored("Fringe trim").optString("category"))
        app.tap("Edit") // Haircut's
        app.type("Price", "50")
        app.type("Clean-up after (minutes)", "10")
        app.type("Hands-free after (minutes)", "20")
        app.type("Hands-free for (minutes)", "15")
        app.tap("Save")
        // Hands-free from minute 20 for 15 minutes ends at minute 35, inside Haircut's 45 minutes,
        // so this save is accepted; theEditorNeedsAName… shows the refused case.
        assertTrue(app.sees("$50 · 45 min") && app.sees("2 options · 15 min hands-free · 10 min clean-up after"))
        app.back()
        app.signOut()
        // The booking page is checked as a client, so the test signs out of the team side first.
        app.signIn("ana", "client-pass", "I book appointments")
        app.tap("Book")
        app.tap("Glow Salon")
        assertTrue(app.sees("Fringe trim") && app.sees("Haircut"))
        // Perm is archived, so clients are not offered it.
        assertFalse(app.sees("Perm"))
    }

    @Test fun archiveAServiceAndRestoreIt() {
        services()
        app.tap("Archive") // Haircut's
        // After archiving, Haircut's index lies past the "Archived" heading.
        assertTrue(at("Archived") < at("Haircut"))
        // optBoolean also yields false for a missing key, so this only shows that "active" is not
        // true.
        assertFalse(stored("Haircut").optBoolean("active"))
        app.tap("Restore") // Haircut's, the first archived
        // Perm still being listed shows that the restore touched only Haircut.
        assertTrue(at("Haircut") < at("Archived") && app.sees("Perm"))
    }

    @Test fun readyMadeCatalogueAddsACategoryAndOneService() {
        services()
        app.tap("Ready-made services")
        // One of the three ready-made services is already there and is marked "✓ Added", so two
        // are left to add.
        assertTrue(app.sees("2 to add of 3") && app.sees("Blow-dry") && app.sees("$35 · 30 min") && app.sees("✓ Added"))
        app.tap("Add all")
        // Adding the two missing services brings the count to "All 3 added".
        assertTrue(app.sees("Added 2 services.") && app.sees("All 3 added"))
        app.tap("More categories (3)")
        app.tap("Lashes")
        app.tap("Add")
        assertTrue(app.sees("Added. Change the price and length any time."))
        app.back() // system back returns to the list, not the Account home
        // These are the services added from both categories, now on the list that the back press
        // returns to.
        listOf("Blow-dry", "Deep conditioning", "$15.50 · 15 min", "Extra", "Lash lift").forEach { assertTrue(it, app.sees(it)) }
    }

    @Test fun aServicePhotoIsUploadedShownAndRemoved() {
        // A four-byte file is enough, because the upload is compared byte for byte below.
        val photo = File.createTempFile("service", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)); deleteOnExit() }
        services()
        app.tap("Edit")
        app.tap("Add")
        app.pick(photo)
        assertTrue(app.sees("Remove") && app.sees("Change"))
        // The stored image address is fetched and its bytes are compared with the picked file, so
        // the upload is checked through the copy that is served.
        assertArrayEquals(photo.readBytes(), URL(stored("Haircut").getString("image")).readBytes())
        app.tap("Remove")
        assertTrue(app.sees("Add") && !app.sees("Remove"))
        // isNull is true both for a JSON null and for a missing key.
        assertTrue(stored("Haircut").isNull("image"))
    }

    @Test fun theEditorNeedsANameAndRefusesHandsFreeBeyondTheLength() {
        services()
        app.tap("+ New service")
        app.type("Price", "20")
        app.type("Length (minutes)", "30")
        app.tap("Save") // disabled without a name
        // Save is disabled, so tapping it changes nothing, and the editor's "New service" title is
        // still among the screen texts.
        assertTrue(at("New service") >= 0)
        app.back()
        app.tap("Edit")
        // Hands-free from minute 40 for 10 minutes would end at minute 50, past Haircut's 45, so
        // the save is refused.
        app.type("Hands-free after (minutes)", "40")
        app.type("Hands-free for (minutes)", "10")
        app.tap("Save")
        assertTrue(app.sees("The hands-free time has to end within the service's length."))
        assertTrue(app.sees("Edit service"))
        // optInt defaults to 0, so this shows that no non-zero hands-free time was stored.
        assertEquals(0, stored("Haircut").optInt("handsFreeMinutes"))
    }

    @Test fun staffSeeTheServicesButCannotChangeThem() {
        services("sam", "staff-pass")
        assertTrue(app.sees("Haircut") && app.sees("Perm"))
        // None of the editing controls may appear for staff; each missing text is the failure
        // message.
        listOf("Edit", "Archive", "Restore", "+ New service", "Ready-made services").forEach { assertFalse(it, at(it) >= 0) }
    }

    @Test fun failedCallsShowTheServersMessage() {
        services()
        Backend.reset() // the session ends on the server
        app.tap("Archive")
        // The archive fails with the server's message, and Haircut stays above "Archived", still
        // live.
        assertTrue(app.sees("Please sign in again.") && at("Haircut") < at("Archived"))
        app.back()
        app.tap("Services & prices")
        // Reopening the screen with the session gone shows the message and no list.
        assertTrue(app.sees("Please sign in again.") && !app.sees("Haircut"))
    }
}
