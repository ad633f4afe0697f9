/*
 * The team's Today tab and the till, through MainActivity against the backend stand-in: today's
 * bookings, money and who is on, a booking's detail, the reload; the till's card, its pass, its
 * lock, leaving it, receipts and printing, and the till guard over the app.
 */
package com.draledex.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.draledex.standin.Backend
import java.time.Duration
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** A WebView that keeps what was posted to it (Robolectric's keeps only loaded addresses). */
@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
    /**
     * The address and body of the last postUrl, or null until something is posted.
     */
    var posted: Pair<String, String>? = null
    /**
     * Kotlin's String(ByteArray) decodes the body as UTF-8.
     */
    @Implementation protected fun postUrl(url: String, postData: ByteArray) { posted = url to String(postData) }
}

/** A print service that keeps the names of the jobs it was given; each stays with its print screen (CREATED). */
@Implements(PrintManager::class)
class KeptPrints {
    /**
     * Robolectric injects the PrintManager this shadow implements, which the returned PrintJob is
     * tied to.
     */
    @RealObject lateinit var manager: PrintManager
    /**
     * Records the job's name and returns a PrintJob whose info is in state CREATED, built by
     * reflection.
     */
    @Implementation protected fun print(name: String, adapter: PrintDocumentAdapter?, attrs: PrintAttributes?): PrintJob? {
        jobs += name
        val info = PrintJobInfo().apply { state = PrintJobInfo.STATE_CREATED }
        return ReflectionHelpers.callConstructor(PrintJob::class.java,
            ClassParameter.from(PrintJobInfo::class.java, info), ClassParameter.from(PrintManager::class.java, manager))
    }
    /**
     * Every job lookup finds no info.
     */
    @Implementation protected fun getPrintJobInfo(id: PrintJobId?): PrintJobInfo? = null
    /**
     * Kept in the companion, so it is shared across instances and tests; aReceiptOpens… clears it
     * before printing.
     */
    companion object { val jobs = mutableListOf<String>() }
}

/**
 * Each test drives the Today tab or the till through App. The till tests inspect the till's
 * WebView through PostingWebView, call its clients directly and read TillGuard's flag. KeptPrints
 * records the print jobs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1280dp", shadows = [PostingWebView::class, KeptPrints::class])
class TodayTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(StandIn()).around(compose)
    private val app by lazy { App(compose) }
    /**
     * Read afresh on each use, so every check sees the guard's current flag.
     */
    private val tillOpen get() = TillGuard.isOpen(ApplicationProvider.getApplicationContext())

    /** Opens the till from the Today tab on a device with a screen lock. */
    private fun till() {
        // The screen lock is set before signing in, so opening the till can proceed.
        app.screenLock(true)
        app.signIn("olivia", "salon-pass")
        app.tap("Open the till")
    }

    private fun web(): WebView {
        // Depth-first search of the view tree that returns the first WebView it finds.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(app.resumed()!!.window.decorView)!!
    }

    /** The till's page asks to go to [url], as a link or a redirect would. */
    private fun navigate(url: String) {
        val w = web()
        // Hands the WebView client a main-frame GET with a user gesture, as a tapped link would
        // send, and lets the app react before idling.
        shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        app.idle()
    }

    /** Opens the shop's hours all day today, so who is on does not hang on the hour. */
    private fun openAllDay(tenant: Int = 1) {
        // dayOfWeek runs from 1 on Monday to 7 on Sunday, and % 7 maps Sunday to 0, so Monday is 1
        // and Saturday 6; the hours span 00:00 to 24:00.
        val day = JSONObject().put("day", LocalDate.now().dayOfWeek.value % 7).put("from", "00:00").put("to", "24:00")
        // Replaces the tenant's hours with today's entry only.
        Backend.tenant(tenant)!!.put("hours", org.json.JSONArray().put(day))
    }

    @Test fun todayShowsTheDaysBookingsMoneyAndWhoIsOn() {
        openAllDay()
        app.signIn("olivia", "salon-pass")
        // No booking is completed yet, so the money card counts 0 bookings.
        listOf("Ana Client", "Nia Cole", "Money so far today", "From 0 bookings", "Who's on", "Olivia Owner", "Sam Staff").forEach { assertTrue(it, app.sees(it)) }
        assertFalse(app.sees("Zoe Quinn")) // yesterday's
    }

    @Test fun aBookingUnderWayMakesItsPersonBusy() {
        // The solo artist has no other booking today.
        openAllDay(2)
        app.signIn("jo@inkbyjo.example", "artist-pass")
        val now = java.time.LocalTime.now()
        // The time is zero-padded to the current minute, for example 9:05 becomes "09:05", so the
        // 90-minute booking is under way when the screen refreshes.
        Backend.add("bookings", JSONObject().put("tenantId", 2).put("customer", JSONObject().put("name", "Kai Dunn")).put("serviceId", 0)
            .put("minutes", 90).put("staffId", 4).put("date", LocalDate.now().toString()).put("time", "%02d:%02d".format(now.hour, now.minute)).put("status", "confirmed"))
        // The booking was added after sign-in, so only a refresh shows it.
        app.tap("Refresh")
        assertTrue(app.sees("With Kai Dunn until"))
        assertFalse(app.sees("Lee Guest")) // inactive, so not on
    }

    @Test fun aBookingOpensItsDetail() {
        app.signIn("olivia", "salon-pass")
        app.tap("Nia Cole")
        assertFalse(app.sees("Today's bookings"))
        app.back()
        assertTrue(app.sees("Money so far today"))
    }

    @Test fun theScreenReloads() {
        app.signIn("olivia", "salon-pass")
        // Nia Cole's booking is completed in Backend, and the screen keeps its old figures until
        // Refresh is tapped.
        Backend.list("bookings").first { it.optJSONObject("customer")?.optString("name") == "Nia Cole" }.put("status", "completed")
        assertTrue(app.sees("From 0 bookings"))
        app.tap("Refresh")
        assertTrue(app.sees("From 1 booking"))
        assertTrue(app.sees(money(9000)))
    }

    @Test fun aFailedRefreshSaysWhyAndKeepsTheFigures() {
        app.signIn("olivia", "salon-pass")
        Backend.reset() // the session is gone
        app.tap("Refresh")
        assertTrue(app.sees("Please sign in again."))
        // The figures already on screen stay after the refresh fails.
        assertTrue(app.sees("Nia Cole"))
    }

    @Test fun theTillCardIsForThoseWhoMayUseTheTill() {
        app.signIn("sam", "staff-pass")
        assertTrue(app.sees("Today's bookings"))
        assertFalse(app.sees("Open the till"))
    }

    @Test fun theTillOpensOnItsHostWithThePassPosted() {
        till()
        val (url, body) = Shadow.extract<PostingWebView>(web()).posted!!
        assertEquals("https://till.example/pos/enter", url)
        // The body is "pass=" followed by 36 hex digits and hyphens, the length of a UUID's text
        // form.
        assertTrue(body.matches(Regex("pass=[0-9a-f-]{36}")))
        assertTrue(tillOpen)
        assertTrue(app.sees("Exit till"))
    }

    @Test fun withoutAScreenLockTheTillSaysSo() {
        app.signIn("olivia", "salon-pass")
        app.tap("Open the till")
        assertTrue(app.sees("Set a screen lock on this device first"))
        // Without a screen lock no till activity is started.
        assertNull(app.till)
    }

    @Test fun whenThePassCannotBeHadTheTillSaysSoWithRetryAndExit() {
        app.screenLock(true)
        app.signIn("olivia", "salon-pass")
        Backend.reset() // the session is gone, so no pass
        app.tap("Open the till")
        assertTrue(app.sees("Please sign in again."))
        // With the session gone no pass can be had, so the till shows the server's message and
        // offers a retry.
        assertTrue(app.sees("Try again"))
        app.tap("Exit")
        app.unlockScreen()
        assertNull(app.till)
        assertFalse(tillOpen)
    }

    @Test fun theTillLocksAfter15IdleMinutesAndUnlocksWithTheScreenLock() {
        till()
        // After 14 idle minutes the till is still open; two more bring it to 16, past 15.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertFalse(app.sees("Till locked"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(app.sees("Till locked"))
        app.tap("Unlock")
        assertTrue(app.sees("Till locked")) // until the screen lock is passed
        app.unlockScreen()
        assertFalse(app.sees("Till locked"))
    }

    @Test fun theTillLocksWhenLeft() {
        till()
        // Moving the till to CREATED and back to RESUMED is leaving it and coming back.
        app.till!!.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        app.till!!.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        assertTrue(app.sees("Till locked"))
        assertFalse(app.sees("Exit till"))
    }

    @Test fun leavingTheTillClearsItsFlag() {
        till()
        app.tap("Exit till")
        // Exit waits for the screen lock, so the flag stays set until the lock is passed.
        assertTrue(tillOpen) // the screen lock comes first
        app.unlockScreen()
        assertFalse(tillOpen)
        assertTrue(app.sees("Money so far today"))
        // Each of three ways out, the Exit till button, system back and the page going to its
        // app-exit address, must clear the flag once the screen lock is passed.
        app.tap("Open the till")
        app.back()
        app.unlockScreen()
        assertFalse(tillOpen)
        app.tap("Open the till")
        navigate("https://till.example/business/pos/app-exit")
        app.unlockScreen()
        assertFalse(tillOpen)
        assertNull(app.till)
    }

    @Test fun theGuardUnlocksTheAppAndWipesTheTillsWebData() {
        till()
        // A cookie on the till's host, which the guard is expected to wipe.
        CookieManager.getInstance().setCookie("https://till.example", "s=1")
        app.toApp()
        assertTrue(app.sees("The till is still open"))
        app.tap("Unlock")
        assertTrue(app.sees("The till is still open"))
        app.unlockScreen()
        assertFalse(tillOpen)
        assertNull(CookieManager.getInstance().getCookie("https://till.example"))
        assertTrue(app.sees("Money so far today"))
    }

    @Test fun theGuardGoesBackToTheTillLocked() {
        till()
        app.toApp()
        // Returning from the guard reopens the till in its locked state.
        app.tap("Back to the till")
        assertTrue(app.sees("Till locked"))
    }

    @Test fun aReceiptOpensOutsideTheTillAndAPopupPrints() {
        till()
        // A receipt on the till's own host is opened outside the till.
        navigate("https://till.example/receipt/42")
        assertEquals("https://till.example/receipt/42", app.opened())
        // An address on another host is not opened outside.
        navigate("https://elsewhere.example/pay")
        assertNull(app.opened())
        val w = web()
        val msg = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = w.WebViewTransport() }
        // Asks the chrome client for a new window with a transport message, as a popup would,
        // which shows a dialog with a Print button.
        shadowOf(w).webChromeClient.onCreateWindow(w, false, true, msg)
        app.idle()
        KeptPrints.jobs.clear()
        // Depth-first search for a Button whose text is exactly [text].
        fun button(v: View, text: String): Button? =
            if (v is Button && v.text == text) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { button(g.getChildAt(it), text) } }
        button(ShadowDialog.getLatestDialog().window!!.decorView, "Print")!!.performClick()
        // The print job is named "Ticket".
        assertEquals(listOf("Ticket"), KeptPrints.jobs)
        app.till!!.moveToState(Lifecycle.State.CREATED) // the print screen covers the till: the ticket stays
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
