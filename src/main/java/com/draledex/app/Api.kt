/*
 * The one client of the backend. Every member posts a JSON object of its arguments to
 * {base}/api/{member} and reads a JSON reply; rpc and function calls go to {base}/rpc/{name} and
 * {base}/functions/{name}. {base} is the system property draledex.api (default
 * https://app.example). A 4xx/5xx reply becomes Failure with the server's message, no connection
 * becomes Unreachable. The session is a cookie kept by PersistentCookieStore.
 */
package com.draledex.app

import android.content.Context
import java.io.IOException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

/** The backend client: one suspend member per call the screens make. */
object Api {
    /** The server answered with an error; [message] is meant for the user. */
    class Failure(message: String, val body: JSONObject = JSONObject()) : Exception(message) {
        /** The clashing booking or block that a booking call reports, if any. */
        val clash: JSONObject? get() = body.optJSONObject("clash")
        val error: String get() = message ?: ""
    }

    /** The server could not be reached at all. */
    class Unreachable(message: String = "Can't reach DraleDex. Check your connection and try again.") : Exception(message)

    /** Calls under way; the start and the tests wait for this to be zero. */
    val inFlight = AtomicInteger()

    private val base: String get() = System.getProperty("draledex.api") ?: "https://app.example"

    /** Keeps the session cookie across restarts of the app. */
    fun attachPersistentCookies(context: Context) {
        CookieHandler.setDefault(CookieManager(PersistentCookieStore(context.applicationContext), CookiePolicy.ACCEPT_ALL))
    }

    /** Posts [args] to [path] under the base address and returns the JSON reply. */
    private suspend fun post(path: String, args: JSONObject = JSONObject()): JSONObject {
        // Counted on the caller's thread, before the switch, so a call is never unseen.
        inFlight.incrementAndGet()
        try {
            return withContext(Dispatchers.IO) { send(path, args) }
        } finally {
            inFlight.decrementAndGet()
        }
    }

    /** One blocking request: the reply's JSON, or Failure / Unreachable. */
    private fun send(path: String, args: JSONObject): JSONObject {
        val conn = URL("$base/$path").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(args.toString().toByteArray()) }
            val code = conn.responseCode
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse { JSONObject() }
            if (code >= 400) throw Failure(json.str("error") ?: "Something went wrong ($code).", json)
            return json
        } catch (e: IOException) {
            throw Unreachable()
        } finally {
            conn.disconnect()
        }
    }

    private suspend fun call(member: String, vararg args: Pair<String, Any?>) =
        post("api/$member", JSONObject().apply { args.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } })

    /** Posts to {base}/rpc/{name}. */
    suspend fun rpc(name: String, args: JSONObject.() -> Unit = {}): JSONObject = post("rpc/$name", JSONObject().apply(args))

    /** Posts to {base}/functions/{name}. */
    suspend fun function(name: String, args: JSONObject.() -> Unit = {}): JSONObject = post("functions/$name", JSONObject().apply(args))

    // ── Session ─────────────────────────────────────────────────────────────
    suspend fun me(): Me = Me.from(call("me"))

    suspend fun login(email: String, password: String, remember: Boolean): Me =
        Me.from(call("login", "email" to email, "password" to password, "remember" to remember))

    suspend fun logout() { call("logout") }

    /** Whether Apple and Google sign-in are set up on the server: (apple, google). */
    suspend fun socialProviders(): Pair<Boolean, Boolean> =
        call("socialProviders").let { it.optBoolean("apple") to it.optBoolean("google") }

    /** Signs in with the handoff of a sign-in page's return link. */
    suspend fun socialRedeem(handoff: String): Me = Me.from(call("socialRedeem", "handoff" to handoff))

    /** Connects the provider of [handoff] to the account signed in here. */
    suspend fun linkSocial(provider: String, handoff: String) { call("linkSocial", "provider" to provider, "handoff" to handoff) }

    // ── Till ────────────────────────────────────────────────────────────────
    /** A fresh till pass: enterUrl, pass and the host the till is sealed to. */
    suspend fun posPass(): JSONObject = call("posPass")

    // ── Sign-up ─────────────────────────────────────────────────────────────
    /** The trades a business can pick at sign-up. */
    suspend fun tradeCategories(): List<TradeCategory> = call("tradeCategories").optJSONArray("trades").toList { TradeCategory.from(it) }

    /** Creates an account (and a business unless [account] is "customer") and signs it in; [idToken] is a social handoff or "". */
    suspend fun signUp(business: String, type: String, name: String, email: String, password: String, idToken: String, account: String, categories: List<String>): Me =
        Me.from(call("signUp", "business" to business, "type" to type, "name" to name, "email" to email, "password" to password,
            "idToken" to idToken, "account" to account, "categories" to org.json.JSONArray(categories)))

    // ── Appointments ────────────────────────────────────────────────────────
    /** The shop's bookings with [status] ("" for any), [scope] "upcoming" or "past". */
    suspend fun appointments(status: String, scope: String): List<Booking> =
        call("appointments", "status" to status, "scope" to scope).optJSONArray("bookings").toList { Booking.from(it) }

    /** Confirms, completes or cancels a booking ([status] "confirmed", "completed", "cancelled"). */
    suspend fun setBookingStatus(bookingId: Int, status: String) { call("setBookingStatus", "id" to bookingId, "status" to status) }

    /** One day of the calendar ([date] yyyy-MM-dd) for a team member, or everyone when [staffId] is 0. */
    suspend fun calendarDay(date: String, staffId: Int): CalendarDay = CalendarDay.from(call("calendarDay", "date" to date, "staffId" to staffId))

    /** A month's per-day counts ([yearMonth] yyyy-MM) and the weekdays the shop is closed. */
    suspend fun calendarMonth(yearMonth: String, staffId: Int): CalendarMonth = CalendarMonth.from(call("calendarMonth", "month" to yearMonth, "staffId" to staffId))

    /** Unblocks a time, one-off or weekly. */
    suspend fun deleteBlocking(blockId: Int) { call("deleteBlocking", "id" to blockId) }

    /** Posts a JSON [body] written out by hand to {base}/functions/{name}; the reply as a kotlinx element. */
    suspend fun function(name: String, body: String): JsonElement = Json.parseToJsonElement(post("functions/$name", JSONObject(body)).toString())

    /** As [function], with the reply handed to [parse]. */
    suspend fun <T> function(name: String, body: String, parse: (JsonElement) -> T): T = parse(function(name, body))
}
