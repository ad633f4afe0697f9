/*
 * Lists the owner's bundled packages and opens an editor to add or change one. The list screen
 * loads a PackagesPayload once and hands its service menu and photo cap to PackageEditor. Each
 * editor action (save, toggle sale, add or remove a photo) gets a complete fresh payload back from
 * Api. The editor passes that payload up through onSaved, so the list already matches the server
 * when the editor closes. Photo upload and removal need a package id other than zero, so a new
 * package has to be saved before it can have photos.
 */
package com.draledex.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.max
import java.util.Locale

/**
 * Packages: services bundled at one price, each with its own photos.
 */
@Composable
fun PackagesScreen(session: SessionViewModel, onBack: () -> Unit) {
    // Stays null until the first load succeeds. It is then replaced wholesale by every payload the
    // editor reports back.
    var data by remember { mutableStateOf<PackagesPayload?>(null) }
    // Starts true so the first frame shows the spinner rather than the load-failure text.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<OwnerPackage?>(null) }
    var adding by remember { mutableStateOf(false) }

    // Editing is allowed only when session.me is present and its isOwner is true; a null
    // session.me counts as not an owner.
    val canEdit = session.me?.isOwner == true

    // The Unit key runs this load once while the screen stays in composition. On failure data
    // stays null and the exception message is kept. loading is cleared on both paths so the
    // spinner always gives way to either content or an error.
    LaunchedEffect(Unit) {
        try { data = Api.packages(); error = null } catch (e: Exception) { error = e.message }
        loading = false
    }

    val d = data
    // The editor takes over the whole screen and the early return skips the list. It needs a
    // loaded payload because its service menu and photo cap come from it. adding with editing
    // still null is what opens a blank editor for a new package.
    if ((editing != null || adding) && d != null) {
        PackageEditor(
            item = editing,
            menu = d.services,
            maxPhotos = d.maxPhotos,
            canEdit = canEdit,
            onSaved = { data = it },
            onClose = { editing = null; adding = false },
        )
        return
    }

    ManageScaffold(title = "Packages", onBack = onBack) {
        // The spinner shows only while nothing has loaded yet; after a failure the fallback
        // message is used when the exception had no message.
        if (loading && d == null) {
            Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MFA.brand)
            }
        } else if (d == null) {
            Text(error ?: "Could not load that.", color = MFA.ink2, fontSize = 14.sp)
        } else {
            Text(
                if (d.takesCards)
                    "Clients pay the full price when they book a package, straight to your payment account."
                else
                    "You are not taking card payments yet, so a package books as a request and is paid at the salon.",
                color = MFA.ink, fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(MFA.radiusSm))
                    .background(MFA.tint).padding(12.dp),
            )

            // A new package is offered only once the menu has a service that is not an add-on.
            val hasMenu = d.services.any { !it.isAddOn }
            // The new-package link needs both owner rights and at least one service that is not an
            // add-on, so add-ons alone cannot seed a package.
            if (canEdit && hasMenu) {
                Text(
                    "+ New package",
                    color = MFA.brand,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { adding = true },
                )
            }

            // The empty-state hint and the row loop are not exclusive, but forEach draws nothing
            // on an empty list, so only the hint shows.
            if (d.packages.isEmpty()) {
                EmptyState(
                    "No packages yet",
                    "Put the services people book together — a bridal set, a full set with art — and give it one price. It shows on your page with its own photos."
                )
            }
            d.packages.forEach { p -> PackageRow(p) { editing = p } }
        }
    }
}

/**
 * Draws one package as a row with a thumbnail, name and price, the included services, one status
 * badge, and the length and photo count.
 */
@Composable
private fun PackageRow(p: OwnerPackage, onClick: () -> Unit) {
    // Packages that are off sale are dimmed to 60% opacity but stay clickable, so they can still
    // be opened and put back on sale.
    Row(
        modifier = Modifier.fillMaxWidth()
            .alpha(if (p.active) 1f else 0.6f)
            .clip(RoundedCornerShape(MFA.radiusSm))
            .background(MFA.card).border(1.dp, MFA.line, RoundedCornerShape(MFA.radiusSm))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The first photo, or a placeholder mark when there is none.
        Box(
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)).background(MFA.tint),
            contentAlignment = Alignment.Center,
        ) {
            // The thumbnail uses the first entry of p.photos, while the count under the row uses
            // p.photoItems.
            val hero = p.photos.firstOrNull()
            if (hero != null) RemoteImage(hero, Modifier.fillMaxSize())
            else Text("▢", color = MFA.brand, fontSize = 22.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(p.name, color = MFA.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, modifier = Modifier.weight(1f))
                Text(money(p.priceCents), color = MFA.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // Service names are joined with a middle dot and cut off after two lines.
            Text(p.services.joinToString(" · "), color = MFA.ink2, fontSize = 12.sp, maxLines = 2)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only one badge shows, chosen in order: off sale beats nothing bookable, which
                // beats a saving. A package with zero or negative saveCents that is active and
                // bookable shows no badge at all.
                if (!p.active) PkgBadge("Off sale", MFA.inkMuted)
                else if (!p.bookable) PkgBadge("Nothing bookable in it", MFA.danger)
                else if (p.saveCents > 0) PkgBadge("Saves ${money(p.saveCents)}", MFA.ok)
                Text(
                    "${p.minutes} min · ${p.photoItems.size} photo${if (p.photoItems.size == 1) "" else "s"}",
                    color = MFA.inkMuted, fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * Pill-shaped label whose background is its own text colour at 12% alpha, so each badge takes its
 * tint from the colour passed in.
 */
@Composable
private fun PkgBadge(text: String, color: Color) {
    Text(
        text,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(CircleShape).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    )
}

/**
 * Form for one package; item is null when a new package is being created. Every field is seeded
 * once from item through remember.
 */
@Composable
private fun PackageEditor(
    item: OwnerPackage?,
    menu: List<PackageMenuItem>,
    maxPhotos: Int,
    canEdit: Boolean,
    onSaved: (PackagesPayload) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Zero marks a package that has not been saved; the title, the photo section and the sale
    // toggle all branch on it. The states that the editor's actions (savePackageAction,
    // addPhotoAction, removePhotoAction, packageActiveToggle) write are kept as state objects too.
    val packageIdState = remember { mutableIntStateOf(item?.id ?: 0) }
    var packageId by packageIdState
    val nameState = remember { mutableStateOf(item?.name ?: "") }
    var name by nameState
    val detailsState = remember { mutableStateOf(item?.details ?: "") }
    var details by detailsState
    var price by remember {
        mutableStateOf(item?.let {
            if (it.priceCents % 100 == 0) (it.priceCents / 100).toString()
            else "%.2f".format(Locale.US, it.priceCents / 100.0)
        } ?: "")
    }
    // Holds the ids of the ticked services as a set, so toggling adds or removes an id and no id
    // can appear twice.
    val pickedState = remember { mutableStateOf(item?.serviceIds?.toSet() ?: emptySet()) }
    var picked by pickedState
    val activeState = remember { mutableStateOf(item?.active ?: true) }
    var active by activeState
    val photosState = remember { mutableStateOf(item?.photoItems ?: emptyList()) }
    var photos by photosState
    val photoBusyState = remember { mutableStateOf(false) }
    var photoBusy by photoBusyState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Follows menu order. Picked ids that are not on the menu drop out of the totals but are still
    // sent on save.
    val chosen = menu.filter { it.id in picked }
    val worth = chosen.sumOf { it.priceCents }
    // Length is the sum of the chosen services' minutes, with 15 as the floor. For example, a
    // single 10-minute add-on gives 15 and two 45-minute services give 90.
    val mins = max(15, chosen.sumOf { it.minutes })

    // A leading dollar sign typed by hand is tolerated; text that is blank, unparseable or
    // negative gives null, which blocks saving.
    val typed = price.trim().removePrefix("$").toDoubleOrNull()?.takeIf { it >= 0 }
    // Rounding instead of truncating matters because the value is a double. "19.99" times 100
    // comes out just under 1999, and rounding still gives 1999 cents.
    val priceCents = typed?.let { Math.round(it * 100).toInt() }

    // The system picker returns a null uri when cancelled, and that is ignored. A pick is also
    // ignored while packageId is zero, which matches the add link being hidden then.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        // addPhotoAction sends the photo as a JPEG and takes this package's photos from the reply.
        if (uri != null && packageId != 0) scope.launch {
            addPhotoAction(onSaved, photoBusyState, errorState, ctx, uri, packageIdState, photosState)
        }
    }

    ManageScaffold(title = if (packageId == 0) "New package" else "Package", onBack = onClose) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = canEdit,
            label = { Text("Name") },
            singleLine = true,
            shape = RoundedCornerShape(MFA.radiusSm),
            colors = manageFieldColors(),
        )
        OutlinedTextField(
            value = details,
            onValueChange = { details = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = canEdit,
            label = { Text("Details") },
            maxLines = 8,
            minLines = 3,
            shape = RoundedCornerShape(MFA.radiusSm),
            colors = manageFieldColors(),
        )
        OutlinedTextField(
            value = price,
            onValueChange = { price = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = canEdit,
            label = { Text("Price") },
            prefix = { Text("$") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = RoundedCornerShape(MFA.radiusSm),
            colors = manageFieldColors(),
        )

        Text("What's in it", color = MFA.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        menu.forEach { s ->
            val on = s.id in picked
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(MFA.radiusSm))
                    .background(MFA.card)
                    .border(if (on) 2.dp else 1.dp, if (on) MFA.brand else MFA.line, RoundedCornerShape(MFA.radiusSm))
                    .clickable(enabled = canEdit) { picked = if (on) picked - s.id else picked + s.id }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(s.name, color = MFA.ink, fontSize = 14.sp)
                    // Add-ons show only their extra price; other services also show their minutes.
                    Text(
                        if (s.isAddOn) "Extra · +${money(s.priceCents)}"
                        else "${money(s.priceCents)} · ${s.minutes} min",
                        color = MFA.ink2, fontSize = 12.sp,
                    )
                }
                Text(if (on) "✓" else "+", color = if (on) MFA.brand else MFA.inkMuted, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }

        if (chosen.isNotEmpty()) {
            // With no valid price the saving comes out as zero and no comparison line is drawn.
            // For example, worth 12000 and price 10000 gives "Clients save $20.00", and a price of
            // 13000 gives -1000, shown as 1000 more.
            val saving = worth - (priceCents ?: worth)
            Text("Worth ${money(worth)} on its own · $mins min", color = MFA.ink2, fontSize = 12.sp)
            if (priceCents != null) when {
                saving > 0 -> Text("Clients save ${money(saving)}", color = MFA.ok, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                saving < 0 -> Text("${money(-saving)} more than booking them separately", color = MFA.danger, fontSize = 12.sp)
                else -> {}
            }
        } else {
            Text("Tick the services that go in it.", color = MFA.ink2, fontSize = 12.sp)
        }

        // The count reflects the editor's local photo list, which changes only after a server call
        // succeeds.
        Text("Photos · ${photos.size} of $maxPhotos", color = MFA.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)

        if (packageId == 0) {
            // Photos can only be added once the package has a saved id.
            Text("Save the package first, then add its photos here.", color = MFA.ink2, fontSize = 13.sp)
        } else {
            if (photos.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    photos.forEach { ph ->
                        Box(Modifier.size(96.dp).clip(RoundedCornerShape(10.dp)), contentAlignment = Alignment.TopStart) {
                            RemoteImage(ph.url, Modifier.fillMaxSize())
                            if (canEdit) {
                                Text(
                                    "✕",
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
                                        .clip(CircleShape).background(Color.Black.copy(alpha = 0.6f))
                                        .clickable(enabled = !photoBusy) {
                                            // Clicks are disabled while photoBusy, so a removal
                                            // cannot overlap an upload or another removal. On
                                            // failure the strip is left as it was.
                                            scope.launch {
                                                removePhotoAction(ph, onSaved, photoBusyState, errorState, packageIdState, photosState)
                                            }
                                        }
                                        .padding(horizontal = 7.dp, vertical = 3.dp),
                                )
                            }
                        }
                    }
                }
            }
            // The add link disappears once the cap is reached; the cap comes from the payload, not
            // from this screen.
            if (canEdit && photos.size < maxPhotos) {
                Text(
                    if (photoBusy) "Adding…" else "+ Add a photo",
                    color = MFA.brand, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(enabled = !photoBusy) { picker.launch("image/*") },
                )
            }
        }

        error?.let { Text(it, color = MFA.danger, fontSize = 13.sp) }

        if (canEdit) {
            PrimaryButton(if (busy) "Saving…" else "Save", busy = busy) {
                // Price is the only check done here; the picked ids are sent as they are. A new
                // package stays open with its new id so that photos can be added (savePackageAction);
                // an edit closes.
                if (priceCents == null) { error = "Set a price for the package."; return@PrimaryButton }
                scope.launch {
                    savePackageAction(priceCents, onSaved, onClose, busyState, errorState, packageIdState, nameState, detailsState, pickedState)
                }
            }

            // Only a saved package can be toggled, and the request sends the opposite of the
            // current active flag.
            if (packageId > 0) {
                Text(
                    if (active) "Take off sale" else "Put back on sale",
                    color = if (active) MFA.danger else MFA.brand,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(enabled = !busy) {
                        // active is flipped only after the server accepts the change. The editor
                        // then closes, and the list shows the payload passed to onSaved.
                        scope.launch { packageActiveToggle(onSaved, onClose, busyState, errorState, packageIdState, activeState) }
                    },
                )
                // The warning shows only while the package is on sale, which is when the button
                // takes it off sale.
                if (active) {
                    Text(
                        "It leaves your page. Bookings already made are untouched.",
                        color = MFA.ink2, fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * Takes package [packageId]'s photo set from a fresh payload into [photos], keeping the current one
 * if it is missing (addPhotoAction and removePhotoAction call it).
 */
fun refreshPhotos(packageId: MutableIntState, photos: MutableState<List<PackagePhoto>>, d: PackagesPayload) {
    // The parent list is refreshed separately through onSaved; this keeps the editor's own
    // photo strip in step with the same payload.
    photos.value = d.packages.firstOrNull { it.id == packageId.intValue }?.photoItems ?: photos.value
}
