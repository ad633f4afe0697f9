/*
 * Messages through MainActivity against the backend stand-in: the client's tab (threads, sending,
 * the shop picker, quick actions), the shop's inbox under Account (unread counts, replies the
 * client sees), the message settings with the auto-reply, and the refusals.
 */
package com.draledex.app

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.draledex.standin.Backend
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    private val app by lazy { App(compose) }

    /** Signs in as [id] (the client ana unless told) and opens Messages: the tab, or Account → Messages for a shop. */
    private fun messages(id: String = "ana", password: String = "client-pass") {
        // Only ana signs in as a client; any other id takes the shop side and reaches Messages
        // through Account.
        val side = if (id == "ana") "I book appointments" else "I'm an artist or salon"
        app.signIn(id, password, side)
        if (id != "ana") app.tap("Account")
        app.tap("Messages")
    }

    /** Writes [text] in the open thread and sends it. */
    private fun send(text: String) { app.type("Message", text); app.tap("Send") }

    @Test fun clientSeesItsThreadsOpensOneAndSends() {
        messages()
        // Each text is also the assertion's message, so a failure names the text that is missing.
        listOf("Glow Salon", "Of course! See you then.", "1 new").forEach { assertTrue(it, app.sees(it)) }
        app.tap("Glow Salon")
        assertTrue(app.sees("Can I bring a reference photo on the 15th?") && app.sees("New"))
        send("Can I come at 9?")
        assertTrue(app.sees("Can I come at 9?") && app.sees("Sent"))
        app.back()
        assertTrue(app.sees("Can I come at 9?"))
        // After the thread has been opened and answered, its unread badge is gone from the list.
        assertFalse(app.sees("1 new"))
    }

    @Test fun clientStartsAThreadWithAConnectedShop() {
        messages()
        app.tap("New message")
        // Picking a shop opens a thread with it; after sending, the shop heads a thread in the
        // list with that message.
        app.tap("Polish Nail Bar")
        send("Do you do gel?")
        assertTrue(app.sees("Do you do gel?"))
        app.back()
        assertTrue(app.sees("Polish Nail Bar") && app.sees("Do you do gel?"))
    }

    @Test fun aQuickActionSendsItsTextAndTheBookingOneOpensTheBookingPage() {
        messages()
        app.tap("Glow Salon")
        app.tap("Ask about prices")
        assertTrue(app.sees("What are your prices?") && app.sees("Sent"))
        app.tap("Book an appointment")
        assertTrue(app.sees("Cut & colour")) // the booking page's package
    }

    @Test fun shopInboxShowsUnreadCountsAndAReplyReachesTheClient() {
        messages("olivia", "salon-pass")
        listOf("Ben Client", "2 new", "1 waiting for a reply", "Ana Client").forEach { assertTrue(it, app.sees(it)) }
        app.tap("Ana Client")
        send("We open at 9, see you then.")
        assertTrue(app.sees("We open at 9, see you then."))
        app.back()
        // Two backs leave the thread and then the inbox before signing out.
        app.back()
        app.signOut()
        messages()
        // Ana's badge rises from the seeded 1 new to 2 new with the shop's reply.
        assertTrue(app.sees("We open at 9, see you then.") && app.sees("2 new"))
    }

    @Test fun savedSettingsKeepAndTheAutoReplyAnswersAClient() {
        messages("olivia", "salon-pass")
        app.tap("Auto-reply")
        app.tap("Save")
        app.back()
        app.tap("Messages")
        // Index 1 is the second toggleable on the settings page; after Save and reopening, it must
        // still be on.
        compose.onAllNodes(isToggleable())[1].assertIsOn()
        app.back()
        app.signOut()
        messages()
        app.tap("Glow Salon")
        send("Hi!")
        // The auto-reply answers the client's message with text that names the shop.
        assertTrue(app.sees("Thanks for writing to Glow Salon! We answer within a day."))
    }

    @Test fun anEmptyMessageCannotBeSentAndAShopWithMessagesOffRefuses() {
        // getJSONObject throws if tenant 1 has no messageSettings, while tenant 3 is given a fresh
        // object, so both end with messages switched off.
        Backend.tenant(1)!!.getJSONObject("messageSettings").put("messagesEnabled", false)
        Backend.tenant(3)!!.put("messageSettings", JSONObject().put("messagesEnabled", false))
        messages()
        app.tap("New message")
        app.tap("Polish Nail Bar")
        // A shop with messages off refuses as soon as a new thread with it is opened; an existing
        // thread refuses only on send.
        assertTrue(app.sees("Polish Nail Bar isn't taking messages right now."))
        app.tap("Close")
        app.tap("Glow Salon")
        // A message of only spaces is not sent, so no Sent label shows.
        send("   ")
        assertFalse(app.sees("Sent"))
        send("Hello?")
        assertTrue(app.sees("Glow Salon isn't taking messages right now."))
    }

    @Test fun aFailedLoadShowsTheError() {
        messages()
        Backend.reset() // the session ends on the server
        app.tap("Home")
        app.tap("Messages")
        assertTrue(app.sees("Please sign in again."))
    }
}
