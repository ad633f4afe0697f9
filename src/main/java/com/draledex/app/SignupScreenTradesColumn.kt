package com.draledex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Trade section of the signup card: heading with a show-all toggle, the trade
 * picker (or a loading / retry line while the list is empty) and a summary line.
 */
@Composable
internal fun SignupScreenTradesColumn(
    scope: CoroutineScope,
    tradesState: MutableState<List<TradeCategory>>,
    showAllTrades: MutableState<Boolean>,
    tradesFailedState: MutableState<Boolean>,
    selectedCategories: MutableState<Set<String>>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Reassigning this delegated var writes straight into the caller's selectedCategories
        // state, so selection changes survive recomposition and are visible to whoever owns that
        // state.
        var categories by selectedCategories
        // The toggle is only offered when there are more than 10 trades.
        var showAllTrades by showAllTrades
        // Reading both states through delegates subscribes this composable, so a finished load or
        // a failure flag change recomposes the section.
        val trades by tradesState
        val tradesFailed by tradesFailedState
        // The full, unfiltered list drives the toggle label, the empty check and the summary,
        // while only the picker gets the trimmed subset.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "What do you do?",
                color = MFA.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            if (trades.size > 10) {
                // With 12 trades the label reads "Show all 12"; tapping flips the caller-owned
                // showAllTrades flag, which feeds visibleTrades below.
                Text(
                    text = if (showAllTrades) "Show fewer" else "Show all ${trades.size}",
                    color = MFA.brand,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(MFA.radiusSm))
                        .clickable { showAllTrades = !showAllTrades }
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                )
            }
        }
        // There is no separate loading flag: an empty list plus tradesFailed decides between the
        // loading text and the retry text.
        if (trades.isEmpty()) {
            // Still loading, or the load failed; only the failed state is tappable (retry).
            Text(
                text = if (tradesFailed) "Could not load the list. Tap to try again." else "Loading…",
                color = if (tradesFailed) MFA.brand else MFA.inkMuted,
                fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().clickable(enabled = tradesFailed) {
                    // The retry runs loadTrades in the caller's scope, as the first load does, so
                    // Other still sorts last; the non-empty list then swaps this text for the picker.
                    scope.launch { loadTrades(tradesFailedState, tradesState) }
                },
            )
        } else {
            // The picker's subset is recomputed from the full list, the current selection and the
            // toggle on each recomposition.
            val visible = visibleTrades(trades, categories, showAllTrades)
            // The callback toggles one slug: with {a, b} selected, tapping a gives {b} and tapping
            // c gives {a, b, c}.
            TradePicker(
                visible,
                categories,
                { slug ->
                    categories = if (slug in categories) categories - slug else categories + slug
                },
            )
        }
        // The summary is built from the full list rather than the visible subset, so selections
        // hidden by the toggle are still counted.
        Text(
            if (categories.isEmpty())
                "Choose as many as you offer. Your services, your forms and how clients find you all come from this."
            else
                tradeSummary(trades, categories),
            color = MFA.inkMuted,
            fontSize = 11.sp,
        )
    }
}
