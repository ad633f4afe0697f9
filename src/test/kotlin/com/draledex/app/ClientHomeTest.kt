/*
 * The client's Home and Book tabs through MainActivity against the backend stand-in: my shops and
 * upcoming bookings, moving a booking, the directory, adding a shop by handle or by its QR code
 * (the camera stand-in), and the team's own code and link.
 */
package com.draledex.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.draledex.standin.Backend
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ClientHomeTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    private val app by lazy { App(compose) }
    /**
     * Service lines on a booking page read like "Long hair · 60 min · $60", so finding this
     * fragment shows that a shop's page is open.
     */
    private val bookingPage = " min · $" // a service line on the shop's booking page

    @Test fun homeShowsMyShopsAndUpcomingBookingsAndAShopOpensItsPage() {
        app.signIn("ana", "client-pass", "I book appointments")
        listOf("Haircut", "Tue 15 Jan 2030, 10:00", "Colour", "Wed 16 Jan 2030, 14:00", "Glow Salon", "Polish Nail Bar")
            .forEach { assertTrue(it, app.sees(it)) }
        app.tap("Polish Nail Bar")
        assertTrue(app.sees(bookingPage))
    }

    @Test fun aBookingMovesToAFreeTime() {
        app.signIn("ana", "client-pass", "I book appointments")
        app.tap("Tue 15 Jan 2030, 10:00") // not today's haircut, upcoming before 09:30
        // The dialog keeps the date and changes only the time, from 10:00 to 11:00 on the same
        // day.
        app.type("Time", "11:00")
        app.tap("Move")
        assertTrue(app.sees("Moved to Tue 15 Jan 2030, 11:00."))
        app.tap("OK")
        assertTrue(app.sees("Tue 15 Jan 2030, 11:00"))
        assertFalse(app.sees("Tue 15 Jan 2030, 10:00"))
    }

    @Test fun aTakenBlockedOrClosedTimeIsRefusedAndABadOneCannotBeSent() {
        // Block and booking are edited before sign-in, so the first load already sees them: with
        // 90 minutes, a move to 10:45 runs to 12:15 and overlaps the 12:00–13:00 block.
        Backend.list("blocks").first().put("date", "2030-01-15") // Sam's training, 12:00–13:00
        Backend.list("bookings").first { it.optInt("id") == 1 }.put("minutes", 90) // as booked, not the menu's 45
        app.signIn("ana", "client-pass", "I book appointments")
        app.tap("Tue 15 Jan 2030, 10:00")
        app.type("Time", "10:45")
        app.tap("Move")
        assertTrue(app.sees("That time is blocked. Pick another."))
        app.type("Date", "2030-01-16")
        // 14:30 on Wednesday 16 January falls within the Colour booking that starts at 14:00 that
        // day.
        app.type("Time", "14:30")
        app.tap("Move")
        assertTrue(app.sees("That time is taken. Pick another."))
        // With Tuesday the 15th, 20 January 2030 is a Sunday, a day the shop is shut.
        app.type("Date", "2030-01-20")
        app.tap("Move")
        assertTrue(app.sees("Glow Salon is closed that day."))
        // "9am" is not a time in hh:mm form, so Move must not go through; Back then leaves the
        // booking at 10:00.
        app.type("Time", "9am")
        app.tap("Move")
        assertFalse(app.sees("Pick a date"))
        app.back()
        assertTrue(app.sees("Tue 15 Jan 2030, 10:00"))
    }

    @Test fun bookTabFindsByNameOrTownFiltersByCategoryAndOpensOne() {
        app.signIn("ana", "client-pass", "I book appointments")
        app.tap("Book")
        app.tap("Tattoo")
        assertTrue(app.sees("Ink by Jo"))
        assertFalse(app.sees("Glow Salon"))
        app.tap("All")
        // "austin" matches shops by town, and → sends the search.
        app.type("Search by name or town", "austin")
        app.tap("→")
        assertTrue(app.sees("Glow Salon"))
        assertFalse(app.sees("Ink by Jo"))
        app.tap("Polish Nail Bar")
        assertTrue(app.sees(bookingPage))
    }

    @Test fun aSearchThatMatchesNobodySaysSo() {
        app.signIn("ana", "client-pass", "I book appointments")
        app.tap("Book")
        app.type("Search by name or town", "Paris")
        app.tap("→")
        assertTrue(app.sees("Nobody matched. Try a different name, or a town."))
    }

    @Test fun aShopAddedByHandleJoinsMyShopsAndOpens() {
        app.signIn("ana", "client-pass", "I book appointments")
        assertFalse(app.sees("Ink by Jo"))
        app.tap("Add a shop")
        // The handle is typed with an @ and surrounding spaces, yet it still finds Ink by Jo, and
        // the shop stays in my shops after Back.
        app.type("@handle", " @InkByJo ")
        app.tap("Find")
        assertTrue(app.sees(bookingPage))
        app.back()
        assertTrue(app.sees("Ink by Jo"))
    }

    @Test fun aFailedSearchShowsItsErrorBelowTheResults() {
        app.signIn("ana", "client-pass", "I book appointments")
        app.tap("Book")
        app.backendDown()
        // The search fails while the earlier results stay on screen; the error text is matched as
        // a substring.
        app.tap("→")
        assertTrue(app.sees("Glow Salon"))
        compose.onNodeWithText("Can't reach DraleDex", substring = true).assertIsDisplayed()
    }

    @Test fun aShopWithARatingButNoStarsHasNoStars() {
        // A rating with a count but no stars gives no star value, while a present 4.5 is kept.
        assertEquals(null, Artist.from(JSONObject("{\"rating\":{\"count\":0}}")).ratingStars)
        assertEquals(4.5, Artist.from(JSONObject("{\"rating\":{\"stars\":4.5,\"count\":2}}")).ratingStars)
    }

    @Test fun anUnknownHandleShowsTheErrorAndABlankOneCannotBeSent() {
        app.signIn("ana", "client-pass", "I book appointments")
        app.tap("Add a shop")
        app.type("@handle", "   ")
        // A handle of spaces only sends nothing, so no not-found message appears; a real unknown
        // handle then does show one.
        app.tap("Find")
        assertFalse(app.sees("Nobody on DraleDex"))
        app.type("Or type their handle", "@nobody")
        app.tap("Find")
        assertTrue(app.sees("Nobody on DraleDex goes by @nobody."))
    }

    @Test fun aScannedCodeAddsTheShopAndAFailedScanHintsAtTheHandle() {
        app.signIn("ana", "client-pass", "I book appointments")
        app.tap("Add a shop")
        app.tap("Scan their QR code")
        // With no scan queued, the first tap shows the hint; app.scan queues a link, and the
        // second tap opens that shop's page.
        assertTrue(app.sees("This phone can't scan codes here — type their handle instead."))
        app.scan("https://pages.example/inkbyjo")
        app.tap("Scan their QR code")
        assertTrue(app.sees(bookingPage))
        app.back()
        assertTrue(app.sees("Ink by Jo"))
    }

    @Test fun aFailedLoadShowsTheError() {
        app.signIn("ana", "client-pass", "I book appointments")
        // The reset drops the server's session, so reloading Home after the tab switch fails with
        // the sign-in message.
        Backend.reset() // the session ends on the server
        app.tap("Book")
        app.tap("Home")
        assertTrue(app.sees("Please sign in again."))
    }

    @Test fun myQrShowsTheCodeSharesTheLinkAndCopiesTheHandle() {
        app.signIn("olivia", "salon-pass", "I'm an artist or salon")
        app.tap("Account")
        app.tap("QR code & link")
        assertTrue(app.sees("Glow Salon"))
        assertTrue(app.sees("@glow"))
        app.tap("Share your link")
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The share button starts a chooser, and the intent it wraps carries the link as
        // EXTRA_TEXT.
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Book with Glow Salon: https://pages.example/glow", send.getStringExtra(Intent.EXTRA_TEXT))
        app.tap("Copy your handle")
        val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("@glow", clip.primaryClip!!.getItemAt(0).text)
        assertTrue(app.sees("✓ Copied"))
        // The code shown is a PNG that a scanner reads as the link.
        val png = ImageIO.read(URL(runBlocking { Api.myQr() }.qr))
        val pixels = IntArray(png.width * png.height).also { png.getRGB(0, 0, png.width, png.height, it, 0, png.width) }
        assertEquals("https://pages.example/glow", MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(png.width, png.height, pixels)))).text)
    }
}
