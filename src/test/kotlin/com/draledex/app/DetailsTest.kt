/*
 * Your details (name, username, email, phone, birth date, address), the profile photo, the
 * password, and deleting the account, for team and client accounts, through MainActivity against
 * the backend stand-in.
 */
package com.draledex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.draledex.standin.Backend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Exercises the Account tab's Your details form, photo, password and account deletion for team and
 * client accounts, through the App helper and Backend's data. Each test starts with open, which
 * signs in and taps a row of the Account tab. The value helper reads a field's current text from
 * the semantics tree, so saved values can be checked after the form is reopened. Several tests
 * sign out and back in to show that a change reached the server, not just the form. The owner test
 * removes tenant 2's bookings from Backend.data directly before trying deletion again.
 */
@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    private val app by lazy { App(compose) }

    /** Signs in as [id] and opens [row] of the Account tab. */
    private fun open(id: String, password: String, row: String = "Your details", side: String = "I'm an artist or salon") {
        app.signIn(id, password, side)
        app.tap("Account")
        app.tap(row)
    }

    /** What the form's field [label] holds. */
    private fun value(label: String): String = app.idle().let {
        // Waits for idle, then takes the first editable node whose text equals label exactly, so
        // "Name" does not match "Username", and reads what it holds; it throws if no such field is
        // on screen.
        compose.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes()
            .first().config[SemanticsProperties.EditableText].text
    }

    @Test fun teamMemberChangesTheirDetailsAndSeesThemAgain() {
        open("olivia", "salon-pass")
        assertEquals("Olivia Owner", value("Name"))
        app.type("Name", "Olivia Stone")
        app.type("Username", "ostone")
        app.type("Email", "olivia@glow.example")
        app.type("Phone", "512-555-0101")
        app.type("Birthdate", "1990-04-02")
        app.type("Address", "1 Main St")
        app.type("City", "Austin")
        app.type("ZIP", "78701")
        app.tap("Save")
        assertTrue(app.sees("Saved."))
        app.back()
        // The Account tab shows the saved name and email as soon as the form is left.
        assertTrue(app.sees("Olivia Stone") && app.sees("olivia@glow.example"))
        app.tap("Your details")
        // Reopening the form and reading every field shows that each value was stored, not just
        // kept in the form's state.
        listOf("Name" to "Olivia Stone", "Username" to "ostone", "Email" to "olivia@glow.example", "Phone" to "512-555-0101",
            "Birthdate" to "1990-04-02", "Address" to "1 Main St", "City" to "Austin", "ZIP" to "78701")
            .forEach { (label, v) -> assertEquals(label, v, value(label)) }
        app.back()
        app.signOut()
        // The new username signs in with the old password, so the username change is also used for
        // sign-in.
        open("ostone", "salon-pass")
        assertEquals("Olivia Stone", value("Name"))
    }

    @Test fun detailsAreCheckedBeforeTheyAreSaved() {
        open("ana", "client-pass", side = "I book appointments")
        app.tap("Save")
        // Saving an unchanged form is refused before any field is checked.
        assertTrue(app.sees("Nothing to save."))
        app.type("Username", "rita")
        app.tap("Save")
        // rita is another account's username, so the server refuses the change.
        assertTrue(app.sees("That username is taken."))
        app.type("Username", "ana")
        app.type("Name", "")
        app.tap("Save")
        assertTrue(app.sees("Your name can't be empty."))
        app.type("Name", "Ana")
        app.type("Email", "not-an-email")
        app.tap("Save")
        assertTrue(app.sees("Enter a valid email address."))
        app.back()
        app.tap("Your details")
        // After leaving and reopening the form, the original name is shown, so none of the refused
        // saves stored anything.
        assertEquals("Ana Client", value("Name"))
    }

    @Test fun clientUploadsAPhotoAndRemovesIt() {
        open("ana", "client-pass", side = "I book appointments")
        assertFalse(app.sees("Remove photo"))
        app.tap("Upload a photo")
        // The path is relative to the working directory of the test run, which must be the module
        // root for the image to be found.
        app.pick(File("src/main/res/mipmap/ic_launcher_round.png"))
        assertTrue(app.sees("Photo updated."))
        assertTrue(app.sees("Replace") && app.sees("Remove photo"))
        app.tap("Remove photo")
        // The second tap confirms the removal that Remove photo asks for.
        app.tap("Remove")
        assertTrue(app.sees("Photo removed."))
        assertTrue(app.sees("Upload a photo"))
        assertFalse(app.sees("Remove photo"))
    }

    @Test fun teamMemberChangesThePasswordAndOnlyTheNewOneSignsIn() {
        open("sam", "staff-pass")
        app.type("Current password", "staff-pass")
        app.type("New password", "sam-new-pass")
        app.tap("Change password")
        assertTrue(app.sees("Password changed."))
        app.back()
        app.signOut()
        // The old password now fails with the same message as an unknown account.
        app.signIn("sam", "staff-pass")
        assertTrue(app.sees("Email or password is incorrect."))
        open("sam", "sam-new-pass")
        assertTrue(app.sees("Current password"))
    }

    @Test fun aShortNewPasswordOrAWrongCurrentOneIsRefused() {
        open("ana", "client-pass", side = "I book appointments")
        app.type("Current password", "client-pass")
        // short12 has seven characters, and the change is refused.
        app.type("New password", "short12")
        app.tap("Change password")
        assertFalse(app.sees("Password changed"))
        app.type("Current password", "wrong-pass")
        app.type("New password", "long-enough")
        app.tap("Change password")
        assertTrue(app.sees("Your current password is incorrect."))
        app.back()
        app.signOut()
        open("ana", "client-pass", side = "I book appointments")
        // Signing in again with the original password works, so neither refused attempt changed
        // it.
        assertTrue(app.sees("Change password"))
    }

    @Test fun anAccountWithoutAPasswordSetsOne() {
        app.launch()
        app.tap("I book appointments")
        app.tap("Continue with Google")
        app.browser("as=kim@gmail.example")
        app.tap("Account")
        app.tap("Your details")
        assertTrue(app.sees("Set a password"))
        assertFalse(app.sees("Current password"))
        app.type("New password", "kims-password")
        app.tap("Set password")
        assertTrue(app.sees("Password changed"))
        // Once a password is set, the form switches to asking for the current one.
        assertTrue(app.sees("Current password"))
        app.back()
        app.signOut()
        // The account signs in as kim with the password it just set.
        open("kim", "kims-password", side = "I book appointments")
        assertTrue(app.sees("Change password"))
    }

    @Test fun clientDeletesTheAccountAndCannotSignInAgain() {
        open("ben", "client-pass", row = "Delete account", side = "I book appointments")
        assertTrue(app.sees("WHAT GOES") && app.sees("WHAT STAYS"))
        app.type("Password", "client-pass")
        // The confirmation is typed in lower case, and the deletion still goes through.
        app.type("Type DELETE to confirm", "delete")
        app.tap("Delete my account")
        // A second confirmation, Delete forever, is needed after Delete my account.
        app.tap("Delete forever")
        // The sign-in screen is shown once the account is gone.
        assertTrue(app.sees("Keep me signed in"))
        app.signIn("ben", "client-pass", "I book appointments")
        assertTrue(app.sees("Email or password is incorrect."))
    }

    @Test fun anOwnerWithUpcomingBookingsCannotDeleteAndAWrongPasswordIsRefused() {
        open("olivia", "salon-pass", row = "Delete account")
        // An owner whose salon has bookings to come gets this notice and no delete button.
        assertTrue(app.sees("Glow Salon has"))
        assertFalse(app.sees("Delete my account"))
        app.back()
        app.signOut()
        // Ink by Jo's bookings are taken off, so that its owner has none to come.
        val all = Backend.data.getJSONArray("bookings")
        (all.length() - 1 downTo 0).filter { all.getJSONObject(it).optInt("tenantId") == 2 }.forEach { all.remove(it) }
        // The loop above runs from the last index down, so each removal leaves the indices still
        // to be visited in place; with tenant 2's bookings gone, Jo's page lists what will be
        // deleted.
        open("jo@inkbyjo.example", "artist-pass", row = "Delete account")
        assertTrue(app.sees("Ink by Jo: its page, services and hours"))
        app.type("Password", "wrong-pass")
        app.type("Type DELETE to confirm", "DELETE")
        app.tap("Delete my account")
        app.tap("Delete forever")
        // A wrong password is refused even though DELETE was typed correctly.
        assertTrue(app.sees("That password is incorrect."))
        app.type("Password", "artist-pass")
        app.tap("Delete my account")
        // The DELETE text typed earlier is still in its field, so only the password had to be
        // corrected.
        app.tap("Delete forever")
        assertTrue(app.sees("Keep me signed in"))
        app.signIn("jo@inkbyjo.example", "artist-pass")
        // The deleted owner's email no longer signs in.
        assertTrue(app.sees("Email or password is incorrect."))
    }
}
