/*
 * Keeps cookies past process death: every add and remove updates an in-memory store, then rewrites
 * all persistent cookies as one JSON array in SharedPreferences. Construction reloads that array,
 * turning each stored absolute expiry back into a remaining lifetime.
 */
package com.draledex.app

import android.content.Context
import android.content.SharedPreferences
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * A CookieStore that keeps cookies with an expiry in SharedPreferences so they
 * survive app restarts (a plain CookieManager's in-memory store is lost when the
 * process dies). Delegates to a CookieManager's in-memory store for the actual
 * cookie handling and writes it to disk whenever a cookie is added or removed.
 */
class PersistentCookieStore(context: Context) : CookieStore {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * The CookieManager is built only to get its in-memory store, which does all the real cookie
     * handling.
     */
    private val memory = CookieManager(null, CookiePolicy.ACCEPT_ALL).cookieStore

    /** Each cookie's absolute expiry, fixed when it arrives or is restored, so a save keeps it. */
    private val expiresAt = HashMap<HttpCookie, Long>()

    /**
     * This runs after the fields above are set, because restore reads prefs and fills memory. It adds
     * to memory directly, so loading never triggers a save.
     */
    init { restore() }

    override fun add(uri: URI?, cookie: HttpCookie?) {
        if (cookie != null) expiresAt[cookie] = System.currentTimeMillis() + cookie.maxAge * 1000L
        memory.add(uri, cookie); save()
    }

    override fun get(uri: URI?): MutableList<HttpCookie> = memory.get(uri)

    override fun getCookies(): MutableList<HttpCookie> = memory.cookies

    override fun getURIs(): MutableList<URI> = memory.urIs

    override fun remove(uri: URI?, cookie: HttpCookie?): Boolean =
        memory.remove(uri, cookie).also { save() }

    override fun removeAll(): Boolean =
        memory.removeAll().also { prefs.edit().remove(KEY).apply() }

    private fun save() {
        val arr = JSONArray()
        for (c in memory.cookies) {
            // A negative maxAge marks a session cookie, which is not saved and is lost with the
            // process.
            if (c.maxAge < 0) continue // skip session-only cookies
            // A relative lifetime becomes an absolute time when the cookie arrives: maxAge 3600
            // added at time t stores t + 3,600,000 ms, however late it is saved.
            arr.put(
                JSONObject()
                    .put("n", c.name).put("v", c.value)
                    .put("d", c.domain ?: HOST).put("p", c.path ?: "/")
                    .put("secure", c.secure).put("httpOnly", c.isHttpOnly)
                    .put("expiresAt", expiresAt.getValue(c)),
            )
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    private fun restore() {
        val raw = prefs.getString(KEY, null) ?: return
        // If the stored text cannot be parsed, the store starts empty.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return
        val now = System.currentTimeMillis()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Milliseconds left become seconds: 10,000 ms gives 10. A missing expiresAt reads as
            // 0, so the entry counts as expired.
            val remaining = (o.optLong("expiresAt") - now) / 1000L
            if (remaining <= 0) continue
            val c = HttpCookie(o.optString("n"), o.optString("v")).apply {
                domain = o.optString("d", HOST)
                path = o.optString("p", "/")
                secure = o.optBoolean("secure")
                isHttpOnly = o.optBoolean("httpOnly")
                maxAge = remaining
                version = 0
            }
            expiresAt[c] = o.optLong("expiresAt")
            // The cookie is filed under an https URI for its domain with any leading dot removed.
            // If that URI cannot be built, the URI is null.
            memory.add(runCatching { URI("https", c.domain.removePrefix("."), "/", null) }.getOrNull(), c)
        }
    }

    private companion object {
        const val PREFS = "mfa_cookies"
        const val KEY = "jar"
        const val HOST = "app.example"
    }
}
