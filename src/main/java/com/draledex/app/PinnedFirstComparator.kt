/*
 * Sorts pinned notes ahead of unpinned ones.
 */
package com.draledex.app

import kotlin.comparisons.compareValues

class PinnedFirstComparator : Comparator<TeamNote> {
    /**
     * The swapped arguments put true first, and equal pin states give 0.
     */
    override fun compare(a: TeamNote, b: TeamNote): Int =
        compareValues(b.pinned, a.pinned)
}
