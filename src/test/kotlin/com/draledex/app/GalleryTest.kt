/*
 * Photos and packages (Account → "Photos", "Packages"): the gallery's meter, full-screen view,
 * adding several, captions and deletes; the packages' list, editor, photos and sale switch, and the
 * booking page that offers only those on sale, against the backend stand-in.
 */
package com.draledex.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import java.io.File
import kotlinx.coroutines.runBlocking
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
 * Robolectric runs the app's Compose UI on the JVM, so every test here drives the screens without
 * a device or emulator.
 */
@RunWith(RobolectricTestRunner::class)
// No width or density qualifier: with one, a dialog with a text field (the caption) never idles under Robolectric.
@Config(qualifiers = "h1280dp")
class GalleryTest {
    private val compose = createEmptyComposeRule()
    /**
     * RuleChain applies StandIn outside the compose rule, so StandIn is in place before the
     * compose rule starts and is torn down after it finishes, around each test.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    /**
     * The App is built lazily, on first use inside a test, after both rules have been applied. A
     * plain initializer would run when the class is constructed, before the rules.
     */
    private val app by lazy { App(compose) }

    /** A picked image: a copy of the app's icon, or an empty file. */
    private fun photo(empty: Boolean = false) = File.createTempFile("photo", ".png").apply {
        // The icon path is relative to the working directory, so the test must run from the module
        // folder. The empty variant is the unreadable pick used in the refusal test.
        writeBytes(if (empty) ByteArray(0) else File("src/main/res/mipmap/ic_launcher_round.png").readBytes()); deleteOnExit()
    }

    /** Signs in ([id] of the salon, else the client Ana) and opens Account → [row]. */
    private fun signIn(id: String, password: String, row: String? = null) {
        // Only the id "ana" signs in on the client side; every other id picks the artist-or-salon
        // side.
        app.signIn(id, password, if (id == "ana") "I book appointments" else "I'm an artist or salon")
        if (row != null) { app.tap("Account"); app.tap(row) }
    }

    private fun owner(row: String) = signIn("olivia", "salon-pass", row)
    /**
     * Polls the screen for up to 5000 ms and fails with a timeout if the text never shows; it is
     * used for results that follow a pick.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) { app.sees(text) }

    @Test fun photosShowTheMeterOpenFullScreenAndSeveralAreAdded() {
        owner("Photos")
        assertTrue(app.sees("2 of 40 photos"))
        // The meter counts against 40: two seeded photos leave 40 − 2 = 38 slots, and after two
        // more picks it reads 4 photos and 36 slots.
        assertTrue(app.sees("38 slots left"))
        // Calls the API directly and loads each photo's thumbnail with the app's loader. The
        // caption names the failing photo, and a photo with no thumb fails on the !!.
        runBlocking { Api.gallery() }.photos.forEach { assertNotNull(it.caption, runBlocking { loadRemoteImage(it.thumb!!) }) } // the seed's are images too
        app.tap("Balayage")
        assertTrue(app.sees("Close"))
        app.tap("Close")
        assertFalse(app.sees("Close"))
        app.tap("Add photos")
        app.pick(photo(), photo())
        waitFor("4 of 40 photos")
        assertTrue(app.sees("36 slots left"))
    }

    @Test fun aCaptionIsSavedAndAPhotoDeletedOnlyAfterItsConfirm() {
        owner("Photos")
        app.tap("⋮")
        app.tap("Edit caption")
        // screen() is matched item by item, so this passes only if the padded text is saved and
        // shown trimmed to exactly "Soft waves".
        app.type("Caption", "  Soft waves ")
        app.tap("Save")
        assertTrue(app.screen().contains("Soft waves"))
        app.tap("⋮")
        app.tap("Delete photo")
        // Cancel leaves the count at 2; only the confirming Delete removes the photo, and that
        // photo takes its caption with it.
        app.tap("Cancel")
        assertTrue(app.sees("2 of 40 photos"))
        app.tap("⋮")
        app.tap("Delete photo")
        app.tap("Delete")
        assertTrue(app.sees("1 of 40 photos"))
        assertFalse(app.sees("Soft waves"))
    }

    @Test fun theTeamOnlyViewsThePhotos() {
        signIn("sam", "staff-pass", "Photos")
        assertTrue(app.sees("The owner manages the gallery."))
        assertTrue(app.sees("2 of 40 photos"))
        assertFalse(app.sees("Add photos"))
        assertFalse(app.sees("⋮"))
    }

    @Test fun aPhotoThatCannotBeReadIsRefusedAndNothingIsAdded() {
        owner("Photos")
        app.tap("Add photos")
        // A zero-byte file is refused with a message, and the meter stays at 2.
        app.pick(photo(empty = true))
        assertTrue(app.sees("That photo could not be read."))
        assertTrue(app.sees("2 of 40 photos"))
    }

    @Test fun aPackageIsCreatedKeptOpenForPhotosThenEdited() {
        owner("Packages")
        assertTrue(app.sees("Cut & colour"))
        assertTrue(app.sees("Haircut · Colour"))
        app.tap("+ New package")
        app.type("Name", "Colour refresh")
        app.type("Details", "Colour and a trim.")
        app.type("Price", "100")
        app.tap("Haircut")
        app.tap("Colour")
        // On the new-booking form Haircut and Colour cost $45 + $90 = $135, so a $100 price shows
        // clients saving $35.
        assertTrue(app.sees("Clients save $35"))
        app.tap("Save")
        // A new package stays open with its id, so that photos can be added.
        assertTrue(app.sees("+ Add a photo"))
        assertTrue(app.sees("Take off sale"))
        app.back()
        assertTrue(app.sees("Colour refresh"))
        app.tap("Colour refresh")
        app.type("Name", "Colour & trim")
        app.tap("Save")
        // An edit closes.
        assertTrue(app.sees("Colour & trim"))
        assertFalse(app.sees("Colour refresh"))
    }

    @Test fun theEditorsChecksHold() {
        owner("Packages")
        app.tap("+ New package")
        app.type("Name", "Quick one")
        app.tap("Save")
        // The price is checked before the services: with only a name the price message shows, and
        // once a price is typed the services message does.
        assertTrue(app.sees("Set a price for the package."))
        app.type("Price", "20")
        app.tap("Save")
        assertTrue(app.sees("Tick the services that go in it."))
        app.back()
        // Going back after the failed saves keeps nothing, so "Quick one" is not in the list.
        assertFalse(app.sees("Quick one"))
    }

    @Test fun aPackagePhotoIsAddedAndRemoved() {
        owner("Packages")
        app.tap("Cut & colour")
        // Package photos are capped at 6. The ✕ removes the added photo, and the list row counts 0
        // photos again.
        assertTrue(app.sees("Photos · 0 of 6"))
        app.tap("+ Add a photo")
        app.pick(photo())
        waitFor("Photos · 1 of 6")
        app.tap("✕")
        assertTrue(app.sees("Photos · 0 of 6"))
        app.back()
        assertTrue(app.sees("0 photos"))
    }

    @Test fun aPackageOffSaleLeavesTheBookingPageUntilItIsPutBack() {
        owner("Packages")
        app.tap("Cut & colour")
        app.tap("Take off sale")
        assertTrue(app.sees("Off sale"))
        // An off-sale package stays in the owner's list, so it can be reopened and switched back.
        // It is left off sale before signing out.
        app.tap("Cut & colour")
        app.tap("Put back on sale")
        assertFalse(app.sees("Off sale"))
        app.tap("Cut & colour")
        app.tap("Take off sale")
        app.back()
        app.signOut()
        signIn("ana", "client-pass")
        app.tap("Book")
        app.tap("Glow Salon")
        assertTrue(app.sees("Haircut"))
        // As Ana, Glow Salon's booking page still lists the Haircut service but not the off-sale
        // package.
        assertFalse(app.sees("Cut & colour"))
    }
}
