/*
 * No-argument callback bound to one directory shop that opens its booking page through onBook
 * when run.
 */
package com.draledex.app

/** Opens [artist]'s booking page: runs [onBook] (slug, name) with its slug and name. */
class DiscoverBookAction(
    private val onBook: Function2<*, *, *>,
    private val artist: Artist,
) : () -> Unit {
    // onBook comes in with its parameter types erased (DiscoverItemContent); it is DiscoverScreen's
    // (slug, name) callback.
    @Suppress("UNCHECKED_CAST")
    override fun invoke() = (onBook as (String, String) -> Unit)(artist.slug, artist.name)
}
