/*
 * Hosts the app in one Compose window and shows either the root screen or a till guard screen,
 * depending on tillOpen. onCreate restores the saved palette and wires its persistence, attaches
 * persisted cookies, and parses any sign-in handoff from the launch link into pendingHandoff.
 * onNewIntent refreshes that handoff for later links, and RootScreen reads it. onResume re-reads
 * the till flag whenever the window returns, and closeTill clears the flag together with web
 * cookies and storage, behind the screen lock when the device has one.
 */
package com.draledex.app

import android.content.Intent
import android.content.Context.MODE_PRIVATE
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf

/**
 * The app window: edge-to-edge Compose content showing the root screen, or the till
 * guard screen while the till is open.
 */
class MainActivity : ComponentActivity() {

    /**
     * Holds the handoff value and signup flag from the latest link, or null. It is passed to
     * RootScreen as state so that a new link recomposes it.
     */
    private val pendingHandoff = mutableStateOf<Pair<String, Boolean>?>(null)

    private val deviceLock = DeviceLock(this) // asks for the device's screen lock
    private val tillOpen = mutableStateOf(false) // true → the till guard screen covers the app

    private fun readLink(uri: Uri?) = SocialSignIn.handoffFrom(uri)?.let { it to SocialSignIn.isSignup(uri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Big screens (smallest width ≥ 600dp) follow the user's rotation; phones stay in portrait.
        requestedOrientation =
            if (resources.configuration.smallestScreenWidthDp >= 600) ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        Api.attachPersistentCookies(this)
        // Restore and persist the colour palette pick
        val uiPrefs = getSharedPreferences("mfa_ui", MODE_PRIVATE)
        // The saved id is restored before onPaletteChange is assigned, so restoring it does not
        // immediately write the same id back.
        MFA.choosePalette(uiPrefs.getString("palette", "blue"))
        MFA.onPaletteChange = { uiPrefs.edit().putString("palette", it).apply() }
        enableEdgeToEdge()
        pendingHandoff.value = readLink(intent?.data)
        setContent {
            DraleDexTheme {
                if (tillOpen.value) TillGuardScreen(onClose = ::closeTill, onAsk = ::reopenTill)
                else RootScreen(pendingHandoff = pendingHandoff)
            }
        }
    }

    override fun onResume() { // follow the till — covered while it is open
        super.onResume()
        tillOpen.value = TillGuard.isOpen(this)
    }

    private fun closeTill() { // closing the till is behind the device's screen lock when there is one
        val km = getSystemService(android.app.KeyguardManager::class.java)
        val wipeAndReveal = {
            TillGuard.set(this, false)
            android.webkit.CookieManager.getInstance().removeAllCookies(null)
            android.webkit.WebStorage.getInstance().deleteAllData()
            tillOpen.value = false
        }
        if (km?.isDeviceSecure == true) {
            // When ask returns false the prompt could not be shown, so the till stays open and the
            // user only sees a toast.
            if (!deviceLock.ask("Close the till", wipeAndReveal))
                android.widget.Toast.makeText(this, "Could not ask for the screen lock.", android.widget.Toast.LENGTH_LONG).show()
        } else wipeAndReveal() // device has no secure lock
    }

    private fun reopenTill() { // back into PosActivity, locked
        startActivity(android.content.Intent(this, PosActivity::class.java).putExtra("locked", true))
    }

    // A new intent replaces the current one; a sign-in handoff in its link is queued
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A link without a handoff leaves any queued handoff in place rather than clearing it.
        readLink(intent.data)?.let { pendingHandoff.value = it }
    }
}
