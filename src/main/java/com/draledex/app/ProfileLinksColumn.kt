/*
 * Renders an editable "Links" section with one field each for a business profile's website,
 * Instagram, TikTok and Facebook. Every edit copies the profile with one field replaced and writes
 * that copy into the shared profileState, so the caller owns the edited value.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ProfileLinksColumn(
    private val profile: BusinessProfile,
    private val canEdit: Boolean,
    private val profileState: MutableState<BusinessProfile>,
) {
    @Composable
    fun Content(): Unit = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Links", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = MFA.ink)
        // Each callback is remembered per profile. It copies from the profile passed in, not from
        // profileState.value, so the other fields come from that object. Only the website field
        // asks for a URL keyboard.
        Field("Website", profile.website, onChange = remember(profile) { { v -> profileState.value = profile.copy(website = v) } }, canEdit, KeyboardType.Uri, placeholder = "https://")
        Field("Instagram", profile.instagram, onChange = remember(profile) { { v -> profileState.value = profile.copy(instagram = v) } }, canEdit, placeholder = "@handle")
        Field("TikTok", profile.tiktok, onChange = remember(profile) { { v -> profileState.value = profile.copy(tiktok = v) } }, canEdit, placeholder = "@handle")
        Field("Facebook", profile.facebook, onChange = remember(profile) { { v -> profileState.value = profile.copy(facebook = v) } }, canEdit, placeholder = "Page name")
    }
}
