/*
 * Adapts the ratings screen's save step to a plain (String) -> Unit callback, so a caller supplies
 * only the banner text and the held scope and states travel along unchanged.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class FinishReviewSaveCallback(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val stars: MutableState<Int>,
    private val comment: MutableState<String>,
    private val staffId: MutableState<Int>,
) : (String) -> Unit {
    override fun invoke(banner: String) =
        finishReviewSave(scope, busy, error, stars, comment, staffId, banner)
}
