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
import org.json.JSONArray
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

    /** Ends the session on the server; one that can't be reached or fails still lets the app sign out here. */
    suspend fun logout() { try { call("logout") } catch (e: Unreachable) {} catch (e: Failure) {} }

    /** Whether Apple and Google sign-in are set up on the server: (apple, google). */
    suspend fun socialProviders(): Pair<Boolean, Boolean> =
        call("socialProviders").let(::providers)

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

    // ── Client home ─────────────────────────────────────────────────────────
    /** The shops the client has booked with or added, each with its next booking. */
    suspend fun myShops(): List<MyShop> = call("myShops").optJSONArray("shops").toList { MyShop.from(it) }

    /** The client's bookings: [scope] "upcoming" (still to come, not cancelled) or "past". */
    suspend fun myBookings(scope: String): List<Booking> =
        call("myBookings", "scope" to scope).optJSONArray("bookings").toList { Booking.from(it) }

    /** The directory: salons and artists whose name or town matches [query], all when it is blank. */
    suspend fun discover(query: String): List<Artist> = call("discover", "query" to query).optJSONArray("artists").toList { Artist.from(it) }

    /** The shop of a handle or of a scanned code's text (its link); it joins the client's shops. */
    suspend fun findShop(handle: String): FoundShop = FoundShop.from(call("findShop", "handle" to handle))

    /** The signed-in team's own code: name, handle, booking link and the code's image. */
    suspend fun myQr(): MyQr = MyQr.from(call("myQr"))

    /** Moves the client's booking [id] to [date] (yyyy-MM-dd) at [time] (HH:mm) if that time is free; the message to show. */
    suspend fun moveBooking(id: Int, date: String, time: String): String =
        call("moveBooking", "id" to id, "date" to date, "time" to time).optString("message")

    // ── Account ─────────────────────────────────────────────────────────────
    /** Keeps the account's colour palette ("blue", "pink" or "grey"). */
    suspend fun setPalette(key: String) { call("setPalette", "palette" to key) }

    /** The signed-in account's team and its seats. */
    suspend fun team(): TeamPayload =
        call("team").let { o -> TeamPayload(o.optJSONArray("team").toList(TeamMember::from), Seats.from(o.optJSONObject("seats"))) }

    /** Which providers are connected to the signed-in account: (apple, google). */
    suspend fun linkedProviders(): Pair<Boolean, Boolean> =
        call("linkedProviders").let(::providers)

    /** Disconnects [provider]; answers with what stays connected: (apple, google). */
    suspend fun unlinkSocial(provider: String): Pair<Boolean, Boolean> =
        call("unlinkSocial", "provider" to provider).let(::providers)

    /** The assistant's settings for the signed-in shop. */
    suspend fun aiSettings(): AISettings = AISettings.from(call("aiSettings"))

    /** Saves the assistant's switches and, per read-section key, whether it may read it; answers with the settings as kept. */
    suspend fun saveAISettings(switches: Map<String, Boolean>, sections: Map<String, Boolean>): AISettings =
        AISettings.from(call("saveAISettings", "switches" to JSONObject(switches), "sections" to JSONObject(sections)))

    // ── Booking page ────────────────────────────────────────────────────────
    /** A shop's booking page: the shop, its services with options and extras, packages and team. */
    suspend fun bookInfo(slug: String): BookInfo = BookInfo.from(call("bookInfo", "slug" to slug))

    /** The free times of [date] (yyyy-MM-dd) for a service (with its option and extras) or a package; 0 = none / anyone. */
    suspend fun slots(slug: String, serviceId: Int, packageId: Int, date: String, staffId: Int, optionId: Int, extraIds: List<Int>): SlotsPayload =
        SlotsPayload.from(call("slots", "slug" to slug, "serviceId" to serviceId, "packageId" to packageId, "date" to date,
            "staffId" to staffId, "optionId" to optionId, "extraIds" to JSONArray(extraIds)))

    suspend fun book(slug: String, serviceId: Int, at: String, staffId: Int, notes: String, optionId: Int, extraIds: List<Int>): BookResult =
        BookResult.from(call("book", "slug" to slug, "serviceId" to serviceId, "at" to at, "staffId" to staffId, "notes" to notes,
            "optionId" to optionId, "extraIds" to JSONArray(extraIds)))

    suspend fun bookPackage(slug: String, packageId: Int, at: String, staffId: Int, notes: String): BookResult =
        BookResult.from(call("bookPackage", "slug" to slug, "packageId" to packageId, "at" to at, "staffId" to staffId, "notes" to notes))

    /** The address of the page where a booking is paid. */
    suspend fun payLink(bookingId: Int): String = call("payLink", "bookingId" to bookingId).getString("url")

    /** Puts the client on a shop's waitlist: one [date], or [days] of the week [until] a day; [parts] of the day (am, pm, eve). */
    suspend fun joinWaitlist(slug: String, serviceId: Int, staffId: Int, days: List<Int>, parts: List<String>, date: String, until: String, note: String): MyWaitlist =
        MyWaitlist.from(call("joinWaitlist", "slug" to slug, "serviceId" to serviceId, "staffId" to staffId, "days" to JSONArray(days),
            "parts" to JSONArray(parts), "date" to date, "until" to until, "note" to note))

    /** Takes the client off one waitlist entry; the client's entries that are left. */
    suspend fun leaveWaitlist(slug: String, entryId: Int): List<MyWaitlistEntry> =
        MyWaitlist.from(call("leaveWaitlist", "slug" to slug, "entryId" to entryId)).waiting

    // ── Clients ─────────────────────────────────────────────────────────────
    /** The client book: who matches [query] (a name or a phone) in group [filter] ("" for all), with the whole book's totals and groups. */
    suspend fun clients(query: String, filter: String): ClientsPayload = ClientsPayload.from(call("clients", "query" to query, "filter" to filter))

    /** One client's record and visits, by their row's key (ClientSummary.key). */
    suspend fun client(key: String): ClientDetail = ClientDetail.from(call("client", "key" to key))

    // ── Messages ────────────────────────────────────────────────────────────
    /** The signed-in side's threads: a client's with shops (and its shops to start one with), a shop's with clients (and its settings). */
    suspend fun inbox(): InboxPayload = InboxPayload.from(call("inbox"))

    /** Thread [id] with its messages; the ones sent to this side count as read from now on. */
    suspend fun thread(id: Int): ThreadPayload = ThreadPayload.from(call("thread", "id" to id))

    /** Sends [body] in thread [id]; answers with the thread as it now stands (an auto-reply included). */
    suspend fun send(id: Int, body: String): ThreadPayload = ThreadPayload.from(call("send", "id" to id, "body" to body))

    /** Sends a quick action's text [send] in thread [id], as the client's message; answers as [send] does. */
    suspend fun chatAction(id: Int, send: String): ThreadPayload = ThreadPayload.from(call("chatAction", "id" to id, "send" to send))

    /** Keeps the shop's message switches; answers with the inbox as it now stands. */
    suspend fun saveMessageSettings(messagesEnabled: Boolean, autoReplyEnabled: Boolean): InboxPayload =
        InboxPayload.from(call("saveMessageSettings", "messagesEnabled" to messagesEnabled, "autoReplyEnabled" to autoReplyEnabled))

    /** The client's thread with the shop [shopId], started if there is none yet. */
    suspend fun startShopThread(shopId: Int): ThreadPayload = ThreadPayload.from(call("startShopThread", "shopId" to shopId))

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

    // ── New booking ─────────────────────────────────────────────────────────
    /** The new-booking form of [date] (yyyy-MM-dd): services, team, the day's hours and bookings, the time now and who is free. */
    suspend fun newBookingForm(date: String): NewBookingForm = NewBookingForm.from(call("newBookingForm", "date" to date))

    /** Books [i] for the shop; a clash with a booking or blocked time comes back as the result's clash, not as a failure. */
    suspend fun createBooking(i: NewBookingIn): Result<NewBookingOut> = runCatching {
        NewBookingOut.from(call("createBooking", "staffId" to i.staffId, "services" to JSONArray(i.services.map {
            JSONObject().put("serviceId", it.serviceId).put("durationMinutes", it.durationMinutes).put("priceCents", it.priceCents)
        }), "customerName" to i.customerName, "customerPhone" to i.customerPhone, "customerEmail" to i.customerEmail,
            "whenIso" to i.whenIso, "notes" to i.notes, "staffPick" to i.staffPick, "confirm" to i.confirm))
    }.recoverCatching { e -> if (e is Failure && e.clash != null) NewBookingOut(0, e.error) else throw e }

    /** Puts a walk-in client on the shop's waitlist for [date] ([staffId] null: anyone); the message to show. */
    suspend fun joinWaitlist(name: String, phone: String, date: String, staffId: Int?, serviceIds: List<Int>, notes: String): String? =
        call("waitlistAdd", "name" to name, "phone" to phone, "date" to date, "staffId" to staffId,
            "serviceIds" to JSONArray(serviceIds), "notes" to notes).str("message")

    /** Posts a JSON [body] written out by hand to {base}/functions/{name}; the reply as a kotlinx element. */
    suspend fun function(name: String, body: String): JsonElement = Json.parseToJsonElement(post("functions/$name", JSONObject(body)).toString())

    /** As [function], with the reply handed to [parse]. */
    suspend fun <T> function(name: String, body: String, parse: (JsonElement) -> T): T = parse(function(name, body))

    // ── Services ────────────────────────────────────────────────────────────
    /** The hands-free timing and clean-up buffer of a service, sent when an existing one is edited. */
    data class ServiceTiming(val bufferMins: Int?, val handsFreeAfterMins: Int, val handsFreeMins: Int)

    /** The shop's services, archived ones included. */
    suspend fun services(): List<Service> = call("services").optJSONArray("services").toList(Service::from)

    /** Adds a service (null [id]) or changes one; [timing] null leaves its timing as it is. The new list. */
    suspend fun saveService(id: Int?, name: String, description: String, priceCents: Int, minutes: Int, timing: ServiceTiming?, category: String): List<Service> =
        call("saveService", "id" to id, "name" to name, "description" to description, "priceCents" to priceCents, "minutes" to minutes,
            "timing" to timing?.let { JSONObject().put("bufferMins", it.bufferMins ?: JSONObject.NULL).put("handsFreeAfterMins", it.handsFreeAfterMins).put("handsFreeMins", it.handsFreeMins) },
            "category" to category).optJSONArray("services").toList(Service::from)

    /** Archives ([archived]) or restores service [id]; the new list. */
    suspend fun setServiceArchived(id: Int, archived: Boolean): List<Service> =
        call("setServiceArchived", "id" to id, "archived" to archived).optJSONArray("services").toList(Service::from)

    /** The ready-made catalogue by category, with what is already on the menu marked. */
    suspend fun serviceTemplates(): List<ServiceTemplateGroup> = call("serviceTemplates").optJSONArray("groups").toList(ServiceTemplateGroup::from)

    /** Adds item [idx] of group [slug] (all its missing items when null) to the menu. */
    suspend fun addServiceTemplate(slug: String, idx: Int?): ServiceTemplatesAdded = call("addServiceTemplate", "slug" to slug, "idx" to idx).let { o ->
        ServiceTemplatesAdded(o.optInt("added"), o.optJSONArray("services").toList(Service::from), o.optJSONArray("groups").toList(ServiceTemplateGroup::from))
    }

    /** Sets service [serviceId]'s photo to the image [bytes]; the new list. */
    suspend fun setServicePhoto(serviceId: Int, bytes: ByteArray): List<Service> =
        call("setServicePhoto", "serviceId" to serviceId, "photo" to base64(bytes)).optJSONArray("services").toList(Service::from)

    /** Removes service [serviceId]'s photo; the new list. */
    suspend fun removeServicePhoto(serviceId: Int): List<Service> =
        call("removeServicePhoto", "serviceId" to serviceId).optJSONArray("services").toList(Service::from)

    // ── Booking detail ──────────────────────────────────────────────────────
    /** One booking, as the signed-in shop or client sees it. */
    suspend fun booking(id: Int): Booking = Booking.from(call("booking", "id" to id))

    /** Changes booking [id]; a clash is a Failure with `clash` unless [force]. The booking as kept and the message to show. */
    suspend fun editBooking(id: Int, date: String, time: String, staffId: Int, name: String, email: String, phone: String, note: String, force: Boolean): Pair<Booking, String> =
        call("editBooking", "id" to id, "date" to date, "time" to time, "staffId" to staffId, "name" to name, "email" to email,
            "phone" to phone, "note" to note, "force" to force).let { Booking.from(it.getJSONObject("booking")) to it.optString("message") }

    /** Deletes booking [id] for good. */
    suspend fun deleteBooking(id: Int) { call("deleteBooking", "id" to id) }

    /** What booking [bookingId] costs, what was paid and what is owed, and how it can be charged. */
    suspend fun chargeState(bookingId: Int): ChargeState = ChargeState.from(call("chargeState", "bookingId" to bookingId))

    /** Charges what is owed on [bookingId] to the client's card on file; the charge state after it. */
    suspend fun chargeCard(bookingId: Int): ChargeState = ChargeState.from(call("chargeCard", "bookingId" to bookingId))

    /** Charges [bookingId]'s missed-deadline or no-show fee to the card on file; the charge state and booking after it. */
    suspend fun chargeFee(bookingId: Int): ChargeState = ChargeState.from(call("chargeFee", "bookingId" to bookingId))

    /** Records the card-machine payment [cardPaymentId] against [bookingId]. */
    suspend fun matchCardPayment(bookingId: Int, cardPaymentId: String): ChargeState =
        ChargeState.from(call("matchCardPayment", "bookingId" to bookingId, "cardPaymentId" to cardPaymentId))

    /** Emails the client of [bookingId] a link to save a card. */
    suspend fun askForCard(bookingId: Int): ChargeState = ChargeState.from(call("askForCard", "bookingId" to bookingId))

    /** The client: what cancelling booking [bookingId] would mean. */
    suspend fun cancelPreview(bookingId: Int): CancelPreview = CancelPreview.from(call("cancelPreview", "bookingId" to bookingId))

    /** The client cancels booking [bookingId]; the booking as it now stands. */
    suspend fun cancelBooking(bookingId: Int): Booking = Booking.from(call("cancelBooking", "bookingId" to bookingId))

    // ── Business profile ────────────────────────────────────────────────────
    /** The signed-in business's profile (its trades each marked on or off) and its week of opening hours. */
    suspend fun profile(): ProfilePayload = ProfilePayload.from(call("profile"))

    /** Keeps the profile's details, types, trades, location types and links; answers with the profile as kept. */
    suspend fun saveProfile(p: BusinessProfile): ProfilePayload = ProfilePayload.from(call("saveProfile",
        "name" to p.name, "bio" to p.bio, "phone" to p.phone, "email" to p.email, "address" to p.address, "city" to p.city,
        "state" to p.state, "zipcode" to p.zipcode, "website" to p.website, "instagram" to p.instagram, "facebook" to p.facebook,
        "tiktok" to p.tiktok, "businessTypes" to JSONArray(p.businessTypes), "mainCategory" to p.mainCategory,
        "categories" to JSONArray(p.categories.filter { it.on }.map { it.slug }), "locationTypes" to JSONArray(p.locationTypes)))

    /** Keeps the week's opening hours (day 1 = Monday); answers with the profile and the hours as kept. */
    suspend fun saveHours(hours: List<OpeningHours>): ProfilePayload = ProfilePayload.from(call("saveHours", "hours" to JSONArray(hours.map {
        JSONObject().put("day", it.day).put("open", it.open).put("from", it.from).put("to", it.to) })))

    /** Sets the business's [kind] photo ("avatar" or "cover") to the image [bytes]; the profile as it now stands. */
    suspend fun setBusinessPhoto(kind: String, bytes: ByteArray): ProfilePayload =
        ProfilePayload.from(call("setBusinessPhoto", "kind" to kind, "bytes" to base64(bytes)))

    /** Takes the business's [kind] photo off; the profile as it now stands. */
    suspend fun removeBusinessPhoto(kind: String): ProfilePayload = ProfilePayload.from(call("removeBusinessPhoto", "kind" to kind))

    /** Bytes as the wire carries them. */
    private fun base64(bytes: ByteArray): String = java.util.Base64.getEncoder().encodeToString(bytes)

    /** (apple, google): which sign-in providers an answer says are on. */
    private fun providers(o: JSONObject) = o.optBoolean("apple") to o.optBoolean("google")

    // ── Today ───────────────────────────────────────────────────────────────
    /** The Today tab: today's bookings and counters, the money so far and who is on and free now. */
    suspend fun dashboard(): Dashboard = Dashboard.from(call("dashboard"))

    // ── Your details ────────────────────────────────────────────────────────
    /** The signed-in account's details. */
    suspend fun account(): Account = Account.from(call("account"))

    /** Saves the changed details in [fields] (the Account's keys); the account as saved. */
    suspend fun saveAccount(fields: JSONObject): Account = Account.from(call("saveAccount", "fields" to fields))

    /** Sets the profile photo ([bytes] of type [mime], sent as base64); the account with its new photo. */
    suspend fun uploadProfilePhoto(bytes: ByteArray, mime: String): Account =
        Account.from(call("uploadProfilePhoto", "photo" to base64(bytes), "mime" to mime))

    /** Removes the profile photo; the account without it. */
    suspend fun removeAccountPhoto(): Account = Account.from(call("removeAccountPhoto"))

    /** Changes (or, with no password yet, sets) the password; the server's message. */
    suspend fun changePassword(current: String, new: String): String =
        call("changePassword", "current" to current, "new" to new).optString("message")

    /** What deleting the account would remove and keep, and what stands in the way. */
    suspend fun deleteCheck(): DeleteCheck = DeleteCheck.from(call("deleteCheck"))

    /** Deletes the signed-in account, confirmed by its [password] and the typed [word]. */
    suspend fun deleteAccount(password: String, word: String) { call("deleteAccount", "password" to password, "word" to word) }

    // ── Team day ────────────────────────────────────────────────────────────
    /** Who is clocked in now, the caller's own shift, the week's hours and the team's notes. */
    suspend fun teamDay(): TeamDay = TeamDay.from(call("teamDay"))

    /** Clocks the caller in ([on]) or out; the day as it stands then. */
    suspend fun clock(on: Boolean): TeamDay = TeamDay.from(call("clock", "on" to on))

    /** Posts a note to the team, [pinned] at the top; the day with it. */
    suspend fun postTeamNote(body: String, pinned: Boolean): TeamDay = TeamDay.from(call("postTeamNote", "body" to body, "pinned" to pinned))

    /** Removes the team note [id]; the day without it. */
    suspend fun removeTeamNote(id: Int): TeamDay = TeamDay.from(call("removeTeamNote", "id" to id))

    // ── Gallery & packages ──────────────────────────────────────────────────
    /** The signed-in shop's gallery: its photos and how many of its capacity are used and left. */
    suspend fun gallery(): GalleryPayload = GalleryPayload.from(call("gallery"))

    /** Adds the image [bytes] of type [mime], named [fileName], to the gallery; the gallery after it. */
    suspend fun uploadPhoto(fileName: String, bytes: ByteArray, mime: String): GalleryPayload =
        GalleryPayload.from(call("uploadPhoto", "fileName" to fileName, "bytes" to base64(bytes), "mime" to mime))

    /** Deletes gallery photo [id]; the gallery after it. */
    suspend fun deletePhoto(id: Int): GalleryPayload = GalleryPayload.from(call("deletePhoto", "id" to id))

    /** Sets gallery photo [id]'s caption; the gallery after it. */
    suspend fun updatePhotoCaption(id: Int, caption: String): GalleryPayload =
        GalleryPayload.from(call("updatePhotoCaption", "id" to id, "caption" to caption))

    /** The shop's packages, its menu of services to put in them and the photo cap. */
    suspend fun packages(): PackagesPayload = PackagesPayload.from(call("packages"))

    /** Creates (id 0) or changes package [id]; the packages after it, with `savedId`. */
    suspend fun savePackage(id: Int, name: String, details: String, priceCents: Int, serviceIds: List<Int>): PackagesPayload =
        PackagesPayload.from(call("savePackage", "id" to id, "name" to name, "details" to details, "priceCents" to priceCents, "serviceIds" to JSONArray(serviceIds)))

    /** Adds the JPEG [jpeg] to package [packageId]'s photos; the packages after it. */
    suspend fun addPackagePhoto(packageId: Int, jpeg: ByteArray): PackagesPayload =
        PackagesPayload.from(call("addPackagePhoto", "packageId" to packageId, "bytes" to base64(jpeg)))

    /** Removes package photo [photoId]; the packages after it. */
    suspend fun removePackagePhoto(photoId: Int): PackagesPayload = PackagesPayload.from(call("removePackagePhoto", "id" to photoId))

    /** Puts package [id] on sale or takes it off ([active]); the packages after it. */
    suspend fun setPackageActive(id: Int, active: Boolean): PackagesPayload =
        PackagesPayload.from(call("setPackageActive", "id" to id, "active" to active))

    // ── Money ───────────────────────────────────────────────────────────────
    /** Money in and out for [preset] ("week", "month", "last-month" or "year"): totals, breakdown and movements. */
    suspend fun money(preset: String): MoneyPayload = MoneyPayload.from(call("money", "preset" to preset))

    /** The card reader's activity for [preset]; [refresh] asks for it afresh rather than as last fetched. */
    suspend fun moneyHelcim(preset: String, refresh: Boolean = false): HelcimFeed =
        HelcimFeed.from(call("moneyHelcim", "preset" to preset, "refresh" to refresh))

    /** Records an expense on [date] (yyyy-MM-dd) under [category] of [amount] dollars as typed, with [note]. */
    suspend fun addExpense(date: String, category: String, amount: String, note: String) {
        call("addExpense", "date" to date, "category" to category, "amount" to amount, "note" to note)
    }

    /** Removes the expense [expenseId]. */
    suspend fun deleteMoneyExpense(expenseId: Int) { call("deleteMoneyExpense", "expenseId" to expenseId) }

    /** Emails the client the receipt of [kind] [id]; the receipt as sent. */
    suspend fun sendReceipt(kind: String, id: Int): ReceiptInfo = ReceiptInfo.from(call("sendReceipt", "kind" to kind, "id" to id))

    /** The shop's cash registers: the open ones and the past ones. */
    suspend fun cashRegisters(): CashOverview = CashOverview.from(call("cashRegisters"))

    /** One cash register [id] with its count and moves. */
    suspend fun cashRegister(id: Int): CashRegister = CashRegister.from(call("cashRegister", "id" to id))

    // ── Ratings ─────────────────────────────────────────────────────────────
    /** The ratings page of the signed-in side: a shop's received and given ratings, or a client's standing and visits. */
    suspend fun ratings(): RatingsPayload = RatingsPayload.from(call("ratings"))

    /** The shop rates the client of its finished booking [bookingId]; the message to show. */
    suspend fun rateClient(bookingId: Int, stars: Int, note: String): String =
        call("rateClient", "bookingId" to bookingId, "stars" to stars, "note" to note).optString("message")

    /** The client reviews (or edits the review of) the visit [bookingId]; [staffId] 0 is the shop. The message to show. */
    suspend fun leaveReview(bookingId: Int, stars: Int, comment: String, staffId: Int): String =
        call("leaveReview", "bookingId" to bookingId, "stars" to stars, "comment" to comment, "staffId" to staffId).optString("message")

    /** The shop's reviews with their stats and per-artist cards. */
    suspend fun reviews(): ReviewsPayload = ReviewsPayload.from(call("reviews"))

    /** Replies to the review [id] (an empty [text] removes the reply); the reviews as they now stand. */
    suspend fun reply(id: Int, text: String): ReviewsPayload = ReviewsPayload.from(call("reply", "id" to id, "text" to text))

    /** Reports the [kind] item [id] for [reason] with [details]; the confirmation to show. */
    suspend fun report(kind: String, id: Int, reason: String, details: String): String =
        call("report", "kind" to kind, "id" to id, "reason" to reason, "details" to details).optString("message")

    // ── Deposits ────────────────────────────────────────────────────────────
    /** The shop's no-show deposit settings, whether its plan has them and what no-shows cost it. */
    suspend fun deposits(): DepositPayload = DepositPayload.from(call("deposits"))

    /** Saves the deposit settings in [body] (snake_case keys); the settings as saved. */
    suspend fun depositSave(body: JSONObject): DepositPayload = DepositPayload.from(call("depositSave", "settings" to body))
}
