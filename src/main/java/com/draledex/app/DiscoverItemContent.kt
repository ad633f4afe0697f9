/*
 * Lazy-list item content that shows the artist at each index as a ShopCard with a click action
 * built from onBook.
 */
package com.draledex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class DiscoverItemContent(
    private val items: List<Artist>,
    private val onBook: Function2<*, *, *>
) {
    // A plain class with a composable invoke: a class can't implement a composable function type,
    // so the list's item lambda calls it.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val artist = items[index]
        // Remembered per onBook and artist, so recomposition reuses the same action object.
        val onBookClick = remember(onBook, artist) {
            DiscoverBookAction(onBook, artist)
        }
        ShopCard(artist, onBookClick)
    }
}
