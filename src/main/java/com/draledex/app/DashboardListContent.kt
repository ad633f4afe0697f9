/*
 * Bundles one screen's state holders and collaborators into a function that runs with a
 * LazyListScope receiver. Each call forwards every captured value, plus the list scope, to
 * addScreenItems, which adds the screen's items.
 */
package com.draledex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class DashboardListContent(
    private val model: SessionViewModel,
    private val dashboard: Dashboard,
    private val context: Context,
    private val refreshing: MutableState<Boolean>,
    private val key: Long,
    private val scope: CoroutineScope,
    private val preferences: SharedPreferences,
    private val text: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val status: MutableState<String>,
    private val scopeSel: MutableState<String>,
    private val bookings: MutableState<List<Booking>>,
) : (LazyListScope) -> Unit {
    /**
     * Arguments must stay in addScreenItems' order. The MutableState fields are shared references,
     * so when item code writes them, every holder sees the change. key and text stay fixed for the
     * life of this instance.
     */
    override fun invoke(target: LazyListScope) =
        addScreenItems(
                model,
                dashboard,
                context,
                refreshing,
                key,
                scope,
                preferences,
                text,
                loading,
                error,
                status,
                scopeSel,
                bookings,
                target,
            )
}
