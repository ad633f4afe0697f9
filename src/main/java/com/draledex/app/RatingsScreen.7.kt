/*
 * Top-level helpers read and write Compose state holders for the ratings screen; each setter
 * assigns the holder directly, so composables that read it recompose, and no helper checks ranges
 * or nulls.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// State accessors used by the ratings screen and its dialogs.
fun markClientCount(s: MutableIntState) = s.intValue
fun markClientText(s: MutableState<String>) = s.value
fun markClientFlag(s: MutableState<Boolean>) = s.value
fun setMarkClientFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun markClientLabel(s: MutableState<String>) = s.value

/**
 * Passing null clears the stored payload.
 */
private fun setRatingsPayload(s: MutableState<RatingsPayload?>, v: RatingsPayload?) { s.value = v }

private fun setRatingsFirstText(s: MutableState<String?>, v: String?) { s.value = v }

private fun setRatingsSecondText(s: MutableState<String?>, v: String?) { s.value = v }

/**
 * Null clears the selected rated visit; the waiting-visit setter below works the same way.
 */
private fun setSelectedRated(s: MutableState<RatingsPayload.RatedVisit?>, v: RatingsPayload.RatedVisit?) { s.value = v }

private fun setSelectedWaiting(s: MutableState<RatingsPayload.WaitingVisit?>, v: RatingsPayload.WaitingVisit?) { s.value = v }

/**
 * Any Int is stored as given, with no clamping to a rating range.
 */
private fun setLeaveReviewRating(s: MutableIntState, v: Int) { s.intValue = v }

private fun setLeaveReviewText(s: MutableState<String>, v: String) { s.value = v }

private fun setLeaveReviewPick(s: MutableIntState, v: Int) { s.intValue = v }

fun setLeaveReviewComment(s: MutableState<String>, v: String) { s.value = v }

private fun setMarkClientCount(s: MutableIntState, v: Int) { s.intValue = v }

private fun setMarkClientLabel(s: MutableState<String>, v: String) { s.value = v }

fun setMarkClientText(s: MutableState<String>, v: String) { s.value = v }
