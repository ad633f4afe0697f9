/*
 * Shows the business-type chips, a multi-select kept in profile.businessTypes, and hands onChange
 * the profile with the new list.
 */
package com.draledex.app

import androidx.compose.runtime.Composable

/** A business, a solopreneur, or both; the first type is the primary one. */
@Composable
internal fun ProfileTypeChips(profile: BusinessProfile, canEdit: Boolean, onChange: (BusinessProfile) -> Unit): Unit {
  // Adding a type moves it to the front with a stable sort, so the others keep their
  // order: with ["painter"], tapping Solopreneur gives ["self_employed", "painter"].
  // Removing the last remaining type falls back to a list holding just that type, so a
  // tap never empties the list.
  listOf("Business" to "painter", "Solopreneur" to "self_employed").forEach { (lbl, slug) ->
    PickChip(
      label = lbl,
      selected = profile.businessTypes.any { it == slug },
      enabled = canEdit,
      onClick = {
        val next = if (slug in profile.businessTypes) {
          (profile.businessTypes - slug).ifEmpty { listOf(slug) }
        } else {
          // Keep the chosen primary first.
          (profile.businessTypes + slug)
            .sortedBy { if (it == slug) 0 else 1 }
        }
        onChange(profile.copy(businessTypes = next))
      }
    )
  }
}
