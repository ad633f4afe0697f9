/*
 * Shows one chip per ticked category, and a tap makes that category main on the given profile.
 */
package com.draledex.app

import androidx.compose.runtime.Composable

/** The one category that leads among the ticked ones. */
@Composable
internal fun MainCategoryChips(ticked: List<ProfileCategory>, mainSlug: String, canEdit: Boolean, onChange: (BusinessProfile) -> Unit, profile: BusinessProfile): Unit {
  // Only categories in the list passed in are offered, so the caller decides which ones count as
  // ticked.
  ticked.forEach { category ->
    PickChip(label = category.name, selected = mainSlug == category.slug, enabled = canEdit, onClick = {
      onChange(profile.copy(mainCategory = category.slug))
    })
  }
}
