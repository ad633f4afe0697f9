/*
 * Drives the app the way a user does, for the tests and the start: launches MainActivity against
 * the backend stand-in, waits until the app is idle (backend calls included), reads every text and
 * content description on screen, taps, types, goes back, delivers links, plays the browser and
 * tells the camera what it sees and the photo picker what was picked. The till (PosActivity), when
 * the app starts it, is launched over the app, as the system would, and the screen lock's prompt can
 * be passed.
 */
package com.draledex.app

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.draledex.standin.Backend
import java.net.HttpURLConnection
import java.net.URL
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Starts the stand-in once, and puts its data, the palette and the app's files back before each test. */
class StandIn : ExternalResource() {
    override fun before() {
        Backend.start()
        Backend.reset()
        System.clearProperty("draledex.scan")
        MFA.onPaletteChange = null
        MFA.choosePalette("blue")
    }
}

/** The app under a user's hands. */
class App(private val compose: ComposeTestRule) {
    var scenario: ActivityScenario<MainActivity>? = null
        private set
    /** The till, while it is open over the app. */
    var till: ActivityScenario<PosActivity>? = null
        private set
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    init {
        compose.registerIdlingResource(object : IdlingResource {
            override val isIdleNow get() = Api.inFlight.get() == 0
        })
    }

    /** Starts the app, as from the launcher. */
    fun launch(): App {
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        idle()
        return this
    }

    /** Closes the app and starts it again: nothing but what it saved survives. */
    fun restart(): App { scenario?.close(); return launch() }

    /**
     * Signs in as [id] with [password] on the welcome screen's [picker] side: launches the app and
     * picks the side, or, when the app is already running (after a sign-out), picks it only if the
     * picker shows (else the sign-in form is already there); then fills the form and taps Sign in.
     */
    fun signIn(id: String, password: String, picker: String = "I'm an artist or salon") {
        if (scenario == null) { launch(); tap(picker) } else if (sees(picker)) tap(picker)
        type("Email or username", id)
        type("Password", password)
        tap("Sign in")
    }

    /** Signs out from the Account tab: taps "Sign out", then its confirm dialog's. */
    fun signOut() {
        tap("Sign out")
        tap("Sign out")
    }

    /** Points the app at an address where nothing answers, so that its calls fail; Backend.start() points it back. */
    fun backendDown() { System.setProperty("draledex.api", "http://127.0.0.1:9") }

    fun idle() {
        if (tillOnTop) idleTill() else {
            compose.waitForIdle()
            ShadowLooper.idleMainLooper()
            compose.waitForIdle()
        }
        followTill()
    }

    // The till's classic Views only need the looper and the backend calls; the compose rule's
    // wait is slow while the app is covered.
    private fun idleTill() {
        do { ShadowLooper.idleMainLooper(); if (Api.inFlight.get() > 0) Thread.sleep(5) } while (Api.inFlight.get() > 0)
        ShadowLooper.idleMainLooper()
    }

    /** Launches the till when the app has started it (it covers the app), and shows the app again when it closes. */
    private fun followTill() {
        val started = shadowOf(context).peekNextStartedActivity()
        if (started?.component?.className == PosActivity::class.java.name) {
            shadowOf(context).nextStartedActivity
            till?.close()
            scenario?.moveToState(Lifecycle.State.STARTED)
            till = ActivityScenario.launch(started)
            return idle()
        }
        val t = till ?: return
        var closed = true
        runCatching { t.onActivity { closed = it.isFinishing } }
        if (closed) { t.close(); till = null; scenario?.moveToState(Lifecycle.State.RESUMED); idle() }
    }

    /** Whether this device has a secure screen lock (none unless set). */
    fun screenLock(on: Boolean) { shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(on) }

    /** Passes the screen lock's prompt that is showing. */
    fun unlockScreen() { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle() }

    /** Switches from the till to the app, leaving the till open behind it. */
    fun toApp() {
        till?.moveToState(Lifecycle.State.CREATED)
        scenario?.moveToState(Lifecycle.State.RESUMED)
        idle()
    }

    private val tillOnTop get() = till?.state == Lifecycle.State.RESUMED

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    private fun SemanticsNode.texts(): List<String> = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).filter { it.isNotBlank() }

    /** Every text and content description on screen, Compose and classic Views alike. */
    fun screen(): List<String> {
        idle()
        val views = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) views += v.text.toString()
            v.contentDescription?.takeIf { it.isNotBlank() }?.let { views += it.toString() }
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        resumed()?.window?.decorView?.let(::walk)
        if (tillOnTop) return views
        return runCatching { nodes().flatMap { it.texts() } }.getOrDefault(emptyList()) + views
    }

    fun sees(text: String) = screen().any { it.contains(text) }

    /** What a finger can reach: the open dialog's nodes while one is open (it covers the page), else all. */
    private fun reachable(all: List<SemanticsNode>): List<SemanticsNode> {
        val dialog = all.lastOrNull { SemanticsProperties.IsDialog in it.config } ?: return all
        fun inDialog(n: SemanticsNode): Boolean = n.id == dialog.id || n.parent?.let(::inDialog) == true
        return all.filter(::inDialog)
    }

    /** Scrolls the lists on screen until one shows [text], as a user reaches what lies below the fold. */
    private fun scrollTo(text: String) {
        val lists = compose.onAllNodes(hasScrollAction(), useUnmergedTree = true)
        for (i in lists.fetchSemanticsNodes().indices) {
            if (runCatching { lists[i].performScrollToNode(hasText(text, substring = true)) }.isSuccess) return idle()
        }
    }

    /**
     * Taps what shows [text] (exactly, else containing it; the [index]th such control): the node
     * itself or its clickable parent; when no such text has one, the switch or checkbox on its row
     * (a label), else what a finger on it hits (a tile's overlay over the image it describes). What
     * a later page or an open dialog covers is out of reach, as for a finger (a booking page covers
     * the tab it was opened from); what lies below the fold is scrolled to.
     */
    fun tap(text: String, index: Int = 0) {
        idle()
        if (!tillOnTop && nodes().none { n -> n.texts().any { it.contains(text) } }) scrollTo(text)
        val all = if (tillOnTop) emptyList() else reachable(nodes())
        val clicks = { n: SemanticsNode -> SemanticsActions.OnClick in n.config }
        fun clickable(n: SemanticsNode?): SemanticsNode? = n?.takeIf(clicks) ?: n?.parent?.let(::clickable)
        fun ancestorOf(a: SemanticsNode, n: SemanticsNode): Boolean = n.parent?.let { it.id == a.id || ancestorOf(a, it) } ?: false
        fun covered(n: SemanticsNode) = all.drop(all.indexOf(n) + 1).any { c ->
            !ancestorOf(c, n) && c.config.contains(SemanticsActions.ScrollBy) && c.boundsInWindow.contains(n.boundsInWindow.center)
        }
        // Where a node lies on its page, scrolled out of view or not (boundsInWindow is clipped to the view).
        fun place(n: SemanticsNode) = Rect(n.positionInWindow, n.size.toSize())
        fun near(n: SemanticsNode): SemanticsNode? {
            val at = place(n).center
            return all.firstOrNull { t -> SemanticsProperties.ToggleableState in t.config && t.texts().isEmpty() &&
                    place(t).let { it.top <= at.y && at.y <= it.bottom } }
                ?: all.lastOrNull { clicks(it) && place(it).contains(at) }
        }
        val hits = all.filter { n -> n.texts().any { it == text } }.ifEmpty { all.filter { n -> n.texts().any { it.contains(text) } } }
            .filterNot(::covered)
        if (hits.isNotEmpty()) {
            val targets = hits.mapNotNull(::clickable).ifEmpty { hits.mapNotNull(::near) }.distinctBy { it.id }
                .ifEmpty { error("'$text' is not tappable") }
            val n = targets.getOrNull(index) ?: error("'$text' shows on ${targets.size} controls, not ${index + 1}")
            val action = n.config[SemanticsActions.OnClick].action
            // A disabled control keeps its click action in the semantics, but a finger does nothing there.
            if (!n.config.contains(SemanticsProperties.Disabled)) compose.runOnIdle { action?.invoke() }
        } else {
            val view = findView(resumed()?.window?.decorView, text) ?: error("Nothing on screen says '$text'")
            view.performClick()
        }
        idle()
    }

    /** Taps [text] inside the open dialog (its [index]th match), as [tap] does. */
    fun tapInDialog(text: String, index: Int = 0) = tap(text, index)

    private fun findView(v: View?, text: String): View? = when {
        v == null || v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findView(v.getChildAt(it), text) }
        else -> null
    }

    /** The field whose label, placeholder or current text is [field], or that follows a text saying it; null when none shows. */
    fun field(field: String): SemanticsNode? {
        idle()
        val all = reachable(nodes())
        val editable = { n: SemanticsNode -> n.config.contains(SemanticsActions.SetText) }
        return all.firstOrNull { n -> editable(n) && n.texts().any { it == field } }
            ?: all.firstOrNull { n -> editable(n) && n.children.any { c -> c.texts().any { it == field } } }
            ?: all.indexOfFirst { n -> n.texts().any { it == field } }.takeIf { it >= 0 }
                ?.let { i -> all.drop(i + 1).firstOrNull(editable) }
    }

    /** Types into the field whose label, placeholder or current text is [field], or that follows a text saying it. */
    fun type(field: String, text: String) {
        val target = field(field) ?: run { scrollTo(field); field(field) } ?: error("No field '$field'")
        compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction(), useUnmergedTree = true)
            .fetchSemanticsNodes().indexOfFirst { it.id == target.id }
            .let { compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction(), useUnmergedTree = true)[it].performTextReplacement(text) }
        idle()
    }

    fun back() {
        (resumed() as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
        idle()
    }

    /** Delivers [uri] to the running app, as the system does for a link it opens. */
    fun link(uri: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        scenario!!.onActivity { ReflectionHelpers.callInstanceMethod<Any>(it, "onNewIntent", ClassParameter.from(Intent::class.java, intent)) }
        idle()
    }

    /** The last address the app opened outside itself, or null. */
    fun opened(): String? {
        var url: String? = null
        while (true) shadowOf(context).nextStartedActivity?.let { if (it.data != null) url = it.dataString } ?: break
        return url
    }

    /**
     * Plays the browser for a sign-in page: fetches it from the stand-in (with [extra] query, what
     * the person does there) and delivers its return link. Returns the address that was opened.
     */
    fun browser(extra: String = ""): String? {
        val url = opened() ?: return null
        if (url.startsWith("https://studio.example/auth/")) {
            val page = System.getProperty("draledex.api") + url.removePrefix("https://studio.example") + (if (extra.isNotEmpty()) "&$extra" else "")
            val conn = URL(page).openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            val back = conn.getHeaderField("Location")
            conn.disconnect()
            link(back)
        }
        return url
    }

    /**
     * Answers the photo picker the app has opened (the next one started for a result) with the
     * image [file] (and, for a picker of several, the [more] picked with it), as file Uris, and
     * waits for its upload; fails when no picker is open.
     */
    fun pick(file: java.io.File, vararg more: java.io.File) {
        idle()
        val activity = resumed() ?: error("The app is not running")
        val asked = shadowOf(activity).nextStartedActivityForResult ?: error("No photo picker is open")
        val before = nodes().flatMap { it.texts() }
        val result = Intent().setData(Uri.fromFile(file))
        more.forEach { f -> result.clipData?.addItem(android.content.ClipData.Item(Uri.fromFile(f))) ?: result.setClipData(android.content.ClipData.newRawUri(null, Uri.fromFile(f))) }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result)
        // The file is read off the main thread before its upload counts as a call under way, so
        // this waits (up to 5 s) until the screen answers and shows no busy text ending in "…"
        // (Uploading…, Adding…) that it did not show before.
        idle()
        compose.waitUntil(5_000) { nodes().flatMap { it.texts() }.let { now -> now != before && now.none { it.endsWith("…") && it !in before } } }
        idle()
    }

    /** The camera stand-in (stubs/scanner) sees [text] on the next scan; without it a scan fails. */
    fun scan(text: String) { System.setProperty("draledex.scan", text) }

    /** The activity on top: the till while it is open over the app, else the app. */
    fun resumed(): Activity? {
        var a: Activity? = null
        if (tillOnTop) till?.onActivity { a = it } else scenario?.onActivity { a = it }
        return a
    }
}
