/*
 * The team's Appointments tab: the list with its filter and status buttons, the day calendar, the
 * month grid, blocking and unblocking time, the roles and the failed calls, through MainActivity
 * against the backend stand-in (the salon's bookings are seeded around today).
 */
package com.draledex.app

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.draledex.standin.Backend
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
import org.robolectric.annotation.Config

// Tall enough that the day, its month grid and the list show whole, without scrolling (a width
// qualifier with a density makes a dialog with a text field never idle under Robolectric).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1280dp")
class AppointmentsTest {
    private val compose = createEmptyComposeRule()
    /**
     * StandIn is the outer rule, so it is applied before the compose rule and torn down after it,
     * which lets the tests seed and change Backend records around every UI step.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    /**
     * Lazy, so App is built on first use inside a test body, after both rules have been applied,
     * rather than while JUnit constructs the instance.
     */
    private val app by lazy { App(compose) }
    /**
     * Read once per test, so every date the test computes or seeds (month label, grid cell, block
     * weekday) comes from the same day.
     */
    private val today = LocalDate.now()

    /** Signs in as [id] on the team side and opens the Appointments tab. */
    private fun appointments(id: String = "olivia", password: String = "salon-pass") {
        app.signIn(id, password)
        // Once signed in as team, the Appointments tab opens on the day calendar, which the
        // day-view tests rely on without tapping Day first.
        app.tap("Appointments")
    }

    private fun badge(): Int? {
        var n: Int? = null
        // ViewModelProvider with the activity as owner returns the SessionViewModel the screen
        // itself uses, so this reads the badge the UI shows; onActivity runs the block before
        // returning, so n is set by then, and it stays null while no user is loaded.
        app.scenario!!.onActivity { n = ViewModelProvider(it)[SessionViewModel::class.java].me?.badge }
        return n
    }

    /** Taps the calendar's own [text] (the day's arrows before the grid's), not a tab or a dialog's. */
    private fun tapPane(text: String) {
        // Clickable tabs are selectable and are dropped, as are dialog buttons; onFirst then takes
        // the earliest match in tree order, so an arrow shared by the day header and the month
        // grid resolves to the day's.
        compose.onAllNodes(hasText(text) and hasClickAction() and !isSelectable() and !hasAnyAncestor(isDialog())).onFirst().performClick()
        app.idle()
    }

    /** The texts of the month grid's cell for [day]. */
    private fun cell(day: Int): List<String>? = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .map { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }.firstOrNull { it.firstOrNull() == "$day" }

    /**
     * A getter, so the finder is built afresh on each use; only a node inside a dialog whose text
     * is exactly "Block" matches, never the "Block time" button.
     */
    private val block get() = compose.onNode(hasText("Block") and hasAnyAncestor(isDialog()))

    @Test fun listShowsUpcomingOrPastAndFiltersByStatusAndSearch() {
        appointments()
        app.tap("List")
        listOf("Ana Client", "Nia Cole", "Leo Park").forEach { assertTrue(it, app.sees(it)) }
        assertFalse(app.sees("Zoe Quinn"))
        // Past swaps the upcoming bookings for earlier ones, so Zoe Quinn appears and Nia Cole,
        // booked today, goes.
        app.tap("Past")
        assertTrue(app.sees("Zoe Quinn"))
        assertFalse(app.sees("Nia Cole"))
        app.tap("Upcoming")
        // Still in Upcoming, the Pending filter leaves only unconfirmed bookings such as Leo
        // Park's.
        app.tap("Pending")
        assertTrue(app.sees("Leo Park"))
        assertFalse(app.sees("Nia Cole"))
        app.tap("All")
        // With the status filter back on All, the search "colour" keeps Nia Cole's booking and
        // drops Leo Park's.
        app.type("Search", "colour")
        assertTrue(app.sees("Nia Cole"))
        assertFalse(app.sees("Leo Park"))
        // After the restart no "List" tap follows, so "Upcoming" can only appear if the list view
        // was restored.
        app.restart()
        app.tap("Appointments")
        assertTrue(app.sees("Upcoming")) // the list view is remembered
    }

    @Test fun confirmCompleteAndCancelChangeTheStatusReloadAndRefreshTheBadge() {
        appointments()
        app.tap("List")
        app.tap("Pending")
        // The badge counts the two pending bookings, Leo Park's and Ana Client's of 2030, and
        // drops by one with each status change below: 2, then 1, then 0.
        assertEquals(2, badge())
        app.tap("Confirm") // Leo Park, tomorrow
        assertFalse(app.sees("Leo Park"))
        assertEquals(1, badge())
        app.tap("Cancel") // Ana Client's booking of 2030
        assertTrue(app.sees("No appointments"))
        assertEquals(0, badge())
        // Ana Client's booking today is confirmed, so it only gets a Complete button under the
        // Confirmed filter; afterwards the Completed filter shows it alone.
        app.tap("Confirmed")
        app.tap("Complete") // Ana Client, today
        app.tap("Completed")
        assertTrue(app.sees("Ana Client"))
        assertFalse(app.sees("Nia Cole"))
    }

    @Test fun deletingAPendingBookingRefreshesTheBadge() {
        appointments()
        app.tap("List")
        app.tap("Leo Park")
        app.tap("Delete")
        // The row's Delete only opens a confirmation; the dialog's own Delete is the one that
        // removes the booking.
        app.tapInDialog("Delete")
        assertFalse(app.sees("Leo Park"))
        assertEquals(1, badge())
    }

    @Test fun aStatusChangeRefusedByTheServerGoesToTheBanner() {
        appointments()
        app.tap("List")
        app.tap("Pending")
        // Record 9 is changed behind the screen's back, so the list still offers Confirm while the
        // server already holds the booking as cancelled.
        Backend.list("bookings").first { it.optInt("id") == 9 }.put("status", "cancelled") // Leo Park's, on another device
        app.tap("Confirm")
        assertTrue(app.sees("This booking is already cancelled."))
        // The refused change leaves the badge at its starting 2.
        assertEquals(2, badge())
    }

    @Test fun dayCalendarStepsFiltersByStaffAndOpensABooking() {
        appointments()
        assertTrue(app.sees("Ana Client") && app.sees("Nia Cole"))
        // One step forward is tomorrow, with Leo Park; two steps back from there reach yesterday,
        // with Zoe Quinn.
        tapPane("›")
        assertTrue(app.sees("Leo Park"))
        assertFalse(app.sees("Ana Client"))
        tapPane("‹"); tapPane("‹")
        assertTrue(app.sees("Zoe Quinn"))
        tapPane("Today")
        // The staff filter narrows today to Sam Staff's booking, Ana Client's; Everyone lifts it
        // again.
        tapPane("Sam Staff")
        assertTrue(app.sees("Ana Client"))
        assertFalse(app.sees("Nia Cole"))
        tapPane("Everyone")
        app.tap("Nia Cole")
        assertTrue(app.sees("512-555-0142")) // the detail, loaded by the id the calendar hands it
        app.back()
        app.tap("New booking")
        // The new-booking form is recognised by its date field; going back must land on the same
        // calendar day, with Nia Cole still shown.
        assertTrue(app.sees("Day (yyyy-mm-dd)"))
        app.back()
        assertTrue(app.sees("Nia Cole"))
    }

    @Test fun monthGridMarksBookedDaysOpensATappedDayAndStaysHidden() {
        appointments()
        assertTrue(app.sees(today.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US))))
        // Today's cell pairs the day number with its booking count of 2.
        assertEquals(listOf("${today.dayOfMonth}", "2"), cell(today.dayOfMonth))
        // Picks a day in the same month but away from today: on the 10th it takes the 25th, on the
        // 20th it takes the 5th; that cell has no count.
        val other = today.withDayOfMonth(if (today.dayOfMonth < 15) 25 else 5)
        assertEquals(listOf("${other.dayOfMonth}"), cell(other.dayOfMonth))
        compose.onNode(hasText("${other.dayOfMonth}") and hasClickAction()).performClick()
        assertTrue(app.sees(other.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.US))))
        // Hiding the grid removes every cell, so cell() returns null; after a restart the pane
        // still shows Month instead of Hide.
        tapPane("Hide")
        assertEquals(null, cell(other.dayOfMonth))
        app.restart()
        app.tap("Appointments")
        assertTrue(app.sees("Month"))
        assertFalse(app.sees("Hide"))
    }

    @Test fun monthGridDrawsNothingForAMonthOutsideTheYear() {
        // Launching without signing in gives an activity whose content is then replaced with a
        // bare MonthGrid.
        app.launch()
        // Months 13 and 00 are outside the year, so no "… 2024" header may appear, while month 12
        // draws "December 2024".
        app.scenario!!.onActivity { it.setContent { MonthGrid("2024-13-05", {}, { 0 }) } }
        app.idle()
        assertFalse(app.sees("2024"))
        app.scenario!!.onActivity { it.setContent { MonthGrid("2024-00-05", {}, { 0 }) } }
        assertFalse(app.sees("2024"))
        app.scenario!!.onActivity { it.setContent { MonthGrid("2024-12-05", {}, { 0 }) } }
        assertTrue(app.sees("December 2024"))
    }

    @Test fun blockDialogRefusesBadTimesUnlessAllDay() {
        appointments()
        app.tap("Block time")
        // The dialog opens with times that are accepted as they stand.
        block.assertIsEnabled()
        // Each pair must disable Block: a one-digit hour, an end before its start, a span of zero
        // length, and hour 24.
        for ((from, to) in listOf("9:30" to "13:00", "13:00" to "12:00", "12:00" to "12:00", "12:00" to "24:00")) {
            app.type("From", from); app.type("To", to)
            block.assertIsNotEnabled()
        }
        // All day enables Block again even though From and To still hold the last refused pair.
        app.tap("All day")
        block.assertIsEnabled()
    }

    @Test fun blockTimeOnceForAStaffMemberShowsOnThatDayOnly() {
        appointments()
        app.tap("Block time")
        app.tapInDialog("Sam Staff")
        app.type("Reason (optional)", "Lunch")
        // No times are typed, so the block keeps the dialog's starting span, which the row shows
        // as 12:00–13:00.
        block.performClick(); app.idle()
        assertTrue(app.sees("Sam Staff · 12:00–13:00 · Lunch"))
        tapPane("›")
        assertFalse(app.sees("Lunch"))
    }

    @Test fun blockAllDayEveryWeekForTheWholeShopRepeatsNextWeek() {
        appointments()
        app.tap("Block time")
        app.tap("All day")
        app.tap("Repeat every week")
        app.type("Reason (optional)", "Training")
        block.performClick(); app.idle()
        assertTrue(app.sees("everyone · day off · weekly · Training"))
        // Six steps forward cover the rest of the week without the block; the seventh lands on the
        // same weekday a week on, where the weekly block shows again.
        repeat(6) { tapPane("›") }
        assertFalse(app.sees("Training"))
        tapPane("›")
        assertTrue(app.sees("everyone · day off · weekly · Training"))
    }

    @Test fun aBlockThatFailsToSaveKeepsTheDialogWithTheError() {
        appointments()
        app.tap("Block time")
        // The backend goes down only once the dialog is open, so the save is the call that fails.
        app.backendDown()
        block.performClick(); app.idle()
        assertTrue(app.sees("Can't reach DraleDex"))
        // Block stays enabled so the same dialog can be sent again.
        block.assertIsEnabled()
    }

    @Test fun unblockAfterItsConfirmDialogRemovesTheBlock() {
        // The weekday is dayOfWeek.value % 7, which turns ISO 1–7 into 1–6 with Sunday as 0
        // (Sunday: 7 % 7 = 0), so the weekly block falls on today; staff 3 shows as Sam Staff.
        Backend.add("blocks", JSONObject().put("tenantId", 1).put("staffId", 3).put("date", today.toString()).put("from", "15:00").put("to", "16:00")
            .put("title", "Dentist").put("recurring", true).put("weekday", today.dayOfWeek.value % 7))
        appointments()
        assertTrue(app.sees("Sam Staff · 15:00–16:00 · weekly · Dentist"))
        app.tap("Unblock")
        // Cancel in the confirmation leaves the block in place; only Remove deletes it.
        app.tap("Cancel")
        assertTrue(app.sees("Dentist"))
        app.tap("Unblock")
        assertTrue(app.sees("Remove this block?"))
        app.tap("Remove")
        assertFalse(app.sees("Dentist"))
    }

    @Test fun staffMayOnlyCompleteAndCannotBlockOrUnblock() {
        Backend.add("blocks", JSONObject().put("tenantId", 1).put("staffId", 3).put("date", today.toString()).put("from", "15:00").put("to", "16:00").put("title", "Dentist"))
        // Signed in as staff, the block is still listed, but Unblock, Block time and New booking
        // are all absent.
        appointments("sam", "staff-pass")
        assertTrue(app.sees("Dentist"))
        listOf("Unblock", "Block time", "New booking").forEach { assertFalse(it, app.sees(it)) }
        app.tap("List")
        // Of the three status buttons, Complete is the only one the list may show to staff.
        val buttons = app.screen().filter { it in setOf("Confirm", "Complete", "Cancel") }.toSet()
        assertEquals(setOf("Complete"), buttons)
    }

    @Test fun aDayThatFailsToLoadSaysSoAndTryAgainLoadsIt() {
        appointments()
        // The backend goes down before the view switch, so returning to Day triggers a load that
        // fails; Backend.start brings it back before Try again.
        app.backendDown()
        app.tap("List")
        app.tap("Day")
        assertTrue(app.sees("Couldn't load this day."))
        Backend.start()
        app.tap("Try again")
        assertTrue(app.sees("Nia Cole"))
    }
}
