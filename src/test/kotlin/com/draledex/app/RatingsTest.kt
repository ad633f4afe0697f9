/*
 * Ratings and reviews: the owner's ratings page (and its retry), rating a client after a visit, the
 * client's standing and their review of a visit, the owner's reviews with replies, and reporting a
 * review, through MainActivity against the backend stand-in.
 */
package com.draledex.app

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
class RatingsTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    private val app by lazy { App(compose) }

    /** Signs in as [id] on [side] and opens [row] of the Account tab. */
    private fun open(id: String, password: String, row: String, side: String = "I'm an artist or salon") {
        app.signIn(id, password, side)
        app.tap("Account")
        app.tap(row)
    }

    private fun owner() = open("olivia", "salon-pass", "Ratings & reviews")
    /**
     * The reviews list is reached through the link on the ratings page.
     */
    private fun reviews() { owner(); app.tap("Read them and reply ›") }

    @Test fun ownerSeesTheAverageReviewsAndRatedClientsAndTriesAgainAfterAFailedLoad() {
        // Passing Account as the row taps Account twice, which leaves the tab open without opening
        // any row.
        open("olivia", "salon-pass", "Account")
        // With the backend down the first load fails. Backend.start brings it back before Try
        // again.
        app.backendDown()
        app.tap("Ratings & reviews")
        assertTrue(app.sees("Can't reach DraleDex"))
        Backend.start()
        app.tap("Try again")
        listOf("4.5", "2 reviews", "Lovely colour, thank you!", "You replied", "Clients you have rated", "Ana Client",
            "On time, easy to talk to", "How were they?", "Zoe Quinn").forEach { assertTrue(it, app.sees(it)) }
    }

    @Test fun ownerRatesAClientAfterAVisitAndTheyMoveToTheRated() {
        owner()
        app.tap("Zoe Quinn")
        // The index counts from zero, so 2 is the third star, matching stars == 3 below. Later,
        // index 1 gives 2 stars.
        app.tapInDialog("★", 2)
        app.type("Note to yourself (optional)", "Came early")
        app.tapInDialog("Save")
        assertTrue(app.sees("You rated Zoe Quinn"))
        app.tap("OK")
        assertTrue(app.sees("Came early"))
        assertTrue(Backend.list("clientRatings").any { it.optInt("stars") == 3 && it.optString("note") == "Came early" })
    }

    @Test fun aVisitRatedElsewhereMeanwhileIsRefusedAndTheDialogStays() {
        owner()
        app.tap("Zoe Quinn")
        // A rating for the same visit is added behind the open dialog, so Save is refused and the
        // dialog stays with its heading.
        Backend.add("clientRatings", JSONObject().put("bookingId", 10).put("stars", 2).put("note", ""))
        app.tapInDialog("Save")
        assertTrue(app.sees("You have already rated this visit."))
        assertTrue(app.sees("Rate yourself on this client"))
    }

    @Test fun clientSeesHowShopsRateThemReviewsAVisitEditsItAndTheShopSeesIt() {
        open("ana", "client-pass", "How shops rate me", side = "I book appointments")
        listOf("4.0", "1 rating", "kept", "Glow Salon").forEach { assertTrue(it, app.sees(it)) }
        assertFalse(app.sees("no-shows"))
        app.tap("Rate it")
        app.type("What was it like? (optional)", "Great cut")
        // Sam Staff is picked in the dialog, and the saved review carries staffId 3.
        app.tapInDialog("Sam Staff")
        app.tapInDialog("Save review")
        assertTrue(app.sees("Thanks for the review!"))
        app.tap("OK")
        app.tap("Great cut")
        assertTrue(app.sees("Your review"))
        app.tapInDialog("★", 1)
        // The field is found by the review text it now holds.
        app.type("Great cut", "Good cut, a bit slow")
        app.tapInDialog("Save review")
        assertTrue(app.sees("Review updated."))
        // single throws unless exactly one review exists for booking 3, so the edit updated that
        // review and added no second one.
        val review = Backend.list("reviews").single { it.optInt("bookingId") == 3 }
        assertTrue(review.optInt("stars") == 2 && review.optInt("staffId") == 3)
        app.tap("OK")
        app.back()
        app.signOut()
        owner()
        // The two seeded reviews plus Ana's make 3.
        assertTrue(app.sees("Good cut, a bit slow") && app.sees("3 reviews"))
    }

    @Test fun aClientsTalliesShowNoShowsAndLateCancelsOnlyWhenThereAreAny() {
        open("ben", "client-pass", "How shops rate me", side = "I book appointments")
        listOf("0 ratings", "No shop has rated you yet", "no-shows", "late cancels", "When a visit is finished").forEach { assertTrue(it, app.sees(it)) }
    }

    @Test fun ownerFiltersReviewsRepliesEditsTheReplyAndRemovesItWithAnEmptyOne() {
        reviews()
        listOf("All 2", "Needs a reply 1", "Sam Staff", "Haircut", "Quick and friendly.").forEach { assertTrue(it, app.sees(it)) }
        app.tap("Needs a reply 1")
        assertFalse(app.sees("Quick and friendly."))
        app.tap("Reply")
        // 601 characters is one past the 600 limit, so the reply is refused.
        app.type("Your reply", "x".repeat(601))
        app.tapInDialog("Save")
        assertTrue(app.sees("A reply can be up to 600 characters."))
        app.type("Your reply", "Thank you, Mia!")
        app.tapInDialog("Save")
        // Replying takes the review out of Needs a reply, which drops to 0.
        assertTrue(app.sees("Needs a reply 0"))
        app.tap("All 2")
        assertTrue(app.sees("Thank you, Mia!"))
        app.tap("Edit reply") // the first: "Thanks Mia, see you soon!"
        // Saving a blank reply removes the reply, so that review needs a reply again and the count
        // returns to 1.
        app.type("Thanks Mia, see you soon!", "  ")
        app.tapInDialog("Save")
        assertFalse(app.sees("Thanks Mia, see you soon!"))
        assertTrue(app.sees("Needs a reply 1") && app.sees("Thank you, Mia!"))
    }

    @Test fun aReportNeedsAReasonAndShowsTheAnswerOrTheFailure() {
        reviews()
        app.tap("Report")
        app.tapInDialog("Send")
        // Send with no reason picked only shows the question.
        assertTrue(app.sees("What is wrong with this review?"))
        app.tapInDialog("Spam or scam")
        app.type("Details (optional)", "Not a real client")
        val reviews = Backend.data.getJSONArray("reviews")
        // Swapping in an empty reviews array makes the reported review vanish. The same array is
        // put back so the next Send succeeds.
        Backend.data.put("reviews", org.json.JSONArray())
        app.tapInDialog("Send")
        assertTrue(app.sees("That review no longer exists."))
        Backend.data.put("reviews", reviews)
        app.tapInDialog("Send")
        assertTrue(app.sees("Report sent") && app.sees("We will look at this review"))
    }
}
