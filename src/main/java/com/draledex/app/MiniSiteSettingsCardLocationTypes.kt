/*
 * Shows one selectable chip per entry in profile.locationTypes inside a flow row. Each tap sends
 * onChange a copy of the profile with locationType updated, and never mutates the profile it was
 * given.
 */
package com.draledex.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

// Tapping the selected location type again clears it.
@Composable
internal fun FlowRowScope.MiniSiteSettingsCardLocationTypes(
    profile: BusinessProfile,
    canEdit: Boolean,
    onChange: (BusinessProfile) -> Unit
) {
    profile.locationTypes.forEach { option ->
        PickChip(
            label = option.label,
            selected = profile.locationType == option.key,
            enabled = canEdit
        ) {
            // The selected state is read only from the profile passed in, so a chip changes only
            // after the caller supplies the new profile.
            onChange(
                profile.copy(
                    locationType = if (profile.locationType == option.key) "" else option.key
                )
            )
        }
    }
}
