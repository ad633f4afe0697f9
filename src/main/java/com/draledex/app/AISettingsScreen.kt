/*
 * Shows the assistant's settings screen. It loads settings once from Api.aiSettings and copies
 * them into separate Compose state fields, then draws switches and per-section check rows from
 * that state. A splash covers the first load and any retry, and an error panel with a retry button
 * appears when a load throws. The settings column appears once a value exists. Each toggle writes
 * only to its local state field through its callback, and SwitchRow and Mono are private
 * card-styled helpers.
 */
package com.draledex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
    // Stays null until a load succeeds. Its sections drive the check rows, while the switch values
    // live in the separate vars below, so toggling never changes settings itself.
    var settings by remember { mutableStateOf<AISettings?>(null) }
    var loading by remember { mutableStateOf(true) }
    var retrying by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf(false) }
    var autoReply by remember { mutableStateOf(true) }
    var booking by remember { mutableStateOf(true) }
    var assistant by remember { mutableStateOf(true) }
    var diary by remember { mutableStateOf(true) }
    // Holds the keys of the sections currently marked read, and is rebuilt from sections on every
    // apply.
    var read by remember { mutableStateOf(setOf<String>()) }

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
        try { apply(Api.aiSettings()); error = null } catch (e: Exception) { error = e.message }
        loading = false
    }

    ManageScaffold("The assistant", onBack) {
        val s = settings
        // The order matters: the splash wins over the error, and the error wins over content, so a
        // retry hides the old message until the request ends.
        when {
            loading || retrying -> ManageSplash(true, "Reading your shop")
            error != null -> ManageEmpty(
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
                            try { apply(Api.aiSettings()) } catch (e: Exception) { error = e.message }
                            retrying = false
                        }
                    }
                )
            }
            s != null -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Lede("What it can do")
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
                Lede("What it reads in your work")
                SwitchRow("Show each part", expanded, "Lists what it reads, part by part.") { on ->
                    expanded = on
                }
                if (expanded) {
                    for (sec in s.sections) {
                        // Locked sections are shown disabled, so their read state stays as it was
                        // loaded.
                        CheckRow(sec.title, sec.key in read, subtitle = sec.note, enabled = sec.locked.not()) {
                            // Toggles membership by key. With read = {a}, tapping b gives {a, b},
                            // and tapping a after that gives {b}.
                            read = if (sec.key in read) read - sec.key else read + sec.key
                        }
                    }
                }
                Mono("You're here  ·  worth keeping  ·  the reason for something")
            }
        }
    }
}

/**
 * Card row with a title, a smaller note and a brand-coloured switch. The switch shows whatever on
 * the caller passes and only reports the requested value to onChange, so the caller must store it.
 * Every call in this screen leaves enabled at its default.
 */
@Composable
private fun SwitchRow(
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
private fun Mono(text: String) {
    CardBox {
        // The scroll state is remembered for each Mono call, so the offset survives recomposition.
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            Text(text, color = MFA.ink2, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
