/*
 * Runs a point-of-sale screen in one activity. onCreate refuses to start without a secure device
 * lock, wipes earlier web state and stacks four layers in one FrameLayout: the web view, the exit
 * button, a message column and a lock column. It then calls enter, which fetches a pass and posts
 * it into the web view. The main view and any popup share the rules in sealed, which keep every
 * request on the current host and send app-exit, receipt and login paths to leave, an outside
 * viewer or a fresh entry. Touches, page starts and entries refresh lastTouch, which idleCheck
 * compares with idleMs. The locked flag, set by lock and cleared by a confirmed unlock, is read by
 * back, onPageFinished and idleCheck.
 */
package com.draledex.app

import android.app.Dialog
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope

import java.io.ByteArrayInputStream
import java.net.URLEncoder

import kotlinx.coroutines.launch


/**
 * The till screen: a sealed WebView that only loads the till host, an
 * exit button, a message view for failed entry and a lock screen that
 * only this device's screen lock opens. The till locks after 15 minutes
 * without a touch and whenever the activity stops.
 *
 * Sign-in happens by fetching a one-time pass and posting it to the
 * enter URL the server returns.
 */
class PosActivity : ComponentActivity() {

    /**
     * Children are added in the order web, exitButton, msgView, lockView, so each later layer
     * covers the earlier ones when visible.
     */
    private lateinit var root: FrameLayout
    private lateinit var web: WebView
    private lateinit var msgView: LinearLayout
    private lateinit var msgText: TextView
    private lateinit var lockView: View
    private lateinit var exitButton: Button
    /**
     * Replaced by each posPass response before its checks run; ours, shouldInterceptRequest and
     * the entry check all compare against whatever the latest response named.
     */
    private var host = "draledex.com"
    /**
     * Holds at most one dialog: showPopup dismisses the previous one, and the dismiss listener
     * sets this back to null.
     */
    private var popup: Dialog? = null

    private val ui = Handler(Looper.getMainLooper())
    /**
     * 15 × 60,000 = 900,000 ms.
     */
    private val idleMs = 15 * 60_000L
    /**
     * elapsedRealtime counts from boot and ignores wall-clock changes, so setting the clock cannot
     * shorten or stretch the idle period.
     */
    private var lastTouch = SystemClock.elapsedRealtime()
    private var locked = false
    private val deviceLock = DeviceLock(this)
    // The popup's last print job; while the print screen sets it up, its state is CREATED.
    private var printJob: PrintJob? = null
    // Entry attempts within the last minute; more than three stops
    // retrying and shows a message instead.
    private val entries = ArrayDeque<Long>()

    /**
     * Reposts itself every 20 s whether or not it locked, so the check keeps running while the
     * till is locked.
     */
    private val idleCheck = object : Runnable {
        override fun run() {
            // The comparison is strict. With the last touch at 0, a check at 900,000 ms does not
            // lock, and the next check, at most 20 s later, does.
            if (!locked && SystemClock.elapsedRealtime() - lastTouch > idleMs) lock()
            ui.postDelayed(this, 20_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SECURE or               // no screenshots, no cast
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // Without a secure screen lock the till does not open.
        val km = getSystemService(KeyguardManager::class.java)
        // Returns before any view exists, so the lateinit fields stay unset; onStop and onDestroy
        // test isInitialized for this case.
        if (km == null || !km.isDeviceSecure) { finish(); return }
        // Set to true here and set back to false only in leave's confirmed path.
        TillGuard.set(this, true)
        // Runs before the web view exists, so the first load carries no cookies or storage from an
        // earlier run.
        wipe() // start without any earlier session

        // This switch is static, so it turns off content debugging for every WebView in the
        // process.
        WebView.setWebContentsDebuggingEnabled(false)

        root = FrameLayout(this)
        root.setBackgroundColor(Color.WHITE)

        // sealed applies settings and clients before anything loads.
        web = sealed(WebView(this))
        root.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // The exit control, top right.
        exitButton = Button(this).apply {
            text = "Exit till"
            textSize = 12f
            setTextColor(Color.parseColor("#101828"))
            setBackgroundColor(Color.parseColor("#E6FFFFFF"))
            setPadding(dp(12), dp(4), dp(12), dp(4))
            minHeight = 0
            minimumHeight = 0
            setOnClickListener { leave() }
        }
        // END follows the layout direction, so in right-to-left layouts the button sits top left.
        root.addView(exitButton, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            setMargins(0, dp(8), dp(8), 0)
        })

        msgView = column().apply { visibility = View.GONE }
        msgText = TextView(this).apply { textSize = 16f; setTextColor(Color.parseColor("#101828")); gravity = Gravity.CENTER }
        msgView.addView(msgText)
        // Clears the rate limit first; otherwise a retry within the same minute would be refused
        // at once and show the message again.
        msgView.addView(Button(this).apply { text = "Try again"; setOnClickListener { entries.clear(); enter() } })
        msgView.addView(Button(this).apply { text = "Exit"; setOnClickListener { leave() } })
        root.addView(msgView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Lock screen: unlocking asks for this device's screen lock.
        lockView = column().apply { visibility = View.GONE }.apply {
            addView(TextView(context).apply { text = "Till locked"; textSize = 26f; setTextColor(Color.parseColor("#101828")); gravity = Gravity.CENTER })
            addView(TextView(context).apply { text = "Unlock with this device's screen lock."; textSize = 14f; setTextColor(Color.parseColor("#667085")); gravity = Gravity.CENTER; setPadding(0, dp(8), 0, dp(16)) })
            addView(Button(context).apply { text = "Unlock"; setOnClickListener { unlock() } })
        }
        // Added last, so it covers everything else. column makes it clickable, so touches stop
        // here and never reach the web view.
        root.addView(lockView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        setContentView(root)

        // Back asks to leave the till; while locked it does nothing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback is always enabled, so back never finishes the activity directly; while
            // unlocked, it goes through leave's screen-lock check.
            override fun handleOnBackPressed() { if (!locked) leave() }
        })

        // enter returns at once and its fetch runs in a coroutine; the first idle check comes 20 s
        // later.
        enter()
        ui.postDelayed(idleCheck, 20_000)
        // Start locked when recreated or when the intent asks for it.
        if (savedInstanceState != null || intent?.getBooleanExtra(EXTRA_LOCKED, false) == true) lock()
    }

    /**
     * Rate limit example: attempts at 0, 10, 20 and 30 s give size 4 at 30 s, so the message
     * shows. At 75 s the 0 and 10 s entries are dropped (75 and 65 s old), leaving 20, 30 and 75,
     * so size is 3 and entry proceeds.
     */
    private fun enter() {
        val now = SystemClock.elapsedRealtime()
        while (entries.isNotEmpty() && now - entries.first() > 60_000) entries.removeFirst()
        entries.addLast(now)
        // The attempt is recorded before this check, so refused attempts also count toward the
        // limit.
        if (entries.size > 3) { say("The till keeps signing out. Check the connection, then try again."); return }
        msgView.visibility = View.GONE
        // lifecycleScope runs on the main thread by default, so say and postUrl touch views on the
        // UI thread; the job is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            try {
                val data = Api.posPass()
                // optString returns an empty string for a missing key, so a missing URL parses to
                // a Uri with no scheme and fails the check below.
                val url = data.optString("enterUrl")
                val pass = data.optString("pass")
                // The server names the host the till is sealed to.
                host = data.optString("host").ifEmpty { "draledex.com" }
                val enterUri = Uri.parse(url)
                // Example: an http URL, a URL on any other host, or an empty pass shows the
                // message and posts nothing.
                if (enterUri.scheme != "https" || !enterUri.host.equals(host, true) || pass.isEmpty()) {
                    say("The till could not be opened.")
                    return@launch
                }
                // Restarting the idle timer here keeps a fresh entry from locking at the next
                // check.
                lastTouch = SystemClock.elapsedRealtime()
                // The pass travels as a POST body, not in the URL.
                web.postUrl(url, "pass=${URLEncoder.encode(pass, "UTF-8")}".toByteArray())
            } catch (e: Exception) {
                // Catches every failure and shows its message or a fallback.
                say(e.message ?: "The till could not be opened.")
            }
        }
    }

    // Pages that belong to the till; navigation to them stays in the view.
    private fun tillPath(p: String) =
        p == "/artist/pos" || p.startsWith("/artist/pos/") ||
        p == "/business/pos" || p.startsWith("/business/pos/") ||
        p == "/pos/enter" || p == "/pos-signed-in"

    /**
     * A 403 with an empty body, returned for every request that fails the host check.
     */
    private fun blocked() = WebResourceResponse(
        "text/plain", "utf-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0))
    )

    /**
     * Does not touch lockView, which lies above msgView and so keeps covering the message while
     * locked.
     */
    private fun say(text: String) {
        msgText.text = text
        msgView.visibility = View.VISIBLE
    }

    /**
     * Needs both https and a case-insensitive host match; a null Uri or a null host gives false.
     */
    private fun ours(u: Uri?) = u?.scheme == "https" && u.host.equals(host, ignoreCase = true)

    /** Locks a WebView down to the till host. A popup cannot open
     *  further windows, and scripts cannot open them on their own. */
    @Suppress("SetJavaScriptEnabled")
    private fun sealed(w: WebView, isPopup: Boolean = false): WebView = w.apply {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Pages cannot read local files or content providers through URLs.
            allowFileAccess = false; allowContentAccess = false
            setGeolocationEnabled(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            safeBrowsingEnabled = true
            // Only the main view reports new windows to onCreateWindow; popups do not open further
            // windows, and onCreateWindow checks isPopup as well.
            setSupportMultipleWindows(!isPopup)
            javaScriptCanOpenWindowsAutomatically = !isPopup
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        // First-party cookies only.
        CookieManager.getInstance().setAcceptCookie(true)
        // Accepting cookies is a process-wide setting; the third-party refusal applies only to
        // this view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, false)

        webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation; false lets the view load it.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                // about:blank passes without the host check.
                if (u.toString() == "about:blank") return false
                // Any other scheme or host is cancelled silently.
                if (!ours(u)) return true
                val p = u.path ?: ""
                // In the main view this calls leave, which still asks for the screen lock; in a
                // popup it is ignored. Either way the navigation is cancelled.
                if (p == "/artist/pos/app-exit" || p == "/business/pos/app-exit") { if (!isPopup) leave(); return true }
                if (tillPath(p)) return false
                // Hands the URL to whatever app handles it; a failure to start one is swallowed,
                // and a popup closes either way.
                if (p.startsWith("/receipt/")) {
                    // Receipts open outside the till.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, u))
                    } catch (_: Exception) { }
                    if (isPopup) popup?.dismiss()
                    return true
                }
                // Landing on the login page means the session is gone: enter again.
                if (p == "/login") { if (isPopup) popup?.dismiss(); enter()
                }
                // Any other path on the host is refused.
                return true // stay
            }
            // Called for subresources such as scripts, images and fetches, not only navigations,
            // so nothing from another host loads into a till page.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val u = request.url
                return if (u.scheme == "https" && u.host.equals(host, ignoreCase = true)) null else blocked()
            }
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // cancel stops the load on any certificate error.
                handler.cancel() // certificates are not negotiable
            }
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // A page start counts as activity for the idle timer.
                lastTouch = SystemClock.elapsedRealtime()
            }
            override fun onPageFinished(view: WebView, url: String?) {
                if (isPopup) return // popups leave the exit button alone
                val u = Uri.parse(url ?: "")
                val p = u.path ?: ""
                // The exit button hides on the till home page; while
                // locked it is left as it is.
                val home = ours(u) && (p == "/artist/pos" || p == "/business/pos")
                // While locked, lock has hidden the button and unlock recomputes it.
                if (!locked) exitButton.visibility = if (home) View.GONE else View.VISIBLE
            }
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // The renderer died: rebuild the screen, or close the popup.
                if (!isPopup) recreate() else popup?.dismiss()
                return true
            }
        }
        webChromeClient = object : WebChromeClient() {
            // Only user-initiated windows from the main view open, as a
            // sealed popup; everything else is refused.
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                // Returning false refuses the window.
                if (isPopup || !isUserGesture) return false
                val pop = sealed(WebView(this@PosActivity), isPopup = true)
                showPopup(pop)
                (resultMsg.obj as WebView.WebViewTransport).webView = pop
                // The new view must be set in the transport before sending, so the page's window
                // loads into it.
                resultMsg.sendToTarget()
                return true
            }
            // A page's window.close dismisses the dialog, and its dismiss listener destroys the
            // view.
            override fun onCloseWindow(window: WebView) { popup?.dismiss() }
        }
    }

    /** The popup window: a Dialog with Close and Print buttons above
     *  the popup view, with FLAG_SECURE set on it as well. */
    private fun showPopup(pop: WebView) {
        popup?.dismiss()
        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(8), dp(4), dp(8), dp(4))
            addView(Button(context).apply { text = "Close"; setOnClickListener { popup?.dismiss() } })
            addView(Button(context).apply {
                text = "Print"
                setOnClickListener {
                    val pm = getSystemService(PrintManager::class.java)
                    // Prints the popup's content, not the main view's; null attributes leave the
                    // print dialog's defaults.
                    printJob = pm?.print("Ticket", pop.createPrintDocumentAdapter("Ticket"), null)
                }
            })
        }
        val sheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(controls)
            // Height 0 with weight 1 gives the popup view all the space below the controls.
            addView(pop, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        popup = Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar).apply {
            setContentView(sheet)
            // The dialog has its own window, which the activity's flag does not cover.
            window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // Runs on every dismiss path: Close, onCloseWindow, a receipt, a renderer crash, lock
            // and onDestroy.
            setOnDismissListener {
                try { pop.destroy() } catch (_: Exception) { }
                popup = null
            }
            show()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Sees every touch before any view, including on the lock and message layers; only
        // ACTION_DOWN counts, so a drag counts once.
        if (ev.action == MotionEvent.ACTION_DOWN) lastTouch = SystemClock.elapsedRealtime()
        return super.dispatchTouchEvent(ev)
    }

    override fun onStop() {
        super.onStop()
        // Lock when the screen goes away, unless the screen lock prompt
        // itself is what covered it, or the print screen of the popup's ticket, whose web view
        // it still reads.
        val printing = printJob?.info?.state == PrintJobInfo.STATE_CREATED
        if (!deviceLock.busy && !printing && this::lockView.isInitialized) lock()
    }

    /**
     * Covers the web view without stopping it, and calling it again changes nothing.
     */
    private fun lock() {
        locked = true
        // The dialog's window would otherwise sit above lockView.
        popup?.dismiss()
        lockView.visibility = View.VISIBLE
        exitButton.visibility = View.GONE
    }

    // Unlocks after this device's screen lock is passed.
    private fun unlock() = confirm("Unlock the till") {
        // Runs only after the screen lock passes; the new lastTouch keeps idleCheck from locking
        // again at once.
        locked = false; lastTouch = SystemClock.elapsedRealtime()
        lockView.visibility = View.GONE
        // Mirrors onPageFinished's logic for the current page.
        val u = Uri.parse(web.url ?: "")
        val p = u.path ?: ""
        exitButton.visibility = if (p == "/artist/pos" || p == "/business/pos") View.GONE else View.VISIBLE
    }

    // Clears the till flag and closes, after the screen lock is passed.
    private fun leave() = confirm("Leave the till") {
        TillGuard.set(this, false)
        finish()
    }

    /**
     * Ask this device's own screen lock and run [ok] on success. When
     * no prompt could be shown, the till stays as it is.
     */
    private fun confirm(reason: String, ok: () -> Unit) {
        // ok goes straight to deviceLock.ask, so when and where it runs is up to DeviceLock.
        if (!deviceLock.ask(reason, ok)) {
            Toast.makeText(this, "Could not ask for the screen lock. The till stays as it is.", Toast.LENGTH_LONG).show()
        }
    }

    /** Clears all WebView cookies and web storage. */
    private fun wipe() {
        // A null callback means removal is not waited for; flush then writes the cookie store to
        // disk.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
    }

    override fun onDestroy() {
        // Drops idleCheck and any pending posts, so nothing runs after destruction.
        ui.removeCallbacksAndMessages(null)
        popup?.dismiss()
        // False when onCreate finished early, before the view was built.
        if (this::web.isInitialized) {
            web.stopLoading()
            web.clearHistory()
            web.clearCache(true)
            (web.parent as? ViewGroup)?.removeView(web)
            // Removed from its parent first, then destroyed.
            web.destroy()
        }
        // Clears cookies and storage again, so the session does not outlive the screen.
        wipe()
        super.onDestroy()
    }

    /**
     * Example: at density 2.75, dp(12) = 33 px, truncated toward zero.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        // isClickable makes the column take touches instead of passing them to the layers below.
        setBackgroundColor(Color.parseColor("#F7FAFC")); setPadding(dp(32), dp(32), dp(32), dp(32)); isClickable = true
    }

    /**
     * A boolean extra read in onCreate; true starts the till locked.
     */
    companion object { const val EXTRA_LOCKED = "locked" }
}
