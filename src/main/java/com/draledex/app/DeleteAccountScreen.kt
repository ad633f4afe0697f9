/*
 * Builds the account-deletion screen in Compose. On entry, and again each time reloadKey changes,
 * a LaunchedEffect fetches a DeleteCheck from Api.deleteCheck(), and the screen shows a spinner,
 * an error with a retry link, or the loaded details. The loaded check drives the rest: its
 * blockers, removes and keeps lists are drawn, and the password and confirm-word form appears only
 * when canDelete holds. The enabled delete button only opens a confirmation dialog. The dialog's
 * confirm button launches performDelete in a coroutine, with busy locking navigation and the
 * button until performDelete's callback changes it.
 */
package com.draledex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The account-deletion screen: lists any blockers, what goes and what stays,
 * and asks for the confirm word (and the password when needed) before deleting.
 */
@Composable
fun DeleteAccountScreen(session: SessionViewModel, onBack: () -> Unit) {
    // Click handlers cannot call suspend functions directly, so the dialog launches performDelete
    // in this scope, which is tied to the composable's lifetime.
    val scope = rememberCoroutineScope()
    // Null until a load succeeds; a failed load never overwrites it.
    var check by remember { mutableStateOf<DeleteCheck?>(null) }
    // Starts true so the first frame shows the spinner before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var password by remember { mutableStateOf("") }
    var word by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // True only while the confirmation dialog is open; setting it is the only effect of the delete
    // button.
    var confirming by remember { mutableStateOf(false) }
    // Only used as the effect key; incrementing it restarts the load.
    var reloadKey by remember { mutableIntStateOf(0) }

    // back is blocked while the delete call is in flight.
    BackHandler(enabled = !busy) { onBack() }

    // Keyed on reloadKey, so it runs once on entry and again after each "Try again"; a key change
    // cancels any run still in progress.
    LaunchedEffect(reloadKey) {
        loading = true
        try {
            check = Api.deleteCheck()
            // Clears an earlier load message so it does not linger into the loaded form's error
            // slot.
            error = null
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception carries none.
            error = e.message ?: "Could not load this."
        }
        // Runs after both success and failure, so the spinner always ends.
        loading = false
    }

    // Recomputed on every recomposition from the typed text. The word is trimmed and uppercased
    // before comparing, so if confirmWord were "DELETE", typing " delete " would pass. Any null
    // check gives false.
    val ready = check?.let { c ->
        c.canDelete && !busy && word.trim().uppercase() == c.confirmWord &&
            (!c.needsPassword || password.isNotEmpty())
    } ?: false

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(MFA.pad),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            "‹ Account",
            color = MFA.ink2,
            fontSize = 14.sp,
            modifier = Modifier
                .clickable(enabled = !busy) { onBack() }
                .padding(vertical = 4.dp),
        )
        Text("Delete account", color = MFA.ink, fontSize = 26.sp,
            fontWeight = FontWeight.Bold)

        // Order matters: loading is tested first, so a retry shows the spinner even while check is
        // still null.
        when {
            loading -> Box(
                Modifier.fillMaxWidth().padding(top = 40.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = MFA.ink) }

            check == null -> {
                Text(error ?: "Could not load this.", color = MFA.danger,
                    fontSize = 14.sp)
                // Bumping the key restarts the LaunchedEffect above.
                Text("Try again", color = MFA.ink, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { reloadKey++ })
            }

            else -> {
                // The branch above has already ruled out null, but check is a delegated var, so
                // Kotlin cannot smart-cast it.
                val c = check!!
                Text("This is permanent.", color = MFA.ink2, fontSize = 15.sp)

                // Each blocker is a separate warning row; an empty list draws nothing here.
                c.blockers.forEach { reason ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(MFA.warnBg)
                            .padding(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("!", color = MFA.brandD, fontSize = 15.sp,
                            fontWeight = FontWeight.Bold, modifier = Modifier.width(18.dp))
                        Text(reason, color = MFA.ink, fontSize = 14.sp)
                    }
                }

                DeleteList("What goes", c.removes, "✕", MFA.danger)
                DeleteList("What stays", c.keeps, "•", MFA.brandD)

                // When deletion is not allowed, the whole form is left out, not just disabled.
                // ready checks canDelete as well.
                if (c.canDelete) {
                    MfaCard {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            if (c.needsPassword) {
                                OutlinedTextField(
                                    value = password,
                                    onValueChange = { password = it },
                                    label = { Text("Password") },
                                    visualTransformation = PasswordVisualTransformation(),
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                    modifier = Modifier.fillMaxWidth(),
                                    singleLine = true,
                                    shape = RoundedCornerShape(MFA.radiusSm),
                                    colors = manageFieldColors(),
                                )
                            }
                            // The uppercase keyboard is only a hint; the comparison in ready
                            // normalises case anyway.
                            OutlinedTextField(
                                value = word,
                                onValueChange = { word = it },
                                label = { Text("Type ${c.confirmWord} to confirm") },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(
                                    capitalization = KeyboardCapitalization.Characters,
                                    autoCorrect = false,
                                ),
                                shape = RoundedCornerShape(MFA.radiusSm),
                                colors = manageFieldColors(),
                            )
                            // The load branch clears error on success, so anything shown here
                            // comes from the error callback passed to performDelete.
                            error?.let {
                                Text(it, color = MFA.danger, fontSize = 12.sp)
                            }
                            // When ready is false, the button is faded to 40% alpha and its click
                            // handler is disabled.
                            Text(
                                if (busy) "Deleting…" else "Delete my account",
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(CircleShape)
                                    .background(
                                        if (ready) MFA.danger
                                        else MFA.danger.copy(alpha = 0.4f),
                                    )
                                    .clickable(enabled = ready) { confirming = true }
                                    .padding(vertical = 14.dp),
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // Tapping outside the dialog or pressing Cancel only clears confirming; nothing is sent.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    busy = true
                    error = null
                    scope.launch {
                        // Receives the password and the word exactly as typed, untrimmed. The
                        // first lambda stores a message in error, the second is empty, and the
                        // trailing one is the only place busy is set again after the dialog set it
                        // to true.
                        performDelete(session, password, word, { error = it }, {}) { busy = it }
                    }
                }) { Text("Delete forever", color = MFA.danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) { Text("Cancel") }
            },
            title = { Text("Delete your account?") },
            text = { Text("This can't be undone.") },
            containerColor = MFA.card,
        )
    }
}

/**
 * Draws one card with an uppercased title and one row per item. The mark sits in a fixed 18dp
 * column, so wrapped item text stays aligned past it. An empty list leaves only the title.
 */
@Composable
private fun DeleteList(title: String, items: List<String>, mark: String, tint: Color) {
    MfaCard {
        Text(title.uppercase(), color = MFA.inkMuted, fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp)
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items.forEach { item ->
                Row(verticalAlignment = Alignment.Top) {
                    Text(mark, color = tint, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.width(18.dp))
                    Text(item, color = MFA.ink, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Deletes the signed-in account, confirmed by [password] and the typed [word]. The server ends the
 * account's sessions, so on success the app drops its own and shows the signed-out start, after
 * [onDone]. A refusal (a wrong password, a wrong word) goes to [onError]; either way [onBusy] ends
 * the busy state that the dialog set.
 */
suspend fun performDelete(
    session: SessionViewModel, password: String, word: String,
    onError: (String?) -> Unit, onDone: () -> Unit, onBusy: (Boolean) -> Unit,
) {
    try {
        Api.deleteAccount(password, word)
        onDone()
        session.forget()
    } catch (e: Exception) {
        onError(e.message ?: "Could not delete the account.")
    } finally {
        onBusy(false)
    }
}
