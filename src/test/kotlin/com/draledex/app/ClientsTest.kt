/*
 * The team's Clients tab through MainActivity against the backend stand-in: the book with its
 * totals and groups, search by name or phone, the group filter, a client's page with its call and
 * mail links, and the failed load.
 */
package com.draledex.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.draledex.standin.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp-xhdpi")
class ClientsTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    private val app by lazy { App(compose) }
    private val everyone = listOf("Ana Client", "Ben Brooks", "Cara Diaz", "Leo Park", "Mia Walker", "Nia Cole", "Zoe Quinn")

    /** Signs in as the salon's [id] and opens the Clients tab. */
    private fun clients(id: String = "olivia", password: String = "salon-pass") {
        app.signIn(id, password)
        app.tap("Clients")
    }

    private fun shown() = everyone.filter { app.sees(it) }

    @Test fun theBookShowsTotalsAndGroupsSearchesByNameOrPhoneAndFilters() {
        clients()
        assertEquals(everyone, shown())
        // 7 people, 2 repeat, 10 visits (how many are booked ahead depends on the hour: Nia comes today).
        assertTrue(app.screen().containsAll(listOf("7", "2", "10", "Regulars (2)", "New (5)", "No-shows (1)")))
        assertTrue(app.sees("4 visits · $45 · last 5 Nov 2024"))
        app.type("Search by name or phone", "mia")
        assertEquals(listOf("Mia Walker"), shown())
        app.type("Search by name or phone", "010-2000")
        assertEquals(listOf("Mia Walker"), shown())
        app.type("Search by name or phone", "")
        app.tap("No-shows (1)")
        assertEquals(listOf("Ben Brooks"), shown())
        assertTrue(app.sees("Missed a booking"))
        app.tap("No-shows (1)")
        assertEquals(everyone, shown())
    }

    @Test fun aClientsPageShowsContactVisitsAndTotalsAndCallsOrMails() {
        clients()
        app.tap("Mia Walker")
        listOf("Colour", "Tue 3 Dec 2024, 15:00", "$135", "Last visit 3 Dec 2024").forEach { assertTrue(it, app.sees(it)) }
        app.tap("+1 (555) 010-2000")
        assertEquals("tel:+15550102000", app.opened())
        app.tap("mia@mail.example")
        assertEquals("mailto:mia@mail.example", app.opened())
        app.back()
        assertTrue(app.sees("Regulars (2)"))
    }

    @Test fun aSearchAndAGroupTogetherOrNoMatchShowNobody() {
        clients("rita", "desk-pass") // reception sees the book too
        app.tap("Regulars (2)")
        app.type("Search by name or phone", "ben")
        assertTrue(app.sees("No clients match"))
        assertEquals(emptyList<String>(), shown())
    }

    @Test fun aWalkInWithoutEmailHasNoMailLineAndAnImportedClientNoVisits() {
        clients()
        app.tap("Ben Brooks")
        assertTrue(app.sees("1 strike for missed bookings"))
        assertFalse(app.screen().any { "@" in it })
        app.back()
        app.tap("Cara Diaz")
        assertTrue(app.sees("No visits yet."))
    }

    @Test fun aFailedLoadSaysSoAndTryAgainLoads() {
        clients()
        app.backendDown()
        app.type("Search by name or phone", "a")
        assertTrue(app.sees("Can't reach DraleDex"))
        Backend.start()
        app.tap("Try again")
        assertTrue(app.sees("Ana Client"))
    }
}
