/*
 * Shows one toggle chip per category, so at least one category always stays on and the main
 * category is always one of those that are on.
 */
package com.draledex.app

import androidx.compose.runtime.Composable

/** One card carries every category the brand works in; exactly one of them leads. */
@Composable
internal fun ProfileCategoryChips(profile: BusinessProfile, canEdit: Boolean, onChange: (BusinessProfile) -> Unit): Unit {
  profile.categories.forEach { category ->
    PickChip(label = category.name, selected = category.on, enabled = canEdit, onClick = {
      val toggled = profile.categories.map { if (it.slug == category.slug) it.copy(on = !it.on) else it }
      if (toggled.any { it.on }) {
        // If the main category was just switched off, the first one still on becomes main; for
        // example, with A (main) and B on, switching off A makes B main.
        val main = if (toggled.none { it.on && it.slug == profile.mainCategory }) {
          toggled.first { it.on }.slug
        } else {
          profile.mainCategory
        }
        // A tap that would leave no category on never reaches this line, so it changes nothing.
        onChange(profile.copy(mainCategory = main, categories = toggled))
      }
    })
  }
}
