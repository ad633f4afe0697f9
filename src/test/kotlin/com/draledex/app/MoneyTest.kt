/*
 * The owner's Money page and the cash register, through MainActivity against the backend stand-in:
 * the periods' money in and out, adding and removing an expense, a movement's receipt, the card
 * reader's activity and its retry, the open and past registers and one register's count.
 */
package com.draledex.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.draledex.standin.Backend
import java.time.LocalDate
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Every test here runs on a screen 2000dp tall.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MoneyTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    private val app by lazy { App(compose) }

    /** Signs in as the owner [id] and opens Account → Money. */
    private fun money(id: String = "olivia", password: String = "salon-pass") {
        app.signIn(id, password)
        app.tap("Account")
        app.tap("Money")
    }

    @Test fun periodsAddUpMoneyInAndOutSigned() {
        money()
        // Today's card payment, till sales and refund, cash taken out and an expense.
        assertTrue(app.sees("6 movements"))
        // The asserted sums agree with each other: 195 − 60 = 135, and 135 / 195 ≈ 0.69, shown as
        // 69%.
        listOf("$135.00", "$195.00", "incl. $5.00 tips", "$60.00", "69% of what came in", "Where it came from", "Till sales",
            "Where it went", "Supplies", "+$90.00", "−$25.00", "−$20.00").forEach { assertTrue(it, app.sees(it)) }
        assertFalse(app.sees("Card activity")) // no card reader connected
        app.tap("Last month")
        // An empty period still shows its zero count and its empty-state texts.
        assertTrue(app.sees("0 movements") && app.sees("Nothing came in yet") && app.sees("No movements in this period."))
        app.tap("This year")
        // Today's movements fall within this year and this week as well, so both periods show 6.
        assertTrue(app.sees("6 movements") && app.sees("$135.00"))
        app.tap("This week")
        assertTrue(app.sees("6 movements"))
    }

    @Test fun anExpenseCountsInItsPeriodAndIsRemovedAfterItsConfirm() {
        money()
        app.tap("+ Add expense")
        app.tap("Save") // disabled while no amount is typed
        assertTrue(app.sees("What for"))
        // Month 13 fails the date check first, even though the amount typed is valid.
        app.type("Date (year-month-day)", "2025-13-40")
        app.type("Amount", "12.50")
        app.tap("Save")
        assertTrue(app.sees("That isn't a date."))
        // Once the date is valid, the malformed amount is caught instead. The date is the first
        // day of last month, so any day in March gives the first of February.
        app.type("Amount", "12.5.0")
        app.type("Date (year-month-day)", LocalDate.now().withDayOfMonth(1).minusMonths(1).toString())
        app.tap("Save")
        assertTrue(app.sees("Enter the amount in dollars and cents"))
        app.type("Amount", "12.50")
        app.type("Note (optional)", "Towels")
        app.tap("Products")
        app.tap("Save")
        assertTrue(app.sees("6 movements")) // dated last month
        app.tap("Last month")
        // Last month holds only the new expense, shown signed as −$12.50 with its note.
        assertTrue(app.sees("1 movement") && app.sees("−$12.50") && app.sees("Towels"))
        app.tap("Towels")
        assertTrue(app.sees("Remove this expense?"))
        app.tap("Cancel")
        assertTrue(app.sees("1 movement"))
        app.tap("Towels")
        // Remove deletes the expense only after the confirm; Cancel kept it.
        app.tap("Remove")
        assertTrue(app.sees("0 movements"))
        // Checks the backend data as well as the screen.
        assertTrue(Backend.list("expenses").none { it.optString("note") == "Towels" })
    }

    @Test fun aReceiptOpensAndIsEmailedWhenTheClientHasAnEmail() {
        money()
        // tap throws when the row can't be tapped, and runCatching turns that throw into the
        // asserted failure.
        assertTrue(runCatching { app.tap("Cash taken out") }.isFailure) // no receipt, no expense: not tappable
        app.tap("Ana Client")
        app.tap("Email it")
        assertTrue(app.sees("Receipt S-1 sent to ana@mail.example."))
        app.tap("Open")
        // The !! fails if nothing was opened; the opened address must end with the receipt's
        // number.
        assertTrue(app.opened()!!.endsWith("/receipt/S-1"))
        app.tap("Close")
        app.tap("Zoe Quinn")
        app.tap("Email it")
        assertTrue(app.sees("Zoe Quinn has no email address to send it to."))
    }

    @Test fun cardActivityOfAConnectedReaderAndItsRetry() {
        // With cardReaderDown set on tenant 2, the page shows the reader error until the flag is
        // removed and Try again loads it again.
        Backend.tenant(2)!!.put("cardReaderDown", true)
        money("jo@inkbyjo.example", "artist-pass")
        assertTrue(app.sees("The card reader service didn't answer."))
        Backend.tenant(2)!!.remove("cardReaderDown")
        app.tap("Try again")
        listOf("CARD PAYMENTS", "$120.00", "0 of 1 card payments are in your records.", "Visa •••• 1881", "Not in your records", "+$120.00",
            "Paid into your bank", "Batch #1", "Open — still collecting")
            .forEach { assertTrue(it, app.sees(it)) }
    }

    @Test fun theCashRegisterShowsTheOpenAndPastRegistersAndOneCount() {
        money()
        app.tap("Cash register")
        // The open register's amounts fit 150 + 50 − 15 − 20 = 165. The counted past register is
        // 240 − 235 = 5 short, and an uncounted one shows a dash.
        listOf("Front desk · open", "by Rita Reception", "$150.00", "$50.00", "$165.00", "Past registers",
            "Counted $235.00 of $240.00 · Olivia Owner", "$5.00 short", "Counted — of $50.00", "not counted").forEach { assertTrue(it, app.sees(it)) }
        app.tap("Front desk · open")
        listOf("still open", "1 cash sale and $15.00 of refunds went through the drawer.", "opened with", "$150.00",
            "less refunds", "less money taken out", "should hold", "$165.00", "Out · Window cleaner").forEach { assertTrue(it, app.sees(it)) }
        app.back()
        app.tap("Counted $235.00 of $240.00 · Olivia Owner")
        assertTrue(app.sees("counted $235.00") && app.sees("verdict: $5.00 short") && app.sees("In · Float top-up"))
        app.back()
        app.back()
        // Two backs return from the register pages to Money.
        assertTrue(app.sees("6 movements"))
    }
}
