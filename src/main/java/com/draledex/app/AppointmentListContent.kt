/*
 * Bundles the appointment list's state and collaborators into a function that runs with a
 * LazyListScope receiver. Each call passes them, with the list scope, to addAppointmentItems.
 */
package com.draledex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AppointmentListContent(
    private val opened: MutableState<Booking?>,
    private val selected: MutableState<Set<Long>>,
    private val showAll: Boolean,
    private val compact: Boolean,
    private val scope: CoroutineScope,
    private val filter: MutableState<CalendarFilter?>,
    private val query: MutableState<String>,
    private val model: SessionViewModel,
    private val working: MutableState<Int?>,
    private val dialogOpen: MutableState<Boolean>,
    private val pending: MutableState<Booking?>,
    private val dayToken: MutableIntState,
) : (LazyListScope) -> Unit {
    /**
     * Argument order must match addAppointmentItems. showAll and compact are fixed when the object
     * is built. The MutableState fields and dayToken are shared, so writes made by the items reach
     * every holder.
     */
    override fun invoke(target: LazyListScope) =
        addAppointmentItems(
                opened,
                selected,
                showAll,
                compact,
                scope,
                filter,
                query,
                model,
                working,
                dialogOpen,
                pending,
                dayToken,
                target,
            )
}
