/*
 * Builds the customer-side Compose screens: a home screen that lists the customer's upcoming
 * bookings and shops and can switch to an add-shop or move-booking screen, and a directory screen
 * that searches shops and
 * filters them by category. Each screen keeps its data in remembered state and fills it from Api
 * calls, either in a LaunchedEffect or from a coroutine scope when the user taps. The directory
 * hands its filtered list to ShopHero for the first shop and ShopCard for the rest, and both use
 * ShopPhoto for the image. DiscoverChip draws the category pills. Tapping any card passes the
 * shop's slug and name to the caller's onBook.
 */
package com.draledex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Home for customers: upcoming bookings, the places they've booked, and a way to add a shop. */
@Composable
fun ClientHomeScreen(onBook: (slug: String, name: String) -> Unit) {
    val scope = rememberCoroutineScope()
    // All state is remembered before any early return, so the lists, flags and message survive
    // while the add-shop or move screen is showing.
    var shops by remember { mutableStateOf(emptyList<MyShop>()) }
    var upcoming by remember { mutableStateOf(emptyList<Booking>()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    // A booking opened for moving.
    var editing by remember { mutableStateOf<Booking?>(null) }
    // Message for the customer, e.g. after a booking is moved.
    var told by remember { mutableStateOf<String?>(null) }
    var adding by remember { mutableStateOf(false) }

    // Adding a shop takes over the whole screen; picking one goes straight to booking it.
    if (adding) {
        // Positional arguments: the first lambda runs when a shop is picked, the second when the
        // screen is left without picking.
        AddShopScreen(
            { shop ->
                adding = false
                // adding is cleared first, so coming back to this composable shows the home list
                // rather than the add-shop screen again.
                onBook(shop.slug, shop.name)
            },
            { adding = false },
        )
        // The early return drops everything below from composition, including the LaunchedEffect;
        // when the home list shows again, the effect starts over and refetches.
        return
    }

    // Copied into a local because a delegated var can't be smart-cast; the dialog's text needs a
    // non-null String.
    val note = told
    // The dialog is composed before the editing check, so a message set by onMoved appears over
    // the home list once editing has been cleared in the same callback.
    if (note != null) {
        AlertDialog(
            onDismissRequest = { told = null },
            confirmButton = {
                TextButton(onClick = { told = null }) { Text("OK") }
            },
            text = { Text(note, fontSize = 13.sp, color = MFA.ink2) },
        )
    }

    // Moving a booking takes over the whole screen.
    BackHandler(enabled = editing != null) { editing = null }
    // Local copy for the same smart-cast reason; the BackHandler above is composed before this
    // return, so system back clears editing just as onBack does.
    val cur = editing
    if (cur != null) {
        MoveBookingScreen(
            booking = cur,
            onBack = { editing = null },
            onMoved = { msg -> editing = null; told = msg },
        )
        return
    }

    // Runs on first composition and again whenever reload changes.
    LaunchedEffect(reload) {
        try {
            // Shops are assigned before bookings are fetched, so if myBookings throws, the new
            // shop list stays and upcoming keeps its previous value.
            shops = Api.myShops()
            upcoming = Api.myBookings("upcoming")
            error = null
        } catch (e: Exception) {
            // On failure the lists keep their last values and only the message changes.
            error = e.message
        }
        // Set on both success and failure, so the spinner below can't stay up after the first
        // attempt ends.
        loading = false
    }

    // The full-screen spinner shows only while nothing has loaded yet; once either list has items,
    // later loads draw over the existing content.
    if (loading && shops.isEmpty() && upcoming.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = MFA.brand)
        }
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = MFA.pad),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(vertical = 14.dp),
    ) {
        item {}
        item {
            Column {
                Text("Upcoming", color = MFA.ink)
                if (upcoming.isEmpty()) Note("Nothing booked yet.")
            }
        }
        // Each upcoming booking that can still be moved opens the move screen.
        items(upcoming, key = { "booking-" + it.id }) { b ->
            BookingRow(b, showCustomer = false, onClick = if (b.canMove) ({ editing = b }) else null)
        }
        // The horizontal strip of shop names appears only when at least one shop is loaded.
        if (shops.isNotEmpty()) {
            item {}
            item(key = "places-strip") {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each shop opens its booking page.
                    shops.forEach { shop -> DiscoverChip(shop.name, false) { onBook(shop.slug, shop.name) } }
                }
            }
        }
        item(key = "add-shop") {
            // Opens the add-shop screen.
            Button(onClick = { adding = true }) { Text("Add a shop") }
        }
        // An error becomes an extra row at the end of the list, after the add-shop button, rather
        // than replacing the content.
        error?.let { msg -> item { Text(msg, color = MFA.danger, fontSize = 13.sp) } }
    }
}


/** Directory of salons and artists to book, with a search field and category filters. */
@Composable
fun DiscoverScreen(onBook: (slug: String, name: String) -> Unit) {
    var query by remember { mutableStateOf("") }
    var artists by remember { mutableStateOf<List<Artist>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Chooses which empty-state text is shown, so an empty search result reads differently from an
    // empty directory.
    var searched by remember { mutableStateOf(false) }
    // Used by the round go button to run load() outside composition.
    val scope = rememberCoroutineScope()
    // Shared by the first-load effect and the go button; each call fetches the whole list for the
    // current query and replaces artists.
    suspend fun load() {
        loading = true
        // Taken from the query at load time, not while typing, so editing the field without
        // tapping go leaves the empty-state text unchanged.
        searched = query.isNotBlank()
        // On failure artists keeps its previous value and only error changes.
        try { artists = Api.discover(query); error = null } catch (e: Exception) { error = e.message }
        loading = false
    }

    // Keyed on Unit, so it runs once per entry into composition; later searches come only from the
    // go button.
    LaunchedEffect(Unit) { load() }

    // Recomputed only when artists changes. For shops tagged ["Nails", "", "Hair"] and ["Hair"],
    // the pills are "Hair" then "Nails": blanks dropped, duplicates merged, sorted.
    val categories = remember(artists) { artists.flatMap { it.categories }.filter { it.isNotBlank() }.distinct().sorted() }
    // Which service the list is narrowed to. Client-side: the directory is
    // loaded once already, so filtering it costs no round trip.
    var category by remember { mutableStateOf<String?>(null) }
    // The selected category survives a new search; if none of the new results carry it, shown is
    // empty and the empty-state text appears.
    val shown = remember(artists, category) {
        val selected = category
        if (selected != null) artists.filter { it.categories.contains(selected) } else artists
    }

    // Search field with a round go button, then the category pills.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = MFA.pad, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                singleLine = true, placeholder = { Text("Search by name or town") },
                modifier = Modifier.weight(1f),
                shape = CircleShape,
                colors = manageFieldColors(),
            )
            // Each tap launches its own load in the screen's scope; when loads overlap, the last
            // one to finish sets the list.
            Box(
                Modifier.size(46.dp).clip(CircleShape).background(MFA.brandGradient).background(MFA.glossOverlay)
                    .clickable { scope.launch { load() } },
                contentAlignment = Alignment.Center,
            ) { Text("→", color = Color.White, fontSize = 18.sp) }
        }
        if (categories.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = MFA.pad),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // "All" counts as selected exactly when no category is set.
                DiscoverChip("All", category == null) { category = null }
                // Tapping the selected pill clears the filter, so pills toggle rather than only
                // select.
                categories.forEach { c -> DiscoverChip(c, category == c) { category = if (category == c) null else c } }
            }
            Spacer(Modifier.height(10.dp))
        }
        when {
            // The spinner covers only the first load; during later searches the previous results
            // stay on screen.
            loading && artists.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = MFA.brand) }
            // Checked after the loading case, so the empty-state text never flashes during the
            // first load.
            shown.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    if (searched) "Nobody matched. Try a different name, or a town." else "Salons and artists taking bookings will show up here.",
                    modifier = Modifier.padding(horizontal = 40.dp), color = MFA.ink2, fontSize = 13.sp,
                )
            }
            else -> LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = MFA.pad),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // The lead shop gets the full hero card; the rest are rows.
                item(key = "hero-" + shown.first().id) {
                    val lead = shown.first()
                    ShopHero(lead) { onBook(lead.slug, lead.name) }
                }
                // With three shops shown, the list is the hero, the "More places" heading, then
                // two rows from drop(1).
                if (shown.size > 1) {
                    item(key = "more") {
                        Text("More places", color = MFA.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // The rows go through the list's own key, content-type and row pieces.
                    val rest = shown.drop(1)
                    val row = DiscoverItemContent(rest, onBook)
                    items(rest.size, key = DiscoverItemKey({ (it as Artist).id }, rest), contentType = DiscoverItemContentType(DiscoverNoContentType(), rest)) { i -> row(this, i) }
                }
            }
        }
        // The error sits below the results, under the spinner, list or empty-state text, instead
        // of replacing them; those take only the height it leaves (weight).
        error?.let { Text(it, modifier = Modifier.padding(MFA.pad), color = MFA.danger, fontSize = 12.sp) }
    }
}

/** Filter pill: a selected one is the brand gradient with a gloss overlay and a
 *  white semibold label; an unselected one is a card-coloured pill with a 1dp line border. */
@Composable
private fun DiscoverChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // clip comes before the background so the fill is round, and clickable comes before padding so
    // the padding is part of the tap area.
    Text(
        label,
        modifier = Modifier
            .clip(CircleShape)
            .then(
                if (selected) Modifier.background(MFA.brandGradient).background(MFA.glossOverlay)
                else Modifier.background(MFA.card).border(1.dp, MFA.line, CircleShape),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 9.dp),
        color = if (selected) Color.White else MFA.ink,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/** Featured card: a full-width photo (or a gradient + initial) with a dark scrim
 *  under the name, rating and place; then the lead category, price and a "Book" pill.
 *  The whole card is one tap target into the booking flow. */
@Composable
private fun ShopHero(artist: Artist, onClick: () -> Unit) {
    // clickable on the outer Column makes the photo, the text and the "Book" pill a single tap
    // target.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        // The clip gives the photo and the scrim the same 22dp rounded corners.
        Box(Modifier.fillMaxWidth().height(210.dp).clip(RoundedCornerShape(22.dp))) {
            ShopPhoto(artist)
            // Dark scrim so the type reads on any photo.
            Box(
                Modifier.matchParentSize().background(
                    Brush.verticalGradient(0.45f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.55f)),
                ),
            )
            Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
                Text(artist.name, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The rating appears only when stars is non-null and the count is positive.
                    // Stars 4.66 with 12 ratings renders as "★ 4.7 (12)", formatted in the default
                    // locale.
                    artist.ratingStars?.takeIf { artist.ratingCount > 0 }?.let { stars ->
                        Text("★ %.1f (%d)".format(stars, artist.ratingCount), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(8.dp))
                    }
                    if (artist.place.isNotEmpty())
                        Text(artist.place, color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the category take the spare width, which pushes the price and "Book"
            // pill to the right edge.
            Text(
                artist.categories.firstOrNull() ?: "Book an appointment",
                modifier = Modifier.weight(1f), color = MFA.ink2, fontSize = 14.sp,
            )
            // A null or zero price hides the "from" text and its spacer together.
            artist.fromCents?.takeIf { it > 0 }?.let { cents ->
                Text("from ${money(cents)}", color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(10.dp))
            }
            Text(
                "Book",
                modifier = Modifier.clip(CircleShape).background(MFA.brandGradient).background(MFA.glossOverlay).padding(horizontal = 18.dp, vertical = 9.dp),
                color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** A list row: photo, name, "category · place" subtitle, star rating, and the
 *  "from" price column on the right. */
@Composable
fun ShopCard(artist: Artist, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(132.dp)
                .clip(RoundedCornerShape(MFA.radius)),
        ) { ShopPhoto(artist) }
        Row(
            Modifier.fillMaxWidth().padding(top = 9.dp),
        ) {
            // weight(1f) keeps the text column filling the width, so the price column stays at the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(artist.name, color = MFA.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Joins whichever of the first category and the place exist. "Hair" with place
                // "Leeds" gives "Hair · Leeds", an empty place gives "Hair", and with neither the
                // line is empty.
                Text(
                    listOfNotNull(artist.categories.firstOrNull(), artist.place.ifEmpty { null }).joinToString(" · "),
                    color = MFA.ink2, fontSize = 12.sp,
                )
                // The same rule as the hero card: no rating text unless stars is non-null and the
                // count is positive.
                artist.ratingStars?.takeIf { artist.ratingCount > 0 }?.let { stars ->
                    Text("★ %.1f (%d)".format(stars, artist.ratingCount), color = MFA.warn, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // The right-hand price column is left out entirely when the price is null or not
            // positive.
            artist.fromCents?.takeIf { it > 0 }?.let { cents ->
                Column(horizontalAlignment = Alignment.End) {
                    Text("from", color = MFA.inkMuted, fontSize = 11.sp)
                    Text(money(cents), color = MFA.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/** The shop's cover, else its avatar, else a soft gradient with the name's
 *  initial. Shared by both card styles. */
@Composable
private fun ShopPhoto(artist: Artist) {
    // An empty cover string is treated like a missing one and falls through to the avatar; if both
    // are null or empty, url is null.
    val url = artist.cover?.ifEmpty { null } ?: artist.avatar?.ifEmpty { null }
    if (url != null) {
        // fillMaxSize fills the Box the caller has already sized and clipped, so each card sets
        // the photo's height and corner shape.
        RemoteImage(url, Modifier.fillMaxSize())
    } else {
        Box(
            Modifier.fillMaxSize().background(Brush.linearGradient(listOf(MFA.tint, MFA.blush))),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) on an empty name gives an empty string, so the gradient is drawn with no
            // letter.
            Text(
                artist.name.take(1).uppercase(),
                color = MFA.brand, fontSize = 38.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
