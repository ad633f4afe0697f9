/*
 * Services & prices (Account → "Services & prices"): the shop's services, live ones first and
 * archived ones after, each drawn by ServiceRowContent. The owner adds a service or edits one in
 * ServiceEditor (saved by ServiceEditorButton; a saved service also gets a photo through
 * ServicePhotoRow), archives and restores them, and opens the ready-made catalogue
 * (ReadyMadeServicesScreen). Every change comes back from Api as the whole list, which replaces
 * the screen's own, so the list always matches the server.
 */
package com.draledex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The shop's services and prices; only the owner may change them, as with packages. */
@Composable
fun ServicesScreen(session: SessionViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // MutableState holders rather than delegates: the rows and archiveService write into them.
    val services = remember { mutableStateOf<List<Service>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<Service?>(null) }
    var adding by remember { mutableStateOf(false) }
    var readyMade by remember { mutableStateOf(false) }
    // Starts true so the spinner shows before the first load returns.
    var loading by remember { mutableStateOf(true) }
    val canEdit = session.me?.isOwner == true

    LaunchedEffect(Unit) {
        try { services.value = Api.services(); error.value = null } catch (e: Exception) { error.value = e.message }
        loading = false
    }

    // The catalogue and the editor take over the whole screen; their back returns to the list.
    if (readyMade) {
        ReadyMadeServicesScreen(onServices = { services.value = it }, onBack = { readyMade = false })
        return
    }
    val open = editing.value
    if (open != null || adding) {
        ServiceEditor(open, services, onClose = { editing.value = null; adding = false })
        return
    }

    ManageScaffold("Services & prices", onBack = onBack) {
        Banner(error.value)
        if (loading) CircularProgressIndicator(color = MFA.brand)
        if (canEdit) {
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                Text("+ New service", color = MFA.brand, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { adding = true })
                Text("Ready-made services", color = MFA.brand, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { readyMade = true })
            }
        }
        val (live, archived) = services.value.partition { it.active }
        if (!loading && services.value.isEmpty() && error.value == null) {
            EmptyState("No services yet", "Add what you offer with its price and length, or start from the ready-made services.")
        }
        live.forEach { s -> MfaCard { with(ServiceRowContent(canEdit, s, scope, editing, services, error)) { Content() } } }
        // Archived services stay listed so they can be restored; clients no longer see them.
        if (archived.isNotEmpty()) {
            SectionTitle("Archived")
            archived.forEach { s -> MfaCard { with(ServiceRowContent(canEdit, s, scope, editing, services, error)) { Content() } } }
        }
    }
}

/**
 * Form for one service; [service] is null for a new one. The fields are seeded once from it. Save
 * needs a name, a price and a length; the timing and the photo are offered only for a saved
 * service, since ServiceEditorButton sends timing only then and a photo needs the service's id.
 */
@Composable
private fun ServiceEditor(service: Service?, services: MutableState<List<Service>>, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(service?.name ?: "") }
    val description = remember { mutableStateOf(service?.description ?: "") }
    // Whole dollars without decimals, otherwise two decimals, as the catalogue shows prices.
    val price = remember {
        mutableStateOf(service?.let { amountOf(it.priceCents) } ?: "")
    }
    val length = remember { mutableStateOf(service?.minutes?.toString() ?: "") }
    val buffer = remember { mutableStateOf(service?.bufferMinutes?.toString() ?: "") }
    val handsFreeAt = remember { mutableStateOf(service?.handsFreeAt?.takeIf { it > 0 }?.toString() ?: "") }
    val handsFreeFor = remember { mutableStateOf(service?.handsFreeMinutes?.takeIf { it > 0 }?.toString() ?: "") }
    val category = remember { mutableStateOf(service?.category ?: "") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // A leading dollar sign is tolerated; blank, unreadable or negative text gives null. Rounding
    // keeps "19.99" at 1999 cents.
    val priceCents = price.value.trim().removePrefix("$").toDoubleOrNull()?.takeIf { it >= 0 }?.let { Math.round(it * 100).toInt() }
    val mins = length.value.trim().toIntOrNull()?.takeIf { it > 0 }
    val canSave = name.value.isNotBlank() && priceCents != null && mins != null

    ManageScaffold(if (service == null) "New service" else "Edit service", onBack = onClose, trailing = {
        ServiceEditorButton(scope, service, onSaved = { services.value = it; onClose() }, priceCents, mins, canSave,
            busy, error, buffer, handsFreeAt, handsFreeFor, name, description, category)
    }) {
        Banner(error.value)
        Field("Name", name.value, { name.value = it })
        Field("Description", description.value, { description.value = it }, singleLine = false)
        Field("Price", price.value, { price.value = it }, keyboardType = KeyboardType.Decimal, supporting = "In dollars; 0 is free.")
        Field("Length (minutes)", length.value, { length.value = it }, keyboardType = KeyboardType.Number)
        if (service != null) {
            Field("Clean-up after (minutes)", buffer.value, { buffer.value = it }, keyboardType = KeyboardType.Number,
                supporting = "Kept free after each booking. Blank uses your usual gap.")
            Field("Hands-free after (minutes)", handsFreeAt.value, { handsFreeAt.value = it }, keyboardType = KeyboardType.Number)
            Field("Hands-free for (minutes)", handsFreeFor.value, { handsFreeFor.value = it }, keyboardType = KeyboardType.Number,
                supporting = "Time in the middle when you are free for another client, such as while colour develops.")
            ServicePhotoRow(service.id, services.value.firstOrNull { it.id == service.id }?.image,
                onError = { error.value = it }, onUpdated = { services.value = it })
        }
        ServiceCategoryPicker(category.value) { category.value = it }
    }
}
