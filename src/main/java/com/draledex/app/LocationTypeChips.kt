/*
 * Shows one selectable chip per location type that a profile can choose inside a flow row. Each
 * tap sends onChange a copy of the profile with locationTypes updated, and never mutates the
 * profile it was given.
 */
package com.draledex.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

// Several location types can be on at once; the last one stays on.
@Composable
internal fun FlowRowScope.LocationTypeChips(
    profile: BusinessProfile,
    canEdit: Boolean,
    onChange: (BusinessProfile) -> Unit
) {
    // Multi-select.
    val selected = LocationTypes.normalize(profile.locationTypes)
    // The chips come from every choice LocationTypes knows, so a type switched off can be switched
    // on again; selection is tested against the result of LocationTypes.normalize. The value sent
    // to onChange is also built from that normalized result, not from profile.locationTypes.
    LocationTypes.keys.forEach { t ->
        PickChip(
            label = LocationTypes.label(t),
            selected = t in selected,
            enabled = canEdit,
            onClick = {
                val next = if (t in selected) {
                    // Refuse to empty the set — keep at least one.
                    val withoutT = selected - t
                    // Tapping the only selected type returns the same set, so the
                    // tap has no effect.
                    if (withoutT.isEmpty()) selected else withoutT
                } else {
                    selected + t
                }
                onChange(profile.copy(locationTypes = next))
            }
        )
    }
}
