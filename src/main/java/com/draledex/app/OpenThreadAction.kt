/*
 * Holds an open-flag state, a coroutine scope, a message thread and related Compose states, and
 * exposes them as a no-argument callback.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OpenThreadAction(
    private val openState: MutableState<*>,
    private val scope: CoroutineScope,
    private val draftState: MutableState<*>,
    private val thread: MessageThread,
    private val sendingState: MutableState<*>,
    private val pendingState: MutableState<*>,
    private val replyState: MutableState<*>,
    private val unreadState: MutableIntState,
    private val errorState: MutableState<*>,
    private val loadingState: MutableState<*>
) : Function0<Any?> {
    /**
     * Each call forwards the captured references to runOpenThread in the constructor's order, and
     * returns its result.
     */
    override fun invoke(): Any? = runOpenThread(openState, scope, draftState, thread, sendingState, pendingState, replyState, unreadState, errorState, loadingState)
}
