/*
 * Team and "Clock in & notes": the owner's team with its roles and seats, clocking in and out with
 * who is on now and the hours so far, and the team's notes (post, pinned first, remove, who may).
 */
package com.draledex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.draledex.standin.Backend
import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test signs in as a seeded team member and opens a row on the Account tab, Team or "Clock in
 * & notes". It checks roles, seats, clock-in state and notes on screen, and some tests change
 * Backend's data behind the screen.
 */
@RunWith(RobolectricTestRunner::class)
class TeamTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    private val app by lazy { App(compose) }

    /** Signs in as [id] on the team side and opens the Account tab's [row]. */
    private fun open(id: String, password: String, row: String = "Clock in & notes") {
        app.signIn(id, password)
        app.tap("Account")
        app.tap(row)
    }

    /**
     * Index of [text] among the screen's texts, or -1 when it is absent.
     */
    private fun at(text: String) = app.screen().indexOf(text)

    @Test fun theOwnerSeesTheTeamWithRolesAndSeats() {
        open("olivia", "salon-pass", "Team")
        // Three of the five Studio seats are taken, so the screen states the price of adding
        // another person.
        listOf("Olivia Owner (you)", "Rita Reception", "Reception", "Sam Staff", "Staff", "3 of 5 seats used on the Studio plan",
            "Adding another person adds $15/month to your plan.").forEach { assertTrue(it, app.sees(it)) }
        assertFalse(app.sees("Every seat is taken") || app.sees("Inactive"))
    }

    @Test fun aFullPlanSaysSoAndAnInactiveMemberIsMarked() {
        open("jo@inkbyjo.example", "artist-pass", "Team")
        // Jo's plan has its single seat taken, and one member is marked Inactive.
        assertTrue(app.sees("1 of 1 seats used") && app.sees("Every seat is taken") && app.sees("Inactive"))
    }

    @Test fun clockInAndOutShowsWhoIsOnNow() {
        open("sam", "staff-pass")
        // Rita is still clocked in from an open shift, which the screen counts as one shift left
        // to fix.
        assertTrue(app.sees("You're not clocked in.") && app.sees("Rita Reception · still on from"))
        assertTrue(app.sees("1 shift(s) left open to fix") && app.sees("Sam Staff (you)"))
        // Staff read the notes but neither post nor remove others'.
        assertFalse(app.sees("Post to everyone") || app.sees("Remove"))
        app.tap("Clock in")
        // Right after clocking in, no whole minute has passed, so the hours read "0m so far".
        assertTrue(app.sees("Sam Staff · since") && app.sees("0m so far") && app.sees("Clock out"))
        app.tap("Clock out")
        assertTrue(app.sees("You're not clocked in.") && "1 shift" in app.screen())
        assertFalse(app.sees("Sam Staff · since"))
    }

    @Test fun theHoursCountFromTheShiftsStartAndAShiftStartedElsewhereIsRefused() {
        // Builds a clock-in record for tenant 1 and user 3, Sam's as the sign-in below shows, that
        // started the given number of minutes ago in local ISO time.
        val shift = { minutes: Long -> JSONObject().put("tenantId", 1).put("userId", 3).put("in", LocalDateTime.now().minusMinutes(minutes).toString()) }
        Backend.add("clockIns", shift(125))
        open("sam", "staff-pass")
        // A shift that started 125 minutes ago reads "2h 5m so far".
        assertTrue(app.sees("2h 5m so far"))
        app.tap("Clock out")
        // Clocked in again behind the screen's back: its Clock in is refused and says why.
        Backend.add("clockIns", shift(0))
        app.tap("Clock in")
        assertTrue(app.sees("You're already clocked in."))
    }

    @Test fun postANotePinnedNotesFirstAndRemoveOne() {
        open("olivia", "salon-pass")
        assertTrue(at("Team meeting every Monday at 8:30.") < at("The card reader charges overnight at the desk."))
        app.type("Write to the team…", "Towels arrive Friday.")
        app.tap("Post to everyone")
        app.type("Write to the team…", "Close at 3 today.")
        // onNode needs exactly one toggleable node; clicking it pins the next note.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        app.tap("Post to everyone")
        // The expected order puts pinned notes first and the newest first within each group: the
        // new pinned note, the older pinned one, the new plain note, then the older plain one.
        val order = listOf("Close at 3 today.", "Team meeting every Monday at 8:30.", "Towels arrive Friday.",
            "The card reader charges overnight at the desk.").map(::at)
        // Sorting puts any -1 first, so checking that the first index is at least 0 also rules out
        // every missing text.
        assertTrue(order.toString(), order.first() >= 0 && order == order.sorted() && app.sees("Olivia Owner · Just now"))
        // The first Remove belongs to the top note, "Close at 3 today.", which leaves three.
        app.tap("Remove")
        assertFalse(app.sees("Close at 3 today."))
        assertEquals(3, app.screen().count { it == "Remove" })
    }

    @Test fun receptionRemovesOnlyItsOwnNotesNotABlankOneNorOneGone() {
        open("rita", "desk-pass")
        // Reception sees Remove only on its own single note.
        assertEquals(1, app.screen().count { it == "Remove" })
        // A note of blanks keeps Post disabled.
        app.type("Write to the team…", "   ")
        compose.onNodeWithText("Post to everyone").assertIsNotEnabled()
        // The note went meanwhile: Remove says so.
        Backend.data.getJSONArray("teamNotes").remove(1)
        app.tap("Remove")
        assertTrue(app.sees("That note is already gone."))
    }
}
