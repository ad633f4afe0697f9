/*
 * A booking's detail through MainActivity against the backend stand-in: the client's Appointments
 * tab and their view (pay a quote or a deposit, cancel after the preview), the shop's view from
 * the calendar and the list, changing (with a clash), deleting, charging the card or a fee,
 * recording a card-machine payment, asking for a card; the roles and the failed calls. The solo
 * artist's bookings (Ink by Jo, client Ben) are seeded days from today.
 */
package com.draledex.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.draledex.standin.Backend
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Drives a booking's detail screens through the App helper, against bookings, cards and tenants
 * held in Backend's data, from the client's side and the shop's side. The StandIn rule wraps the
 * compose rule, and App is created lazily. Each test signs in through appointments, which the
 * client and shop helpers build on. It then reaches a row by the same text the list shows, and
 * whenOf builds that text for bookings placed a number of days from today. Some tests edit
 * Backend.data directly mid-test so that a charge or a delete fails on the server and the screen's
 * error can be checked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1280dp")
class DetailTest {
    /**
     * The rule starts no activity of its own; it is handed to App, which works the screens through
     * it.
     */
    private val compose = createEmptyComposeRule()
    /**
     * RuleChain makes StandIn the outer rule, so it is set up before the compose rule and torn
     * down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    /**
     * Created on first use inside a test, which is after both rules have started.
     */
    private val app by lazy { App(compose) }

    /** How the client's list (clientSide) or the shop's list writes a booking [days] from today at [time]. */
    private fun whenOf(days: Long, time: String, clientSide: Boolean): String = LocalDate.now().plusDays(days)
        .format(DateTimeFormatter.ofPattern(if (clientSide) "EEE d MMM yyyy" else "EEE d MMM", Locale.US)) + if (clientSide) ", $time" else " · $time"

    /** Signs in as [id] on [side] and opens the Appointments tab. */
    private fun appointments(id: String, password: String, side: String) {
        app.signIn(id, password, side)
        app.tap("Appointments")
    }

    /** Ben opens his booking [days] from today at [time] from his Appointments tab. */
    private fun client(days: Long, time: String) {
        appointments("ben", "client-pass", "I book appointments")
        // The clientSide format must match the client's list exactly: abbreviated weekday, day,
        // abbreviated month and year in US English, then a comma and the time.
        app.tap(whenOf(days, time, true))
    }

    /** [id] opens the shop's list and the booking that shows [row]. */
    private fun shop(row: String, id: String = "jo@inkbyjo.example", password: String = "artist-pass", past: Boolean = false) {
        appointments(id, password, "I'm an artist or salon")
        app.tap("List")
        // Bookings before today are reached under the Past tab, which shopChargesANoShowFee asks
        // for with past = true.
        if (past) app.tap("Past")
        app.tap(row)
    }

    @Test fun clientsTabListsUpcomingAndPastAndOpensOneInTheirView() {
        appointments("ben", "client-pass", "I book appointments")
        assertTrue(app.sees(whenOf(7, "12:00", true)) && app.sees(whenOf(10, "11:00", true)))
        app.tap("Past")
        // The Past tab hides the booking a week ahead, and it lists the one from three days ago.
        assertFalse(app.sees(whenOf(7, "12:00", true)))
        app.tap(whenOf(-3, "13:00", true))
        listOf("Studio", "Ink by Jo", "No_show", "With Jo Artist").forEach { assertTrue(it, app.sees(it)) }
        // The client's own view has no Change button, even for their past booking.
        assertFalse(app.sees("Change"))
        app.back()
        assertTrue(app.sees(whenOf(-3, "13:00", true)))
    }

    @Test fun clientPaysAQuoteInTheBrowserOrCancelsItAfterSeeingWhatIsKept() {
        client(1, "16:00")
        assertTrue(app.sees("You asked for $150"))
        app.tap("Pay or cancel")
        // 15000 cents is the $150 quote the page names, passed in the opened payment link.
        assertEquals("https://pay.example/booking/904?cents=15000", app.opened())
        app.tap("Cancel booking")
        // The booking is one day away, so cancelling falls inside the 48-hour window, and the
        // preview says the $30 deposit is kept.
        assertTrue(app.sees("Your $30.00 deposit is kept.") && app.sees("Cancel at least 48 hours ahead"))
        app.tapInDialog("Keep it")
        // Keep it only closes the dialog, so the booking stays payable.
        assertTrue(app.sees("Pay or cancel"))
        app.tap("Cancel booking")
        // The dialog's confirm button has the same label as the screen's button, so tapInDialog is
        // needed to hit the right one.
        app.tapInDialog("Cancel booking")
        assertTrue(app.sees("Cancelled"))
        assertFalse(app.sees("Pay or cancel"))
    }

    @Test fun clientPaysADeposit() {
        client(10, "11:00")
        assertTrue(app.sees("Deposit due"))
        app.tap("Pay deposit · $50")
        // The $50 deposit goes out as 5000 cents.
        assertEquals("https://pay.example/booking/905?cents=5000", app.opened())
    }

    @Test fun shopOpensABookingFromTheCalendarOrTheListWithClientContactAndNotes() {
        appointments("olivia", "salon-pass", "I'm an artist or salon")
        // The default Appointments view is the calendar, which already shows Nia Cole's booking
        // without switching to List.
        app.tap("Nia Cole")
        listOf("Colour", "Nia Cole", "Client phone", "512-555-0142", "Ref").forEach { assertTrue(it, app.sees(it)) }
        app.back()
        app.tap("List")
        app.tap("Leo Park")
        listOf("Haircut", "Leo Park", "512-555-0177", "Waiting for you to accept it.").forEach { assertTrue(it, app.sees(it)) }
    }

    @Test fun shopChangesABookingAndOnAClashKeepsEditingOrBooksAnyway() {
        shop("Kai Moss")
        app.tap("Change")
        assertTrue(app.sees("Prefers a quiet room")) // the private note, warm-loaded
        app.type("Day (yyyy-mm-dd)", LocalDate.now().plusDays(7).toString())
        app.type("Time (24h)", "12:00")
        app.type("Phone", "720-555-0199")
        // The clash warning appears as soon as the day and time match Ben Client's booking a week
        // out, before Save is pressed.
        assertTrue(app.sees("Already booked that day") && app.sees("Ben Client"))
        app.tap("Save")
        assertTrue(app.sees("Ben Client is booked at 12:00 then."))
        // Keep editing leaves the form open with nothing saved.
        app.tapInDialog("Keep editing")
        assertTrue(app.sees("Change appointment"))
        app.tap("Save")
        app.tapInDialog("Book anyway")
        // After Book anyway, the detail shows the new time in the shop's format and the changed
        // phone.
        listOf("Saved. They're emailed the new time.", whenOf(7, "12:00", false), "720-555-0199").forEach { assertTrue(it, app.sees(it)) }
    }

    @Test fun theEditFormSavesNothingWithoutANameOrAValidTime() {
        shop("Kai Moss")
        app.tap("Change")
        app.type("Name", "")
        app.tap("Save")
        assertTrue(app.sees("Change appointment"))
        app.type("Name", "Kai Moss")
        // 24:00 is past the last valid 24-hour time, so it counts as invalid just as the empty
        // name above does.
        app.type("Time (24h)", "24:00")
        app.tap("Save")
        assertTrue(app.sees("Change appointment"))
        // Booking 902 still holds 14:00 in Backend's data, so neither refused Save reached the
        // server.
        assertEquals("14:00", Backend.list("bookings").first { it.optInt("id") == 902 }.optString("time"))
    }

    @Test fun shopDeletesABookingOnlyAfterItsConfirm() {
        shop("Kai Moss")
        app.tap("Delete")
        app.tapInDialog("Cancel")
        assertTrue(app.sees("Kai Moss"))
        app.tap("Delete")
        assertTrue(app.sees("Delete this appointment?"))
        app.tapInDialog("Delete")
        // Back in the list, only Ben Client's row is left from the two that showed, which shows
        // the delete went through.
        assertTrue(app.sees("Ben Client"))
        assertFalse(app.sees("Kai Moss"))
    }

    @Test fun shopSeesWhatIsOwedAndChargesTheCardOnFile() {
        shop(whenOf(7, "12:00", false))
        listOf("Their notes", "Small rose, left wrist", "Card on file", "They owe you", "$120 for this booking").forEach { assertTrue(it, app.sees(it)) }
        app.tap("Charge $120 to •••• 4242")
        assertTrue(app.sees("Charge $120?"))
        app.tapInDialog("Charge")
        // The confirmation gives the amount with cents ($120.00), while the button and the dialog
        // give whole dollars.
        assertTrue(app.sees("Charged $120.00 to •••• 4242. Their receipt is on its way."))
        assertTrue(app.sees("Settled"))
    }

    @Test fun shopIsOwedTheQuotedAmount() {
        // This is the booking a day ahead, whose $150 quote Ben sees on his side.
        shop(whenOf(1, "16:00", false))
        assertTrue(app.sees("$120 left to collect") && app.sees("Charge $120 to •••• 4242")) // $150 quoted, $30 deposit paid
    }

    @Test fun aNameChangedOnTheBookingShowsInTheList() {
        shop(whenOf(7, "12:00", false))
        app.tap("Change")
        app.type("Name", "Ben Client-Smith")
        app.tap("Save")
        app.back()
        // The list row shows the name saved on the booking.
        assertTrue(app.sees("Ben Client-Smith"))
    }

    @Test fun shopRecordsACardMachinePaymentAndAsksForACard() {
        shop("Kai Moss")
        assertTrue(app.sees("They have no card on file"))
        app.tap("Ask them to save a card")
        // The link goes to the email stored with Kai's booking.
        assertTrue(app.sees("We emailed kai@mail.example a link to save a card."))
        app.tap("Record it")
        assertTrue(app.sees("Recorded $120.00 taken on your card machine."))
        assertTrue(app.sees("Settled"))
        // Once the booking is settled, the card-machine option is gone.
        assertFalse(app.sees("Record it"))
    }

    @Test fun shopChargesANoShowFee() {
        // Ben Client's past row is the no-show from three days ago.
        shop("Ben Client", past = true)
        assertTrue(app.sees("No-show fee due") && app.sees("cancel at least 48 hours ahead"))
        app.tap("Charge $60")
        app.tapInDialog("Charge")
        assertTrue(app.sees("Fee charged · $60"))
        // The fee settles the booking, so neither the due notice nor the amount owed remains.
        assertFalse(app.sees("No-show fee due") || app.sees("They owe you"))
    }

    @Test fun staffSeeNeitherChangeNorMoney() {
        shop("Leo Park", "sam", "staff-pass")
        assertTrue(app.sees("512-555-0177"))
        // Staff still see the client's phone, but get no edit controls and no money section.
        assertFalse(app.sees("Change") || app.sees("Delete") || app.sees("They owe you"))
    }

    @Test fun failedChargeAndDeleteShowWhy() {
        shop(whenOf(7, "12:00", false))
        // With the cards entry gone, the server has no card to charge, although the screen still
        // offers the one it loaded.
        Backend.data.remove("cards")
        app.tap("Charge $120 to •••• 4242")
        app.tapInDialog("Charge")
        assertTrue(app.sees("They have no card on file that can be charged."))
        val all = Backend.data.getJSONArray("bookings")
        // This removes booking 901, the one open on screen, by its index in the array, so that
        // Delete asks for a booking the server no longer has; first() throws if no entry has that
        // id.
        all.remove((0 until all.length()).first { all.getJSONObject(it).optInt("id") == 901 })
        app.tap("Delete")
        app.tapInDialog("Delete")
        assertTrue(app.sees("That booking no longer exists."))
        // After the failed delete, the detail screen stays open.
        assertTrue(app.sees("Appointment"))
    }
}
