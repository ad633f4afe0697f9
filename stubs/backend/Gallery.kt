/*
 * The stand-in's gallery and packages calls. The gallery: the signed-in shop's photos ("gallery",
 * each {tenantId, url or file, caption}) against its plan's capacity (features.maxPhotos); the
 * owner adds (the images kept as files of the run and served at the addresses given), captions and
 * deletes them. The packages: the tenant's "packages" (the booking page offers those on sale), each
 * priced from the shop's services in it, with up to six photos; the owner creates and changes them,
 * adds and removes their photos and takes them off sale or puts them back.
 */
package com.draledex.standin

import org.json.JSONArray
import org.json.JSONObject

private const val PACKAGE_PHOTOS = 6

/** The signed-in account's shop; for a change, only its owner's. */
private fun Backend.myShop(c: Call, change: Boolean, what: String): JSONObject {
    val me = c.me()
    val t = tenant(me.optInt("tenantId")) ?: throw Refused(403, "Only a business has $what.")
    if (change && me.optString("role") != "owner") throw Refused(403, "Only the owner can change the $what.")
    return t
}

// ── Gallery ─────────────────────────────────────────────────────────────────

/** What the app's GalleryPayload reads for shop [t]. */
private fun Backend.galleryOf(t: JSONObject): JSONObject {
    val photos = list("gallery").filter { it.optInt("tenantId") == t.optInt("id") }
    val cap = t.optJSONObject("features")?.optInt("maxPhotos") ?: 0
    return JSONObject().put("cap", cap).put("used", photos.size).put("left", maxOf(0, cap - photos.size))
        .put("photos", JSONArray(photos.map { p ->
            // A seeded photo names its file; an uploaded one keeps the address it was given.
            val url = p.optString("url").ifEmpty { System.getProperty("draledex.api") + "/files/" + p.optString("file") }
            JSONObject().put("id", p.optInt("id")).put("thumb", url).put("full", url).put("caption", p.optString("caption"))
        }))
}

private fun Backend.galleryPhoto(c: Call, t: JSONObject) =
    list("gallery").firstOrNull { it.optInt("id") == c.args.optInt("id") && it.optInt("tenantId") == t.optInt("id") }
        ?: throw Refused(404, "That photo is gone.")

// ── Packages ────────────────────────────────────────────────────────────────

private fun JSONObject.packs(): JSONArray = optJSONArray("packages") ?: JSONArray().also { put("packages", it) }

/** What the app's PackagesPayload reads for shop [t]. */
private fun packagesOf(t: JSONObject, savedId: Int = 0): JSONObject {
    val services = t.optJSONArray("services").objects()
    val packages = t.packs().objects().map { p ->
        val inIt = p.optJSONArray("serviceIds").ints().mapNotNull { id -> services.firstOrNull { it.optInt("id") == id } }
        val value = inIt.sumOf { it.optInt("priceCents") }
        val photos = p.optJSONArray("photoItems").objects()
        JSONObject().put("id", p.optInt("id")).put("name", p.optString("name")).put("details", p.optString("details"))
            .put("priceCents", p.optInt("priceCents")).put("valueCents", value).put("saveCents", value - p.optInt("priceCents"))
            .put("minutes", p.optInt("minutes")).put("services", JSONArray(inIt.map { it.optString("name") }))
            .put("photos", JSONArray(photos.map { it.optString("url") })).put("photoItems", JSONArray(photos))
            .put("active", p.optBoolean("active", true)).put("bookable", inIt.any { it.optBoolean("active", true) })
            .put("serviceIds", JSONArray(p.optJSONArray("serviceIds").ints()))
    }
    val menu = services.filter { it.optBoolean("active", true) }.map {
        JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")).put("priceCents", it.optInt("priceCents"))
            .put("minutes", it.optInt("minutes")).put("isAddOn", it.optBoolean("isAddOn"))
    }
    return JSONObject().put("packages", JSONArray(packages)).put("services", JSONArray(menu))
        .put("takesCards", t.optBoolean("cardPayments")).put("maxPhotos", PACKAGE_PHOTOS).put("savedId", savedId)
}

private fun pack(t: JSONObject, id: Int) = t.packs().objects().firstOrNull { it.optInt("id") == id } ?: throw Refused(404, "That package is gone.")

internal fun Backend.galleryRoutes() {
    route("gallery") { c -> galleryOf(myShop(c, false, "gallery")) }
    route("uploadPhoto") { c ->
        val t = myShop(c, true, "gallery")
        if (galleryOf(t).optInt("left") <= 0) throw Refused(400, "Your gallery is full.")
        if (c.text("bytes").isEmpty()) throw Refused(400, "That photo could not be read.")
        add("gallery", JSONObject().put("tenantId", t.optInt("id")).put("caption", "").put("url", keepFile(c.text("bytes"))))
        galleryOf(t)
    }
    route("updatePhotoCaption") { c ->
        val t = myShop(c, true, "gallery")
        galleryPhoto(c, t).put("caption", c.text("caption").take(140))
        galleryOf(t)
    }
    route("deletePhoto") { c ->
        val t = myShop(c, true, "gallery")
        val p = galleryPhoto(c, t)
        data.getJSONArray("gallery").removeFirst { it === p }
        dropFile(p.optString("url"))
        galleryOf(t)
    }

    route("packages") { c -> packagesOf(myShop(c, false, "packages")) }
    route("savePackage") { c ->
        val t = myShop(c, true, "packages")
        val services = t.optJSONArray("services").objects().filter { it.optBoolean("active", true) }
        val ids = c.args.optJSONArray("serviceIds").ints()
        val inIt = services.filter { it.optInt("id") in ids }
        if (c.text("name").isEmpty()) throw Refused(400, "Give the package a name.")
        if (c.args.optInt("priceCents", -1) < 0) throw Refused(400, "Set a price for the package.")
        if (inIt.none { !it.optBoolean("isAddOn") }) throw Refused(400, "Tick the services that go in it.")
        if (inIt.size < ids.size) throw Refused(400, "A service you ticked is no longer on your menu.")
        val p = if (c.args.optInt("id") == 0) JSONObject().also { n ->
            n.put("id", nextId(list("tenants").flatMap { it.optJSONArray("packages").objects() }))
            n.put("active", true).put("paidUpfront", t.optBoolean("cardPayments")).put("photoItems", JSONArray())
            t.packs().put(n)
        } else pack(t, c.args.optInt("id"))
        p.put("name", c.text("name")).put("details", c.text("details")).put("priceCents", c.args.optInt("priceCents"))
            .put("serviceIds", JSONArray(ids)).put("minutes", maxOf(15, inIt.sumOf { it.optInt("minutes") }))
        packagesOf(t, p.optInt("id"))
    }
    route("setPackageActive") { c ->
        val t = myShop(c, true, "packages")
        pack(t, c.args.optInt("id")).put("active", c.args.optBoolean("active"))
        packagesOf(t)
    }
    route("addPackagePhoto") { c ->
        val t = myShop(c, true, "packages")
        val p = pack(t, c.args.optInt("packageId"))
        val photos = p.optJSONArray("photoItems") ?: JSONArray().also { p.put("photoItems", it) }
        if (photos.length() >= PACKAGE_PHOTOS) throw Refused(400, "A package has at most $PACKAGE_PHOTOS photos.")
        if (c.text("bytes").isEmpty()) throw Refused(400, "That photo could not be read.")
        val id = nextId(list("tenants").flatMap { it.optJSONArray("packages").objects() }.flatMap { it.optJSONArray("photoItems").objects() })
        photos.put(JSONObject().put("id", id).put("url", keepFile(c.text("bytes"))))
        packagesOf(t)
    }
    route("removePackagePhoto") { c ->
        val t = myShop(c, true, "packages")
        val p = t.packs().objects().firstOrNull { p -> p.optJSONArray("photoItems").objects().any { it.optInt("id") == c.args.optInt("id") } }
            ?: throw Refused(404, "That photo is gone.")
        p.getJSONArray("photoItems").removeFirst { it.optInt("id") == c.args.optInt("id") }?.let { dropFile(it.optString("url")) }
        packagesOf(t)
    }
}
