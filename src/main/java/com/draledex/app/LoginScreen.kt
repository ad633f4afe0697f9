/*
 * Renders a sign-in form that takes an email or username, a password and a keep-signed-in choice,
 * and hands them to session.signIn. The typed values live in saveable state, and canSubmit is
 * recomputed from them on every recomposition to gate both the button and submit(). submit() runs
 * the call in a coroutine tied to the composition, toggling busy around it and turning any thrown
 * exception into the error text shown under the password field. Leaving the screen goes through
 * onBack from either the system back gesture or the top chip, and the footer row hands off to
 * onCreateAccount.
 */
package com.draledex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Login screen. Social buttons + email/username + password,
 * "Forgot password?", a "Keep me signed in" checkbox, then a "New here? Create
 * a free account" link.
 */
@Composable
fun LoginScreen(session: SessionViewModel, side: AudienceSide, onBack: () -> Unit, onCreateAccount: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The typed fields and the checkbox use rememberSaveable, so they survive activity recreation;
    // busy and error use plain remember and start over as false and null.
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Defaults to true, so the keep-signed-in box starts ticked.
    var rememberMe by rememberSaveable { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Sign-in accepts an email address or a username.
    val canSubmit = (if (identifier.contains("@")) identifier.trim().length >= 5 else identifier.trim().length >= 3) && password.length >= 4
    // Routes the system back gesture to the same onBack callback as the top chip.
    BackHandler(onBack = onBack)

    // Re-checks canSubmit and busy itself rather than relying only on the button's enabled state.
    fun submit() {
        if (!canSubmit || busy) return
        scope.launch {
            // Clearing error at the start of each attempt hides a stale message while the new
            // request runs.
            busy = true; error = null
            try {
                // Normalise the sign-in id: emails lowercase, usernames kept as typed.
                val cleanId = identifier.trim().let { if (it.contains("@")) it.lowercase() else it }
                session.signIn(cleanId, password, rememberMe)
            } catch (e: Exception) { error = e.message ?: "Could not sign in." }
            // Runs after both success and a caught failure, so the button leaves its busy state
            // either way.
            busy = false
        }
    }

    // Opens the URL through an ACTION_VIEW intent, letting the system pick the app that handles
    // it.
    fun open(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(MFA.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp)
            .padding(top = 46.dp, bottom = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Top row — back button labelled with the audience side.
        Row(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            // The chip shows the audience side's title after a back arrow and calls onBack when
            // tapped.
            Text(
                "‹  ${side.title}",
                modifier = Modifier
                    .clip(CircleShape).background(MFA.card)
                    .border(1.dp, MFA.line, CircleShape)
                    .clickable(onClick = onBack)
                    .padding(horizontal = 13.dp, vertical = 7.dp),
                color = MFA.ink2, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            )
        }

        Text("Studio Booking", color = MFA.ink, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, fontFamily = MFA.display)
        Spacer(Modifier.height(8.dp))
        // PRO users see wording aimed at business roles; every other side sees the customer
        // wording.
        Text(
            if (side == AudienceSide.PRO) "Owner, artist, reception or staff — one login for all of it."
            else "Your appointments, your salons, all in one place.",
            color = MFA.ink2, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(22.dp))

        // Social sign-in gets the same session, so it sits beside the form rather than passing
        // through submit().
        SocialButtons(session)
        Spacer(Modifier.height(16.dp))

        FieldLabel("Email or username")
        OutlinedTextField(
            value = identifier,
            onValueChange = { identifier = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
            shape = RoundedCornerShape(MFA.radiusSm),
            colors = fieldColors(),
        )
        Spacer(Modifier.height(12.dp))
        FieldLabel("Password")
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { submit() }),
            visualTransformation = PasswordVisualTransformation(),
            shape = RoundedCornerShape(MFA.radiusSm),
            colors = fieldColors(),
        )
        // The message block is only composed while error is non-null.
        error?.let { msg ->
            Spacer(Modifier.height(10.dp))
            Text(msg, modifier = Modifier.fillMaxWidth(), color = MFA.danger, fontSize = 13.sp)
        }

        Spacer(Modifier.height(8.dp))
        // Giving RememberMeRow weight 1f fills the free width and pushes the forgot-password link
        // to the end of the row.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            RememberMeRow(
                rememberMe = rememberMe,
                onRememberMeChange = { rememberMe = it },
                modifier = Modifier.weight(1f),
            )
            Text(
                "Forgot password?",
                modifier = Modifier
                    .clip(RoundedCornerShape(MFA.radiusSm))
                    .clickable { open(context, "https://studio-booking.example/forgot-password") }
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                color = MFA.brand, fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(12.dp))
        // The button's busy flag and enabled state follow the same state that submit() checks.
        PrimaryButton("Sign in", busy = busy, enabled = canSubmit, onClick = ::submit)

        // "New here? Create a free account" footer link.
        Spacer(Modifier.height(18.dp))
        // The whole pill-shaped row is the tap target for onCreateAccount, not just the coloured
        // text.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(MFA.card)
                .border(1.dp, MFA.line, CircleShape)
                .clickable(onClick = onCreateAccount)
                .padding(vertical = 13.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("New here?", color = MFA.ink2, fontSize = 13.5.sp)
            Spacer(Modifier.width(6.dp))
            // The call to action matches the audience side, in the same way as the subtitle above.
            Text(
                if (side == AudienceSide.PRO) "Create your business" else "Create a free account",
                color = MFA.brand, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Fills the full width so the label starts at the leading edge even though the parent Column
 * centres its children.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(
        text, modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        color = MFA.ink2, fontSize = 13.sp, fontWeight = FontWeight.Medium,
    )
}

/**
 * Shared by both text fields, so they get the same text, container, cursor and border colours in
 * focused and unfocused states.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = MFA.ink, unfocusedTextColor = MFA.ink,
    focusedContainerColor = MFA.card, unfocusedContainerColor = MFA.card,
    cursorColor = MFA.brand, focusedBorderColor = MFA.brand,
    unfocusedBorderColor = MFA.line,
)

/** "Keep me signed in" checkbox row; tapping anywhere on the row toggles it. */
@Composable
private fun RememberMeRow(
    rememberMe: Boolean,
    onRememberMeChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tapping the row sends the opposite of the current value, while the Checkbox passes its own
    // new value to the same callback. Either way, the parent's rememberMe is the one source of
    // truth.
    Row(
        modifier.clip(RoundedCornerShape(MFA.radiusSm)).clickable { onRememberMeChange(!rememberMe) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = rememberMe,
            onCheckedChange = onRememberMeChange,
            colors = CheckboxDefaults.colors(
                checkedColor = MFA.brand, uncheckedColor = MFA.line,
                checkmarkColor = MFA.card,
            ),
        )
        Text("Keep me signed in", color = MFA.ink, fontSize = 13.sp)
    }
}
