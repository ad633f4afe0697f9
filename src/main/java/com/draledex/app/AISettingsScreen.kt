/*
 * Shows the assistant's settings screen. It loads settings once from Api.aiSettings and copies
 * them into separate Compose state fields, then hands that state to AISettingsScreenContent, the
 * form that draws the switches and read-sections and saves them. A splash covers the first load
 * and any retry, and an error panel with a retry button appears when a load throws. The settings
 * form appears once a value exists. Each toggle writes only to its local state field through its
 * callback until the form's save sends them. SwitchRow and Mono are card-styled helpers shared
 * with the form; AISettingsShortForm is the screen's first, shorter form, without a save.
 */
package com.draledex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The assistant: capabilities + what it reads in your work. */
@Composable
fun AISettingsScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Stays null until a load succeeds. Its sections drive the read-section rows, while the switch
    // values live in the separate vars below, so toggling never changes settings itself. Each
    // field is kept as its state object too, since the form reads and writes them as such.
    val settingsState = remember { mutableStateOf<AISettings?>(null) }
    var settings by settingsState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    var retrying by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val autoReplyState = remember { mutableStateOf(true) }
    var autoReply by autoReplyState
    val bookingState = remember { mutableStateOf(true) }
    var booking by bookingState
    val assistantState = remember { mutableStateOf(true) }
    var assistant by assistantState
    val diaryState = remember { mutableStateOf(true) }
    var diary by diaryState
    // Holds the keys of the sections currently marked read, and is rebuilt from sections on every
    // apply.
    val readState = remember { mutableStateOf(setOf<String>()) }
    var read by readState
    // The form's save: running, and done since the last edit was sent.
    val savingState = remember { mutableStateOf(false) }
    val savedState = remember { mutableStateOf(false) }

    // Sets settings and then every flag from the same response, so all the fields reflect one
    // load. For example, sections a (read) and b (not read) give read = {a}.
    fun apply(s: AISettings) {
        settings = s
        autoReply = s.autoReply
        booking = s.booking
        assistant = s.assistant
        diary = s.diary
        read = s.sections.filter { it.read }.map { it.key }.toSet()
    }

    // The Unit key runs the load once per entry into composition. loading turns false whether the
    // call succeeded or threw, which hands the screen over to the error or content branch.
    LaunchedEffect(Unit) {
        try { apply(Api.aiSettings()); error = null } catch (e: Exception) { error = e.message ?: "Couldn't load the assistant's settings." }
        loading = false
    }

    ManageScaffold("The assistant", onBack) {
        val s = settings
        // The order matters: the splash wins over the error, and the error wins over content, so a
        // retry hides the old message until the request ends. A failed save also sets error, but
        // with settings loaded the form stays and shows it above its save button.
        when {
            loading || retrying -> ManageSplash(true, "Reading your shop")
            error != null && s == null -> ManageEmpty(
                AppIconGlyph.Alert,
                "Couldn't read your shop.",
                size = 92.dp,
                caption = error
            ) {
                PillButton(
                    title = "Try again",
                    leading = AppIconGlyph.Arrow,
                    action = {
                        retrying = true
                        error = null
                        scope.launch {
                            try { apply(Api.aiSettings()) } catch (e: Exception) { error = e.message ?: "Couldn't load the assistant's settings." }
                            retrying = false
                        }
                    }
                )
            }
            s != null -> AISettingsScreenContent(
                settingsState, loadingState, errorState, scope, autoReplyState, bookingState,
                assistantState, diaryState, readState, savedState, savingState,
            )
        }
    }
}

/**
 * The screen's first, shorter form: the four switches and the read-sections as check rows behind
 * "Show each part", with no save. AISettingsScreen shows the fuller AISettingsScreenContent
 * instead; this one is kept beside it as it was written.
 */
@Composable
private fun ColumnScope.AISettingsShortForm(
    s: AISettings, autoReplyState: MutableState<Boolean>, bookingState: MutableState<Boolean>,
    assistantState: MutableState<Boolean>, diaryState: MutableState<Boolean>, readState: MutableState<Set<String>>,
) {
    var autoReply by autoReplyState
    var booking by bookingState
    var assistant by assistantState
    var diary by diaryState
    var read by readState
    var expanded by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("What it can do")
        SwitchRow("Reply to my fans", autoReply, "Approved clients get an answer within your quiet hours.") { on ->
            autoReply = on
        }
        SwitchRow("Hold bookings", booking, "Take a slot pending your approval.") { on ->
            booking = on
        }
        SwitchRow("My assistant", assistant, "Answers questions about your own shop, on request.") { on ->
            assistant = on
        }
        SwitchRow("Write my diary", diary, "Keeps a weekly note at Notifications → Your week.") { on ->
            diary = on
        }
        SectionTitle("What it reads in your work")
        SwitchRow("Show each part", expanded, "Lists what it reads, part by part.") { on ->
            expanded = on
        }
        if (expanded) {
            for (sec in s.sections) {
                // Locked sections are shown disabled, so their read state stays as it was
                // loaded.
                CheckRow(sec.label, sec.key in read, subtitle = sec.note, enabled = sec.platformOff.not()) {
                    // Toggles membership by key. With read = {a}, tapping b gives {a, b},
                    // and tapping a after that gives {b}.
                    read = if (sec.key in read) read - sec.key else read + sec.key
                }
            }
        }
        Mono("You're here  ·  worth keeping  ·  the reason for something")
    }
}

/**
 * Card row with a title, a smaller note and a brand-coloured switch. The switch shows whatever on
 * the caller passes and only reports the requested value to onChange, so the caller must store it.
 * The settings form passes enabled = false for what the platform has switched off.
 */
@Composable
fun SwitchRow(
    title: String,
    on: Boolean,
    note: String,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit
) {
    CardBox {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives the text the remaining width, which keeps the switch at the right
            // edge after a 10 dp gap.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(note, color = MFA.ink2, fontSize = 11.sp)
            }
            Spacer(Modifier.width(10.dp))
            Switch(
                checked = on,
                onCheckedChange = onChange,
                enabled = enabled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = MFA.brand
                )
            )
        }
    }
}

/** Monospaced line in a card, scrolled sideways when it is too wide. */
@Composable
fun Mono(text: String) {
    CardBox {
        // The scroll state is remembered for each Mono call, so the offset survives recomposition.
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            Text(text, color = MFA.ink2, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
