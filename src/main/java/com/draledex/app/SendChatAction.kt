/*
 * Wraps a chat action, a coroutine scope, a thread and several Compose state holders as a
 * no-argument callback that a composable can pass to an event handler.
 */
package com.draledex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SendChatAction(
    private val action: ChatAction,
    private val scope: CoroutineScope,
    private val openState: MutableState<*>,
    private val thread: MessageThread,
    private val replyState: MutableState<*>,
    private val draftState: MutableState<*>,
    private val sendingState: MutableState<*>,
    private val pendingState: MutableState<*>,
    private val unreadState: MutableIntState,
    private val errorState: MutableState<*>,
    private val loadingState: MutableState<*>
) : Function0<Any?> {
    /**
     * Every call forwards the same captured references in this fixed order and returns
     * runChatAction's result unchanged.
     */
    override fun invoke(): Any? = runChatAction(action, scope, openState, thread, replyState, draftState, sendingState, pendingState, unreadState, errorState, loadingState)
}
