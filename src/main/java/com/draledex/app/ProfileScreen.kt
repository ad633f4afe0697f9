/*
 * The business profile (Account → "Business profile"): the business's photos, details, types,
 * trades, where clients come, links and opening hours, loaded with Api.profile. Edits stay in the
 * screen's state until Save changes (saveProfileAndRefresh, which also saves the hours and then
 * refreshes the session, so the Account tab's business card follows) or Save hours
 * (saveHoursAndReport); photos save as soon as they are picked. Only the owner edits; the rest of
 * the team sees the profile read-only.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Puts a server's answer into the screen's state: the profile and, when it carries them, the hours. */
internal fun apply(profileState: MutableState<BusinessProfile>, hours: MutableState<List<OpeningHours>>, payload: ProfilePayload) {
    profileState.value = payload.profile
    // An answer without hours leaves the week being edited as it is.
    if (payload.hours.isNotEmpty()) hours.value = payload.hours
}

/** The business profile editor, pushed from the Account tab; [onBack] returns there. */
@Composable
fun ProfileScreen(session: SessionViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val canEdit = session.me?.isOwner == true
    val profileState = remember { mutableStateOf(BusinessProfile.from(org.json.JSONObject())) }
    val hours = remember { mutableStateOf<List<OpeningHours>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val saved = remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }

    LaunchedEffect(reload) {
        loadError = null
        try { apply(profileState, hours, Api.profile()); loaded = true } catch (e: Exception) { loadError = e.message }
    }

    ManageScaffold("Business profile", onBack) {
        if (!loaded) {
            loadError?.let { ErrorState(it) { reload++ } } ?: ManageSplash(true, "Reading your profile")
            return@ManageScaffold
        }
        val p = profileState.value
        Banner(error.value)
        Banner(saved.value, isError = false)
        // A photo's answer carries the whole profile, but only the photos are taken from it, so
        // unsaved edits stay.
        BusinessPhotosCard(p.avatar, p.cover, canEdit, onError = { error.value = it }, onUpdated = {
            profileState.value = profileState.value.copy(avatar = it.profile.avatar, cover = it.profile.cover)
        })
        MfaCard {
            androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Details", color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Field("Business name", p.name, { profileState.value = p.copy(name = it) }, canEdit)
                Field("About", p.bio, { profileState.value = p.copy(bio = it) }, canEdit, singleLine = false)
                Field("Phone", p.phone, { profileState.value = p.copy(phone = it) }, canEdit, KeyboardType.Phone)
                Field("Email", p.email, { profileState.value = p.copy(email = it) }, canEdit, KeyboardType.Email)
                Field("Address", p.address, { profileState.value = p.copy(address = it) }, canEdit)
                Field("City", p.city, { profileState.value = p.copy(city = it) }, canEdit)
                Field("State", p.state, { profileState.value = p.copy(state = it) }, canEdit)
                Field("ZIP code", p.zipcode, { profileState.value = p.copy(zipcode = it) }, canEdit, KeyboardType.Number)
            }
        }
        MiniSiteSettingsCard(p, canEdit) { profileState.value = it }
        MfaCard { ProfileLinksColumn(p, canEdit, profileState).Content() }
        MfaCard {
            Text("Opening hours", color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            hours.value.forEach { h ->
                // Each edit replaces that day's entry; the others pass through.
                fun set(new: OpeningHours) { hours.value = hours.value.map { if (it.day == h.day) new else it } }
                CheckRow(h.label, h.open, subtitle = if (h.open) null else "Closed", enabled = canEdit) { set(h.copy(open = !h.open)) }
                if (h.open) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    androidx.compose.foundation.layout.Box(Modifier.weight(1f)) { Field("${h.label} opens", h.from, { set(h.copy(from = it)) }, canEdit) }
                    androidx.compose.foundation.layout.Box(Modifier.weight(1f)) { Field("${h.label} closes", h.to, { set(h.copy(to = it)) }, canEdit) }
                }
            }
            if (canEdit) {
                Spacer(Modifier.height(10.dp))
                PrimaryButton("Save hours", busy = busy.value) {
                    scope.launch { saveHoursAndReport(busy, error, saved, hours, profileState) }
                }
            }
        }
        if (canEdit) {
            PrimaryButton("Save changes", busy = busy.value) {
                scope.launch { saveProfileAndRefresh(profileState.value, session, busy, error, saved, hours, profileState) }
            }
        } else {
            Note("Only the owner can change the business profile.")
        }
    }
}
