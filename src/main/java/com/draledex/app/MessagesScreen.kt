/*
 * The Messages screen, one for both sides: the client's Messages tab (threads with shops, the shop
 * picker that starts one, quick actions, one of which opens the booking page) and the shop's inbox
 * under Account → Messages (unread counts, the clients waiting for a reply, and the message
 * settings with their save). An open thread covers the list: its messages, its quick actions and a
 * box to write in. Also the thread jobs that OpenThreadAction and SendChatAction run: opening a
 * thread and sending a quick action.
 */
package com.draledex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The signed-in side's message threads. [isTab] is the client's Messages tab, which has no way
 * back; from Account the screen is pushed and [onBack] leaves it. [onBook] (slug, name) opens a
 * shop's booking page, from a quick action that books.
 */
@Composable
fun MessagesScreen(session: SessionViewModel, onBook: (String, String) -> Unit = { _, _ -> }, isTab: Boolean = false, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val payload = remember { mutableStateOf<InboxPayload?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    // The open thread and what was read of it; null shows the list.
    val open = remember { mutableStateOf<MessageThread?>(null) }
    val reply = remember { mutableStateOf<ThreadPayload?>(null) }
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // The text on its way, shown until the thread comes back with it.
    val pending = remember { mutableStateOf<String?>(null) }
    // The first message that was unread when the thread opened (0: none), marked "New".
    val unread = remember { mutableIntStateOf(0) }
    val picking = remember { mutableStateOf(false) }
    val opening = remember { mutableStateOf<Int?>(null) }
    val pickError = remember { mutableStateOf<String?>(null) }
    val messagesOn = remember { mutableStateOf(true) }
    val autoOn = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }

    // The list is read again whenever it shows, and the account with it: the client's tab badge
    // counts unread messages, which an opened thread has just read.
    LaunchedEffect(open.value == null) {
        if (open.value != null) return@LaunchedEffect
        reloadMessagesScreen(payload, error, loading)
        session.refresh()
    }
    // The switches start from the settings as kept, and again after a save.
    LaunchedEffect(payload.value?.settings) {
        payload.value?.settings?.let { messagesOn.value = it.messagesEnabled; autoOn.value = it.autoReplyEnabled }
    }

    val t = open.value
    if (t != null) {
        ThreadView(t, scope, open, reply, draft, sending, pending, unread, error, loading, onBook)
        return
    }

    if (picking.value) {
        // A picked shop's thread opens at once.
        val onPicked = { picked: MessageThread ->
            picking.value = false
            runOpenThread(open, scope, draft, picked, sending, pending, reply, unread, error, loading)
            Unit
        }
        AlertDialog(
            onDismissRequest = { picking.value = false },
            confirmButton = { TextButton(onClick = { picking.value = false }) { Text("Close") } },
            title = { Text("Message a shop") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    payload.value?.connected.orEmpty().forEach { shop ->
                        val pick = remember(shop) { PickShopAction(scope, shop, onPicked, opening, pickError) }
                        Row(Modifier.fillMaxWidth().clickable(enabled = opening.value == null) { pick() }.padding(vertical = 6.dp)) {
                            Column(Modifier.weight(1f)) {
                                Text(shop.name, color = MFA.ink, fontWeight = FontWeight.SemiBold)
                                Text(listOf(shop.city, shop.state).filter { it.isNotEmpty() }.joinToString(", "), color = MFA.ink2, fontSize = 12.sp)
                            }
                            if (opening.value == shop.id) Text("Opening…", color = MFA.ink2, fontSize = 12.sp)
                        }
                    }
                    Banner(pickError.value)
                }
            },
        )
    }

    InboxFrame(isTab, onBack) {
        val p = payload.value
        when {
            p == null && loading.value -> Note("Loading…")
            p == null -> ErrorState(error.value ?: "Could not load your messages.") { scope.launch { reloadMessagesScreen(payload, error, loading) } }
            else -> {
                if (p.connected.isNotEmpty()) PrimaryButton("New message") { pickError.value = null; picking.value = true }
                if (p.waiting > 0) Note("${p.waiting} waiting for a reply")
                if (p.threads.isEmpty()) EmptyState("No messages yet")
                p.threads.forEach { th ->
                    val openIt = remember(th) { OpenThreadAction(open, scope, draft, th, sending, pending, reply, unread, error, loading) }
                    ThreadRow(th) { openIt() }
                }
                Banner(error.value)
                p.settings?.let {
                    SectionTitle("Settings")
                    SwitchRow("Messages", messagesOn.value, "Clients can write to you.") { on -> messagesOn.value = on }
                    SwitchRow("Auto-reply", autoOn.value, "Answers each client's message at once.") { on -> autoOn.value = on }
                    TextButton(enabled = !saving.value, onClick = {
                        scope.launch { saveMessageSettingsAndNotify({ saved -> payload.value = saved }, saving, error, messagesOn, autoOn) }
                    }) { MessageSettingsSaveLabel(saving) }
                }
            }
        }
    }
}

/** The list's frame: a plain titled column in the tab, a pushed screen from Account. */
@Composable
private fun InboxFrame(isTab: Boolean, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    if (!isTab) {
        ManageScaffold("Messages", onBack, content = content)
    } else Column(
        Modifier.fillMaxSize().background(MFA.bg).verticalScroll(rememberScrollState()).padding(MFA.pad),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionTitle("Messages")
        content()
    }
}

/** One thread in the list: who, the last message, when, and how many are unread. */
@Composable
private fun ThreadRow(th: MessageThread, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(th.image, th.who)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(th.who, color = MFA.ink, fontWeight = if (th.isUnread) FontWeight.Bold else FontWeight.SemiBold)
            Text(th.snippet, color = MFA.ink2, fontSize = 13.sp, maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(th.whenText, color = MFA.inkMuted, fontSize = 11.sp)
            if (th.isUnread) Text("${th.unread} new", color = MFA.brand, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** An open thread: its messages, the quick actions for this turn and the box to write in. */
@Composable
private fun ThreadView(
    t: MessageThread, scope: CoroutineScope, open: MutableState<MessageThread?>, reply: MutableState<ThreadPayload?>,
    draft: MutableState<String>, sending: MutableState<Boolean>, pending: MutableState<String?>, unread: MutableIntState,
    error: MutableState<String?>, loading: MutableState<Boolean>, onBook: (String, String) -> Unit,
) {
    ManageScaffold(t.who, { open.value = null; reply.value = null }) {
        val p = reply.value
        if (p == null && loading.value) Note("Loading…")
        p?.messages?.forEach { m ->
            if (m.id == unread.intValue) Text("New", color = MFA.brand, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Bubble(m.body, if (m.system) "${m.name} · auto-reply · ${m.whenText}" else "${m.name} · ${m.whenText}", m.mine)
        }
        pending.value?.let { Bubble(it, "Sending…", true) }
        p?.lastStatus?.takeIf { it.isNotEmpty() && pending.value == null }?.let { Note(it) }
        Banner(error.value)
        p?.actions?.forEach { action ->
            val act = remember(action, t.id) { SendChatAction(action, scope, open, t, reply, draft, sending, pending, unread, error, loading) }
            // An action whose text is a shop's booking link (the link its code holds) opens that
            // booking page instead of going into the conversation.
            val slug = action.send.takeIf { it.startsWith("https://") }?.trimEnd('/')?.substringAfterLast('/')
            val run = { if (slug != null) onBook(slug, t.who) else act() }
            // The primary action is the common path, so it alone is filled.
            if (action.primary) Button(onClick = { run() }, enabled = !sending.value) { Text(action.label) }
            else OutlinedButton(onClick = { run() }, enabled = !sending.value) { Text(action.label, color = MFA.brand) }
        }
        Field("Message", draft.value, { draft.value = it }, singleLine = false)
        PrimaryButton("Send", busy = sending.value, enabled = draft.value.isNotBlank()) {
            val text = draft.value.trim()
            scope.launch { sendDraft(text, open, reply, draft, sending, pending, unread, error) { Api.send(t.id, text) } }
        }
    }
}

/** One message: mine to the right in the brand's tint, theirs to the left on a card. */
@Composable
private fun Bubble(body: String, caption: String, mine: Boolean) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Text(
            body, color = MFA.ink, fontSize = 14.sp,
            modifier = Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(MFA.radiusSm))
                .background(if (mine) MFA.tint else MFA.card).padding(10.dp),
        )
        Text(caption, color = MFA.inkMuted, fontSize = 11.sp)
    }
}

/**
 * Opens [thread]: it shows at once, its box empty, while its messages load (which reads them);
 * the first one that was unread is kept in [unread]. The states come in Lambda24's order, their
 * types erased; they are MessagesScreen's.
 */
@Suppress("UNCHECKED_CAST")
internal fun runOpenThread(
    open: MutableState<*>, scope: CoroutineScope, draft: MutableState<*>, thread: MessageThread, sending: MutableState<*>,
    pending: MutableState<*>, reply: MutableState<*>, unread: MutableIntState, error: MutableState<*>, loading: MutableState<*>,
): Job {
    val shown = open as MutableState<MessageThread?>
    val read = reply as MutableState<ThreadPayload?>
    val err = error as MutableState<String?>
    val busy = loading as MutableState<Boolean>
    shown.value = thread
    read.value = null
    (draft as MutableState<String>).value = ""
    (sending as MutableState<Boolean>).value = false
    (pending as MutableState<String?>).value = null
    err.value = null
    return scope.launch {
        busy.value = true
        try {
            val p = Api.thread(thread.id)
            read.value = p
            shown.value = p.thread
            unread.intValue = p.firstUnreadId
        } catch (e: Exception) {
            err.value = e.message
        }
        busy.value = false
    }
}

/**
 * Runs a quick [action] in [thread]: its text fills the box and goes at once through
 * Api.chatAction; a failure leaves it in the box to send again. The states come in Lambda20's
 * order, their types erased; [message] is the open thread.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun runChatAction(
    action: ChatAction, scope: CoroutineScope, message: MutableState<*>, thread: MessageThread, reply: MutableState<*>,
    draft: MutableState<*>, sending: MutableState<*>, pending: MutableState<*>, unread: MutableIntState,
    error: MutableState<*>, loading: MutableState<*>,
): Job {
    val box = draft as MutableState<String>
    box.value = action.send
    return scope.launch {
        sendDraft(action.send, message as MutableState<MessageThread?>, reply as MutableState<ThreadPayload?>, box,
            sending as MutableState<Boolean>, pending as MutableState<String?>, unread, error as MutableState<String?>) { Api.chatAction(thread.id, action.send) }
    }
}

/** Sends [text] through [post]; the thread comes back with it and the box empties, or the error shows. */
private suspend fun sendDraft(
    text: String, open: MutableState<MessageThread?>, reply: MutableState<ThreadPayload?>, draft: MutableState<String>,
    sending: MutableState<Boolean>, pending: MutableState<String?>, unread: MutableIntState, error: MutableState<String?>,
    post: suspend () -> ThreadPayload,
) {
    sending.value = true
    pending.value = text
    error.value = null
    try {
        val p = post()
        reply.value = p
        open.value = p.thread
        draft.value = ""
        // Answering settles what was new.
        unread.intValue = 0
    } catch (e: Exception) {
        error.value = e.message
    }
    pending.value = null
    sending.value = false
}
