/*
 * Shows two mutually exclusive chips that set profile.type to "solo" or "salon" through onChange.
 */
package com.draledex.app

import androidx.compose.runtime.Composable

/** Independent artist, or a salon or studio. */
@Composable
internal fun ProfileTypeChips(profile: BusinessProfile, canEdit: Boolean, onChange: (BusinessProfile) -> Unit): Unit {
  // Any type other than "salon", even an empty or unknown one, shows as selected here.
  PickChip(label = "Independent artist", selected = profile.type != "salon", enabled = canEdit, onClick = {
    onChange(profile.copy(type = "solo"))
  })
  PickChip(label = "Salon or studio", selected = profile.type == "salon", enabled = canEdit, onClick = {
    onChange(profile.copy(type = "salon"))
  })
}
