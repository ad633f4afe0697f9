/*
 * The stand-in's calls for Messages: threads between a client and a shop ("threads": tenantId,
 * clientId) and their messages ("messages": threadId, fromId, toId, body, at, read, auto). A message
 * to the client carries the client's id in toId, which the Me badge counts while unread; a message
 * to the shop carries toId 0. Each shop's switches live in its tenant's "messageSettings" (with the
 * auto-reply's text): with messages off a client can't write, with the auto-reply on each client
 * message is answered at once. Computed from the data; changes are kept for the run.
 */
package com.draledex.standin

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val AT = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.ENGLISH)

private fun Backend.settingsOf(tenantId: Int): JSONObject =
    tenant(tenantId)?.optJSONObject("messageSettings") ?: JSONObject().put("messagesEnabled", true).put("autoReplyEnabled", false)

private fun Backend.messagesOf(th: JSONObject) = list("messages").filter { it.optInt("threadId") == th.optInt("id") }.sortedBy { it.optString("at") }

/** Whether [m] was sent to [me]'s side of the thread. */
private fun toMe(m: JSONObject, me: JSONObject, th: JSONObject) =
    if (me.optInt("tenantId") == 0) m.optInt("toId") == me.optInt("id") else m.optInt("fromId") == th.optInt("clientId")

/** The thread [id] if [me] is its client or on its shop's team, else a 404. */
private fun Backend.threadFor(me: JSONObject, id: Int) = list("threads").firstOrNull {
    it.optInt("id") == id && (it.optInt("clientId") == me.optInt("id") || (me.optInt("tenantId") != 0 && it.optInt("tenantId") == me.optInt("tenantId")))
} ?: throw Refused(404, "That conversation is gone.")

/** A thread as MessageThread reads it, seen from [me]'s side. */
private fun Backend.threadJson(th: JSONObject, me: JSONObject): JSONObject {
    val client = me.optInt("tenantId") == 0
    val other = if (client) tenant(th.optInt("tenantId")) else account(th.optInt("clientId"))
    val msgs = messagesOf(th)
    val last = msgs.lastOrNull()
    return JSONObject().put("id", th.optInt("id")).put("name", other?.optString("name").orEmpty())
        .put("email", if (client) "" else other?.optString("email").orEmpty()).put("image", other?.opt("image") ?: JSONObject.NULL)
        .put("snippet", last?.optString("body").orEmpty()).put("unread", msgs.count { toMe(it, me, th) && !it.optBoolean("read") })
        .put("when", last?.let { LocalDateTime.parse(it.getString("at")).format(AT) }.orEmpty())
        .put("lastMine", last != null && !toMe(last, me, th)).put("lastRead", last?.optBoolean("read") == true)
        .put("waiting", last?.optInt("fromId") == th.optInt("clientId"))
}

/**
 * The thread with its messages, as ThreadPayload reads it, and the messages sent to [me]'s side
 * read from now on. A client is offered the quick actions: booking (the shop's booking link) and
 * asking the prices.
 */
private fun Backend.threadPayload(th: JSONObject, me: JSONObject): JSONObject {
    val msgs = messagesOf(th)
    val firstUnread = msgs.firstOrNull { toMe(it, me, th) && !it.optBoolean("read") }?.optInt("id") ?: 0
    val t = tenant(th.optInt("tenantId")) ?: JSONObject()
    val messages = msgs.map { m ->
        val from = account(m.optInt("fromId"))
        JSONObject().put("id", m.optInt("id")).put("body", m.optString("body")).put("mine", !toMe(m, me, th))
            .put("sender", if (m.optInt("fromId") == th.optInt("clientId")) "client" else "shop").put("system", m.optBoolean("auto"))
            .put("name", from?.optString("name") ?: t.optString("name")).put("when", LocalDateTime.parse(m.getString("at")).format(AT))
            .put("read", m.optBoolean("read"))
    }
    msgs.filter { toMe(it, me, th) }.forEach { it.put("read", true) }
    val last = msgs.lastOrNull()
    val actions = if (me.optInt("tenantId") != 0) JSONArray() else JSONArray()
        .put(JSONObject().put("label", "Book an appointment").put("send", t.optString("url").ifEmpty { "https://pages.example/" + t.optString("slug") }).put("primary", true))
        .put(JSONObject().put("label", "Ask about prices").put("send", "What are your prices?"))
    return JSONObject().put("thread", threadJson(th, me)).put("messages", JSONArray(messages)).put("actions", actions).put("firstUnreadId", firstUnread)
        .put("lastStatus", if (last != null && !toMe(last, me, th)) (if (last.optBoolean("read")) "Seen" else "Sent") else "")
}

private fun Backend.post(th: JSONObject, fromId: Int, toId: Int, body: String, auto: Boolean = false) = add("messages", JSONObject()
    .put("threadId", th.optInt("id")).put("fromId", fromId).put("toId", toId).put("body", body).put("auto", auto).put("read", false)
    .put("at", LocalDateTime.now().withSecond(0).withNano(0).toString()))

/** Sends the call's text [key] in its thread, and the shop's auto-reply to a client when it is on. */
private fun Backend.send(c: Call, key: String): JSONObject {
    val me = c.me()
    val th = threadFor(me, c.args.optInt("id"))
    val body = c.text(key).ifEmpty { throw Refused(400, "Write a message first.") }
    val client = me.optInt("tenantId") == 0
    val settings = settingsOf(th.optInt("tenantId"))
    if (client && !settings.optBoolean("messagesEnabled", true))
        throw Refused(403, "${tenant(th.optInt("tenantId"))?.optString("name")} isn't taking messages right now.")
    post(th, me.optInt("id"), if (client) 0 else th.optInt("clientId"), body)
    if (client && settings.optBoolean("autoReplyEnabled"))
        post(th, 0, th.optInt("clientId"), settings.optString("autoReply", "Thanks for your message! We'll get back to you soon."), auto = true)
    return threadPayload(th, me)
}

/** The inbox of [me]'s side, as InboxPayload reads it. */
private fun Backend.inbox(me: JSONObject): JSONObject {
    val tenantId = me.optInt("tenantId")
    val threads = list("threads").filter { if (tenantId == 0) it.optInt("clientId") == me.optInt("id") else it.optInt("tenantId") == tenantId }
        .sortedByDescending { messagesOf(it).lastOrNull()?.optString("at").orEmpty() }.map { threadJson(it, me) }
    val out = JSONObject().put("threads", JSONArray(threads)).put("waiting", threads.count { it.optBoolean("waiting") })
    if (tenantId != 0) return out.put("settings", settingsOf(tenantId))
    return out.put("connected", JSONArray(connectedOf(me).map { t ->
        JSONObject().put("id", t.optInt("id")).put("name", t.optString("name")).put("city", t.opt("city")).put("state", t.opt("state"))
    }))
}

/** The shops a client may write to: the ones added and the ones booked with. */
internal fun Backend.connectedOf(me: JSONObject): List<JSONObject> {
    val added = me.optJSONArray("shops") ?: JSONArray()
    val ids = (0 until added.length()).map { added.getInt(it) } + list("bookings").filter { it.optInt("clientId") == me.optInt("id") }.map { it.optInt("tenantId") }
    return list("tenants").filter { it.optInt("id") in ids }
}

internal fun Backend.messagesRoutes() {
    route("inbox") { c -> inbox(c.me()) }
    route("thread") { c -> c.me().let { threadPayload(threadFor(it, c.args.optInt("id")), it) } }
    route("send") { c -> send(c, "body") }
    route("chatAction") { c -> send(c, "send") }
    route("saveMessageSettings") { c ->
        val me = c.me()
        val t = tenant(me.optInt("tenantId"))?.takeIf { me.optString("role") in setOf("owner", "reception") }
            ?: throw Refused(403, "Only the owner or reception can change the message settings.")
        t.put("messageSettings", settingsOf(t.optInt("id"))
            .put("messagesEnabled", c.args.optBoolean("messagesEnabled")).put("autoReplyEnabled", c.args.optBoolean("autoReplyEnabled")))
        inbox(me)
    }
    route("startShopThread") { c ->
        val me = c.me()
        val t = connectedOf(me).firstOrNull { it.optInt("id") == c.args.optInt("shopId") } ?: throw Refused(404, "That shop isn't one of yours.")
        if (!settingsOf(t.optInt("id")).optBoolean("messagesEnabled", true)) throw Refused(403, "${t.optString("name")} isn't taking messages right now.")
        val th = list("threads").firstOrNull { it.optInt("clientId") == me.optInt("id") && it.optInt("tenantId") == t.optInt("id") }
            ?: add("threads", JSONObject().put("tenantId", t.optInt("id")).put("clientId", me.optInt("id")))
        threadPayload(th, me)
    }
}
