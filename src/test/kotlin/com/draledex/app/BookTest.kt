/*
 * A shop's booking page, as the client Ana uses it against the backend stand-in: the page, booking
 * a service (with option, extra, staff and day) and paying, a package, a time taken meanwhile, the
 * waitlist, a closed day, an unknown shop and closing the page.
 */
package com.draledex.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.draledex.standin.Backend
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    /**
     * Lazy, so App is only built inside a test body, after both rules are in place.
     */
    private val app by lazy { App(compose) }

    /** Days from today to the next day Glow is open (it closes on Sundays), from tomorrow on. */
    private val openDay = if (LocalDate.now().plusDays(1).dayOfWeek == DayOfWeek.SUNDAY) 2 else 1

    /** Ana signs in and opens the shop's booking page from the Book tab. */
    private fun open(name: String = "Glow Salon") {
        // The third argument is the role choice shown at sign-in, here the client's.
        app.signIn("ana", "client-pass", "I book appointments")
        app.tap("Book")
        app.tap(name)
    }

    /** Opens Haircut and moves to Glow's next open day. */
    private fun haircutOnOpenDay() {
        app.tap("Haircut")
        // The page opens on today, so openDay taps reach the first open day after it.
        repeat(openDay) { app.tap("Next day") }
    }

    @Test fun pageShowsServicesOptionsExtrasPackagesAndTeam() {
        open()
        listOf("Haircut", "Options: Short hair, Long hair", "Extras: Beard trim, Hair wash", "Colour", "Cut & colour",
            "Haircut + Colour", "save $15", "Olivia Owner, Sam Staff", "$10 deposit").forEach { assertTrue(it, app.sees(it)) }
    }

    @Test fun bookAServiceThenPayAndTheTimeIsTaken() {
        open()
        haircutOnOpenDay()
        // The day header uses the short US form, for example "Mon 6 Jan".
        assertTrue(app.sees(LocalDate.now().plusDays(openDay.toLong()).format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.US))))
        // Long hair at $60 plus a $15 Beard trim makes the 75 min and $75 checked later, while the
        // payment link asks only the $10 deposit, hence cents=1000.
        app.tap("Long hair · 60 min · $60")
        app.tap("Beard trim +$15")
        app.tap("Sam Staff")
        app.tap("10:00")
        app.tap("Book 10:00")
        assertTrue(app.sees("You're booked"))
        assertTrue(app.sees("Haircut (Long hair) + Beard trim"))
        assertTrue(app.opened()!!.matches(Regex("https://pay.example/booking/\\d+\\?cents=1000")))
        app.tap("Done")
        // Opening the same day again with Sam Staff must no longer offer the 10:00 just booked,
        // while 13:00 is still free.
        haircutOnOpenDay()
        app.tap("Sam Staff")
        assertFalse(app.sees("10:00"))
        assertTrue(app.sees("13:00"))
    }

    @Test fun theBookingShowsItsServicesPriceAndLengthAndAsksItsDeposit() {
        open()
        haircutOnOpenDay()
        app.tap("Long hair · 60 min · $60")
        app.tap("Beard trim +$15")
        app.tap("10:00")
        app.tap("Book 10:00")
        app.tap("Done")
        app.tap("‹ Back")
        app.tap("Appointments")
        // The booking row sums option and extra: 60 + 15 minutes makes 75 min, and $60 + $15 makes
        // $75.
        listOf("Haircut (Long hair) + Beard trim", "75 min", "$75").forEach { assertTrue(it, app.sees(it)) }
        app.tap("Haircut (Long hair) + Beard trim")
        assertTrue(app.sees("Pay deposit · $10"))
    }

    @Test fun bookAPackage() {
        open()
        app.tap("Cut & colour")
        repeat(openDay) { app.tap("Next day") }
        app.tap("10:00")
        app.tap("Book 10:00")
        assertTrue(app.sees("You're booked"))
        assertTrue(app.sees("Cut & colour"))
        // The package's payment link asks 12000 cents.
        assertTrue(app.opened()!!.endsWith("cents=12000"))
    }

    @Test fun aReplyWithANullOrEmptyUrlHasNoPaymentLink() {
        // BookResult.from treats a JSON null url and an empty url alike: neither gives a payment
        // link.
        assertEquals(null, BookResult.from(JSONObject("{\"booked\":true,\"url\":null}")).url)
        assertEquals(null, BookResult.from(JSONObject("{\"booked\":true,\"url\":\"\"}")).url)
    }

    @Test fun aTimeTakenMeanwhileSaysSoAndTheTimesReload() {
        open()
        haircutOnOpenDay()
        app.tap("10:00")
        val day = LocalDate.now().plusDays(openDay.toLong()).toString()
        // Staff 1 and 3 are both given a confirmed hour at 10:00, which leaves nobody free at the
        // time already picked on screen.
        listOf(1, 3).forEach { staff -> // the whole team, booked by someone else
            Backend.add("bookings", JSONObject().put("tenantId", 1).put("staffId", staff).put("date", day).put("time", "10:00")
                .put("minutes", 60).put("status", "confirmed"))
        }
        app.tap("Book 10:00")
        assertTrue(app.sees("Sorry, that time was just taken. Please pick another."))
        // After the refusal the times reload without 10:00, and the picker shows its prompt again
        // with 11:00 still on offer.
        assertFalse(app.sees("10:00"))
        assertTrue(app.sees("Pick a time"))
        assertTrue(app.sees("11:00"))
    }

    @Test fun joinTheWaitlistThenLeaveIt() {
        open()
        app.tap("Haircut")
        app.tap("No time suits? Tell me when one opens")
        app.tap("Other days too")
        app.tap("Mon")
        app.tap("Morning")
        app.tap("7 days")
        app.type("Add a note", "Any Monday morning")
        app.tap("Put me on the list")
        assertTrue(app.sees("We'll tell you the moment a time opens for Haircut."))
        app.tap("Done")
        val until = LocalDate.now().plusDays(7).format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.US))
        // Seven days from today, in the short US form, end the Monday-mornings request, and the
        // note is stored as typed on the one waitlist record.
        assertTrue(app.sees("Mon until $until · mornings"))
        assertEquals("Any Monday morning", Backend.list("waitlist").single().optString("note"))
        app.tap("Leave the list")
        assertFalse(app.sees("Your waitlist"))
        assertTrue(Backend.list("waitlist").isEmpty())
    }

    @Test fun anEmptyWaitlistFormMeansAnyTimeThatDayAndCannotBeSentTwice() {
        open()
        app.tap("Haircut")
        app.tap("No time suits? Tell me when one opens")
        app.tap("Put me on the list")
        app.tap("Done")
        // Left untouched, the form asks for Haircut on today at any time, and sending the same
        // request again is refused.
        assertTrue(app.sees(LocalDate.now().format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.US)) + " · any time"))
        app.tap("No time suits? Tell me when one opens")
        app.tap("Put me on the list")
        assertTrue(app.sees("You're already on the list for that."))
    }

    @Test fun aClosedDaySaysWhy() {
        open()
        app.tap("Haircut")
        // 7 - value % 7 taps reach the next Sunday after today: from Monday (1) six taps, from
        // Saturday (6) one, from Sunday (7 % 7 = 0) seven; Earlier day then goes back to Saturday.
        repeat(7 - LocalDate.now().dayOfWeek.value % 7) { app.tap("Next day") } // the next Sunday, from tomorrow
        assertTrue(app.sees("Closed on Sundays."))
        app.tap("Earlier day")
        assertFalse(app.sees("Closed on Sundays."))
    }

    @Test fun closingThePageGoesBackToTheTab() {
        open()
        app.tap("Haircut")
        // Back closes the service and returns to the page with its Services list; ‹ Back then
        // leaves the page for the directory search.
        app.back()
        assertTrue(app.sees("Services"))
        app.tap("‹ Back")
        assertTrue(app.sees("Search by name or town"))
        assertFalse(app.sees("Services"))
    }
}
