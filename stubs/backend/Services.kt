/*
 * The services area's calls: the signed-in shop's services (the tenant's "services", the ones its
 * booking page offers while active), saving one, archiving and restoring, the ready-made catalogue
 * (seed "serviceTemplates", by category: a group is the shop's own when it names one of the shop's
 * categories, an item is had when the menu holds a service of its name), adding from it, and a
 * service's photo (kept as a file served under the stand-in's address). Changes are the owner's.
 */
package com.draledex.standin

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** The signed-in team's shop; with [change], only its owner may use it. */
private fun Backend.myShop(c: Call, change: Boolean = false): JSONObject {
    val me = c.me()
    val t = tenant(me.optInt("tenantId")) ?: throw Refused(403, "Only a shop has services.")
    if (change && me.optString("role") != "owner") throw Refused(403, "Only the owner can change the services.")
    if (!t.has("services")) t.put("services", JSONArray())
    return t
}

private fun JSONObject.services() = getJSONArray("services")
private fun JSONObject.serviceOf(id: Int) = services().objects().firstOrNull { it.optInt("id") == id }
    ?: throw Refused(404, "That service is no longer offered.")
private fun menuOf(t: JSONObject) = JSONObject().put("services", t.services())

/** A new service on [t]'s menu, with an id that no shop's service has. */
private fun Backend.newService(t: JSONObject, o: JSONObject): JSONObject {
    val id = nextId(list("tenants").flatMap { it.optJSONArray("services").objects() })
    t.services().put(o.put("id", id).put("active", true))
    return o
}

/** The catalogue as ServiceTemplateGroup reads it, marked for [t]. */
private fun Backend.groups(t: JSONObject): JSONArray {
    val mine = t.optJSONArray("categories").objects().map { it.optString("slug") }
    val names = t.services().objects().map { it.optString("name").lowercase() }
    return JSONArray(list("serviceTemplates").map { g ->
        JSONObject().put("slug", g.optString("slug")).put("name", g.optString("name")).put("mine", g.optString("slug") in mine)
            .put("items", JSONArray(g.optJSONArray("items").objects().mapIndexed { i, item ->
                JSONObject(item.toString()).put("idx", i).put("have", item.optString("name").lowercase() in names)
            }))
    })
}

internal fun Backend.servicesRoutes() {
    route("services") { c -> menuOf(myShop(c)) }
    route("saveService") { c ->
        val t = myShop(c, change = true)
        val minutes = c.args.optInt("minutes")
        val timing = c.args.optJSONObject("timing")
        if (c.text("name").isEmpty()) throw Refused(400, "Please give the service a name.")
        if (minutes <= 0) throw Refused(400, "Please give the service's length in minutes.")
        if (timing != null && timing.optInt("handsFreeAfterMins") + timing.optInt("handsFreeMins") > minutes) {
            throw Refused(400, "The hands-free time has to end within the service's length.")
        }
        val s = if (c.args.optInt("id") > 0) t.serviceOf(c.args.optInt("id")) else newService(t, JSONObject())
        s.put("name", c.text("name")).put("description", c.text("description")).put("priceCents", c.args.optInt("priceCents"))
            .put("minutes", minutes).put("category", c.text("category"))
        if (timing != null) {
            s.put("bufferMinutes", timing.opt("bufferMins") ?: JSONObject.NULL)
                .put("handsFreeAt", timing.optInt("handsFreeAfterMins")).put("handsFreeMinutes", timing.optInt("handsFreeMins"))
        }
        menuOf(t)
    }
    route("setServiceArchived") { c ->
        val t = myShop(c, change = true)
        t.serviceOf(c.args.optInt("id")).put("active", !c.args.optBoolean("archived"))
        menuOf(t)
    }
    route("serviceTemplates") { c -> JSONObject().put("groups", groups(myShop(c))) }
    route("addServiceTemplate") { c ->
        val t = myShop(c, change = true)
        val g = list("serviceTemplates").firstOrNull { it.optString("slug") == c.text("slug") }
            ?: throw Refused(404, "That category is not in the catalogue.")
        val had = t.services().objects().map { it.optString("name").lowercase() }
        val wanted = g.optJSONArray("items").objects().filterIndexed { i, _ -> c.args.isNull("idx") || i == c.args.optInt("idx") }
        val added = wanted.filter { it.optString("name").lowercase() !in had }.onEach { item ->
            newService(t, JSONObject().put("name", item.optString("name")).put("description", item.optString("description"))
                .put("priceCents", item.optInt("priceCents")).put("minutes", item.optInt("minutes"))
                .put("isAddOn", item.optBoolean("isAddOn")).put("category", g.optString("slug")))
        }
        menuOf(t).put("added", added.size).put("groups", groups(t))
    }
    route("setServicePhoto") { c ->
        val t = myShop(c, change = true)
        val s = t.serviceOf(c.args.optInt("serviceId"))
        val bytes = runCatching { Base64.getDecoder().decode(c.text("photo")) }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: throw Refused(400, "That photo could not be read.")
        // A new name for each upload, so the app does not show an older photo it has cached.
        s.optString("image").takeIf { it.isNotEmpty() && !s.isNull("image") }?.let { dropFile(it) }
        s.put("image", storeFile("service-${s.optInt("id")}-${System.nanoTime()}.jpg", bytes))
        menuOf(t)
    }
    route("removeServicePhoto") { c ->
        val t = myShop(c, change = true)
        val s = t.serviceOf(c.args.optInt("serviceId"))
        s.optString("image").takeIf { it.isNotEmpty() && !s.isNull("image") }?.let { dropFile(it) }
        s.put("image", JSONObject.NULL)
        menuOf(t)
    }
}
