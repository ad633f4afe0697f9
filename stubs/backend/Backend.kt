/*
 * The backend stand-in: a small HTTP server on the JDK's com.sun.net.httpserver, on a free port of
 * 127.0.0.1, that answers the app's Api calls (POST /api/{member}, /rpc/{name}, /functions/{name})
 * from data it keeps in memory. The data is loaded from seed.json at start and on reset; every
 * change is kept for the run. It also plays the sign-in pages of the sign-in services
 * (GET /auth/{provider}.php), answering with the draledex:// return link. A stand-in for tests and
 * the start, not the real service.
 */
package com.draledex.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/** A refused call: the status and the message that the app shows. */
class Refused(val status: Int, message: String, val extra: JSONObject = JSONObject()) : Exception(message)

/** One call: its arguments and the account signed in with the request's cookie, if any. */
class Call(val args: JSONObject, val session: String?, val account: JSONObject?) {
    /** The signed-in account, or a 401. */
    fun me(): JSONObject = account ?: throw Refused(401, "Please sign in again.")
    fun text(key: String): String = args.optString(key).trim()
    /** Cookies to set on the reply. */
    val cookies = mutableListOf<String>()
}

object Backend {
    private var server: HttpServer? = null
    private val routes = mutableMapOf<String, (Call) -> JSONObject>()

    /** The data of this run, as loaded from the seed and changed by the calls. */
    lateinit var data: JSONObject
        private set
    private val sessions = mutableMapOf<String, Int>()
    internal val handoffs = mutableMapOf<String, JSONObject>()

    /** Where the seed is read from; the system property draledex.seed overrides it. */
    private val seedFile get() = File(System.getProperty("draledex.seed") ?: "stubs/backend/seed.json")

    /** Starts the server once and returns its base address; the app reads it from draledex.api. */
    @Synchronized
    fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { s ->
            reset()
            // Each area's calls; an area's issue adds its line here and its file beside this one.
            sessionRoutes()
            signupRoutes()
            clientRoutes()
            accountRoutes()
            bookingRoutes()
            clientsRoutes()
            messagesRoutes()
            appointmentsRoutes()
            newBookingRoutes()
            servicesRoutes()
            detailRoutes()
            profileRoutes()
            dashboardRoutes()
            detailsRoutes()
            teamRoutes()
            galleryRoutes()
            moneyRoutes()
            ratingsRoutes()
            depositsRoutes()
            s.createContext("/") { ex -> synchronized(this) { handle(ex) } }
            s.start()
            server = s
        }
        val base = "http://127.0.0.1:${s.address.port}"
        System.setProperty("draledex.api", base)
        return base
    }

    /** Back to the seed: every account, session and change of the run is dropped; the seed's photos are plain placeholders. */
    @Synchronized
    fun reset() {
        data = JSONObject(seedFile.readText())
        seedAppointments()
        sessions.clear()
        handoffs.clear()
        files.clear()
        list("gallery").filter { it.has("file") }.forEach { files[it.getString("file")] = png(64, 64) { _, _ -> 0xC9A27E } }
    }

    /** Registers the member [name] of /api (and of /rpc and /functions). */
    fun route(name: String, answer: (Call) -> JSONObject) { routes[name] = answer }

    // ── Data helpers ────────────────────────────────────────────────────────
    fun list(name: String): List<JSONObject> =
        data.optJSONArray(name).objects()

    fun add(name: String, o: JSONObject): JSONObject {
        if (!data.has(name)) data.put(name, JSONArray())
        o.put("id", nextId(list(name)))
        data.getJSONArray(name).put(o)
        return o
    }

    /** Files uploaded in this run (photos), served at GET {base}/files/{name}. */
    private val files = mutableMapOf<String, ByteArray>()

    /** Keeps [bytes] as [name] and gives the address it is served at; null [bytes] drops it. */
    fun storeFile(name: String, bytes: ByteArray?): String {
        if (bytes == null) files.remove(name) else files[name] = bytes
        return "http://127.0.0.1:${server!!.address.port}/files/$name"
    }

    fun tenant(id: Int) = list("tenants").firstOrNull { it.optInt("id") == id && id != 0 }
    fun account(id: Int) = list("accounts").firstOrNull { it.optInt("id") == id }
    fun nameOf(id: Int): String? = account(id)?.optString("name")
    /** The client account of booking or sale [b]; null for a walk-in. */
    fun clientAccount(b: JSONObject) = if (b.has("clientId")) account(b.optInt("clientId")) else null
    /** The id after the highest of [items]. */
    fun nextId(items: List<JSONObject>) = (items.maxOfOrNull { it.optInt("id") } ?: 0) + 1

    /** A PNG image of [w] by [h] pixels, each of the colour (0xRRGGBB) that [rgb] gives for its x and y. */
    fun png(w: Int, h: Int, rgb: (Int, Int) -> Int): ByteArray {
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until w) for (y in 0 until h) image.setRGB(x, y, rgb(x, y))
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * Booking [b] as it was booked, in the keys the app's Booking reads: all its services by name,
     * its total (the quote, once one is given), its minutes and its client (the contact the shop
     * set, else the client's account). A seed booking names one service and takes its price and
     * length from the menu.
     */
    fun bookedOf(b: JSONObject): JSONObject {
        val s = serviceOf(b)
        val client = clientAccount(b)?.let { JSONObject().put("name", it.optString("name")).put("email", it.optString("email")).put("phone", it.optString("phone")) }
        return JSONObject().put("service", b.opt("service") ?: s.opt("name"))
            .put("priceCents", b.optInt("quoteCents").takeIf { it > 0 } ?: b.optInt("priceCents").takeIf { it > 0 } ?: s.optInt("priceCents"))
            .put("minutes", b.optInt("minutes").takeIf { it > 0 } ?: s.optInt("minutes", 30))
            .put("customer", b.optJSONObject("customer") ?: client ?: JSONObject())
    }
    /** Booking [b]'s total and its minutes, as booked. */
    fun priceOf(b: JSONObject) = bookedOf(b).optInt("priceCents")
    fun minutesOf(b: JSONObject) = bookedOf(b).optInt("minutes")

    /** Keeps the [base64] bytes as a file of this run and returns the address it is served at. */
    fun keepFile(base64: String): String = storeFile(UUID.randomUUID().toString(), java.util.Base64.getDecoder().decode(base64))

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (ex.requestMethod == "GET" && path.startsWith("/auth/")) return signInPage(ex, path.removePrefix("/auth/").removeSuffix(".php"))
            if (ex.requestMethod == "GET" && path.startsWith("/files/")) {
                val bytes = files[path.removePrefix("/files/")] ?: throw Refused(404, "No such file.")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                return ex.responseBody.use { it.write(bytes) }
            }
            val member = path.substringAfterLast('/')
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // A cookie with Max-Age comes back from java.net's CookieManager in the quoted
            // version 1 form ($Version="1"; sid="..."), so the quotes are dropped.
            val sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
                .map { it.trim() }.firstOrNull { it.startsWith("sid=") }?.removePrefix("sid=")?.trim('"')
            val account = sid?.let { sessions[it] }?.let { account(it) }
            val call = Call(JSONObject(body.ifBlank { "{}" }), sid.takeIf { account != null }, account)
            val answer = routes[member] ?: throw Refused(404, "Unknown call $member.")
            val reply = try { answer(call) } finally { call.cookies.forEach { ex.responseHeaders.add("Set-Cookie", it) } }
            send(ex, 200, reply)
        } catch (e: Refused) {
            send(ex, e.status, JSONObject(e.extra.toString()).put("error", e.message))
        } catch (e: Exception) {
            send(ex, 500, JSONObject().put("error", "The stand-in failed: $e"))
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ── Sessions ────────────────────────────────────────────────────────────
    /** Ends every session of the account [id]: its cookies no longer sign anyone in. */
    fun endSessions(id: Int) { sessions.values.removeAll { it == id } }

    /** Signs [account] in on this call: a cookie that outlives the app only when [remember]. */
    fun signIn(call: Call, account: JSONObject, remember: Boolean): JSONObject {
        val sid = UUID.randomUUID().toString()
        sessions[sid] = account.optInt("id")
        call.cookies += "sid=$sid; Path=/; HttpOnly" + if (remember) "; Max-Age=2592000" else ""
        return meOf(account)
    }

    /** What the app's Me reads for [account]. */
    fun meOf(account: JSONObject?): JSONObject {
        if (account == null) return JSONObject().put("loggedIn", false)
        val t = tenant(account.optInt("tenantId"))
        val role = account.str("role")
        val badge = if (t != null) list("bookings").count { it.optInt("tenantId") == t.optInt("id") && it.optString("status") == "pending" }
        else list("messages").count { it.optInt("toId") == account.optInt("id") && !it.optBoolean("read") }
        return JSONObject()
            .put("loggedIn", true).put("id", account.optInt("id")).put("name", account.optString("name"))
            .put("email", account.optString("email")).put("role", role ?: JSONObject.NULL)
            .put("avatar", account.opt("avatar") ?: JSONObject.NULL)
            .put("tenant", t?.let { tenantJson(it) } ?: JSONObject.NULL)
            .put("features", t?.optJSONObject("features") ?: JSONObject.NULL)
            .put("badge", badge).put("uiPalette", account.opt("uiPalette") ?: JSONObject.NULL)
            .put("canTill", t != null && (role == "owner" || role == "reception"))
    }

    fun tenantJson(t: JSONObject): JSONObject = JSONObject()
        .put("id", t.optInt("id")).put("slug", t.optString("slug")).put("name", t.optString("name"))
        .put("type", t.opt("type")).put("city", t.opt("city")).put("state", t.opt("state"))
        .put("url", t.opt("url")).put("image", t.opt("image")).put("planName", t.opt("planName"))

    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

    /** The account that a provider identity is tied to. */
    internal fun byProvider(provider: String, identity: String) =
        list("accounts").firstOrNull { it.optJSONObject("providers")?.optString(provider) == identity }

    internal fun sessionRoutes() {
        route("me") { meOf(it.account) }
        route("login") { c ->
            val id = c.text("email").lowercase()
            val account = list("accounts").firstOrNull {
                (it.optString("email").lowercase() == id || it.optString("username").lowercase() == id) &&
                    it.str("password") != null && it.optString("password") == c.args.optString("password")
            } ?: throw Refused(401, "Email or password is incorrect.")
            signIn(c, account, c.args.optBoolean("remember", true))
        }
        route("logout") { c ->
            c.session?.let { sessions.remove(it) }
            c.cookies += "sid=; Path=/; Max-Age=0"
            JSONObject().put("ok", true)
        }
        route("socialProviders") { linked(data) }
        route("socialRedeem") { c ->
            val h = handoffs.remove(c.text("handoff")) ?: throw Refused(400, "That sign-in has expired. Please try again.")
            val account = byProvider(h.getString("provider"), h.getString("identity"))
                ?: throw Refused(404, "No account is tied to that sign-in yet.")
            signIn(c, account, true)
        }
        route("linkSocial") { c ->
            val me = c.me()
            val h = handoffs.remove(c.text("handoff")) ?: throw Refused(400, "That sign-in has expired. Please try again.")
            val provider = h.getString("provider")
            val owner = byProvider(provider, h.getString("identity"))
            if (owner != null && owner.optInt("id") != me.optInt("id")) throw Refused(409, "That account is already tied to someone else.")
            me.getJSONObject("providers").put(provider, h.getString("identity"))
            JSONObject().put("ok", true)
        }
        route("posPass") { c ->
            val me = c.me()
            if (!meOf(me).optBoolean("canTill")) throw Refused(403, "Only the owner or reception can open the till.")
            val host = System.getProperty("draledex.till") ?: data.optString("tillHost")
            JSONObject().put("enterUrl", "https://$host/pos/enter").put("pass", UUID.randomUUID().toString()).put("host", host)
        }
    }

    /**
     * The sign-in page of a sign-in service, played: the person at this browser is signed in at the
     * provider as the seed's identity for it (or `as`); `deny=1` plays a cancelled sign-in. It answers
     * with the draledex:// return link that carries a handoff, the sign-up flag or an error.
     */
    private fun signInPage(ex: HttpExchange, provider: String) {
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val identity = q["as"] ?: data.optJSONObject("providers")?.optString(provider).orEmpty()
        val link = when {
            q["deny"] == "1" || identity.isEmpty() -> "draledex://auth?error=" + URLEncoder.encode("Sign-in with $provider was cancelled.", "UTF-8")
            else -> {
                val t = UUID.randomUUID().toString()
                handoffs[t] = JSONObject().put("provider", provider).put("identity", identity)
                val signup = q["link"] != "1" && byProvider(provider, identity) == null
                "draledex://auth?t=$t" + if (signup) "&signup=1" else ""
            }
        }
        ex.responseHeaders.add("Location", link)
        ex.sendResponseHeaders(302, -1)
        ex.close()
    }
}
