/*
 * The team's new booking: the form with its hours, totals, team and contact, the booking shown in
 * the Appointments tab, a clash with a booking or blocked time (add anyway, or the waitlist), the
 * form's own checks and a failed call, and the day's booked times and who is free now.
 */
package com.draledex.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.draledex.standin.Backend
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1280dp")
class NewBookingTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    private val app by lazy { App(compose) }
    private val tomorrow = LocalDate.now().plusDays(1).toString()

    /** Signs in on the team side and opens the new-booking form from the Appointments tab. */
    private fun newBooking(id: String = "olivia", password: String = "salon-pass") {
        app.signIn(id, password)
        app.tap("Appointments")
        app.tap("New booking")
    }

    /** Fills the form for [name] with Sam at [time] ([date] when given) for [services]. */
    private fun fill(time: String, name: String, vararg services: String, date: String? = null) {
        date?.let { app.type("Day (yyyy-mm-dd)", it) }
        app.type("Time (24h)", time)
        services.forEach { app.tap(it) }
        app.tap("Sam Staff")
        app.type("Name", name)
    }

    @Test fun bookingIsMadeAndShowsWithAllItsServicesInTheCalendarTheListAndTheClientsPage() {
        newBooking()
        fill("16:00", "Kai Moss", "Haircut", "Colour")
        assertTrue(app.sees("2 selected · $135 · 135 min"))
        app.type("Phone", "512-555-0101")
        app.type("Email", "kai@mail.example")
        app.type("Notes", "First visit")
        app.tap("Book")
        assertTrue(app.sees("Block time") && app.sees("Kai Moss") && app.sees("Haircut + Colour"))
        app.tap("List")
        listOf("Kai Moss", "Haircut + Colour", "135 min", "$135").forEach { assertTrue(it, app.sees(it)) }
        app.tap("Clients")
        app.tap("Kai Moss")
        assertTrue(app.sees("Haircut + Colour") && app.sees("$135"))
    }

    @Test fun aClashAsksThenAddsAnywayOrPutsTheClientOnTheWaitlist() {
        newBooking()
        fill("09:45", "Kai Moss", "Haircut")
        app.tap("Book")
        assertTrue(app.sees("Double booking"))
        assertTrue(app.sees("Sam Staff already has Haircut with Ana Client at 09:30."))
        app.tap("Add anyway")
        assertTrue(app.sees("Block time") && app.sees("Kai Moss"))
        // Sam's training is blocked time tomorrow.
        app.tap("New booking")
        fill("12:30", "Lia Fox", "Haircut", date = tomorrow)
        app.tap("Book")
        assertTrue(app.sees("Sam Staff is blocked 12:00–13:00 (Training)."))
        app.tap("Join waitlist")
        assertTrue(app.sees("That time is full — waitlisted"))
        assertTrue(app.sees("Lia Fox is on the waitlist for"))
        app.tap("OK")
        assertTrue(app.sees("Block time"))
        assertFalse(app.sees("Lia Fox"))
    }

    @Test fun theFormsChecksHoldAndAFailedCallIsShown() {
        newBooking()
        fill("16:00", "Kai Moss")
        app.tap("Book") // no service: the button does nothing
        assertTrue(app.sees("Pick one or more. They become a single appointment."))
        app.tap("Haircut")
        app.type("Time (24h)", "9:30")
        app.tap("Book") // a time out of shape
        assertTrue(app.sees("1 selected · $45 · 45 min"))
        app.type("Time (24h)", "16:00")
        app.type("Name", " ")
        app.tap("Book") // a blank name
        assertTrue(app.sees("1 selected"))
        app.type("Name", "Kai Moss")
        app.backendDown()
        app.tap("Book")
        assertTrue(app.sees("Can't reach DraleDex"))
        assertTrue(app.sees("1 selected"))
    }

    @Test fun theFormShowsTheHoursTheDaysBookedTimesAndWhoIsFreeNow() {
        // Ink by Jo open all day, every day, so who is free does not hang on the hour.
        Backend.tenant(2)!!.put("hours", JSONArray((0..6).map { JSONObject().put("day", it).put("from", "00:00").put("to", "23:59") }))
        Backend.add("bookings", JSONObject().put("tenantId", 2).put("customer", JSONObject().put("name", "Kai Moss"))
            .put("serviceId", 3).put("staffId", 4).put("date", tomorrow).put("time", "14:00").put("status", "confirmed"))
        newBooking("jo@inkbyjo.example", "artist-pass")
        assertTrue(app.sees("Open 00:00–23:59"))
        assertTrue(app.sees("Jo Artist") && !app.sees("Lee Guest")) // Lee is inactive
        assertFalse(app.sees("Kai Moss"))
        app.type("Day (yyyy-mm-dd)", tomorrow)
        assertTrue(app.sees("14:00 · Small tattoo · Kai Moss"))
        assertTrue(app.sees("60 min"))
    }
}
