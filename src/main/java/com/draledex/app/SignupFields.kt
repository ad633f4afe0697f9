/*
 * Renders the "You" part of a sign-up form. It shows name and email inputs, a note for customers
 * only, and then either a password input or a notice that no password is needed. Every input reads
 * and writes the caller's MutableState holders directly, so typed values stay in the caller's
 * state, where signupSubmit later reads them.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.SignupFields(
    ownerName: MutableState<String>,
    email: MutableState<String>,
    isCustomer: Boolean,
    viaSocial: Boolean,
    password: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("You", color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // Each keystroke replaces the whole value with no trimming. signupSubmit trims the name
        // and email later.
        Field("Your name", ownerName.value, { ownerName.value = it })
        Field("Email", email.value, { email.value = it }, keyboardType = KeyboardType.Email)
        // The note appears only for customers. Business sign-ups see just the two inputs.
        if (isCustomer) {
            Text(
                "Your name is what the salon sees on the booking. Your email is where reminders go.",
                color = MFA.inkMuted, fontSize = 11.sp,
            )
        }

        // A social sign-up needs no password; otherwise ask for one.
        if (viaSocial) {
            // In this branch the password state is neither shown nor changed, so any earlier value
            // stays in it.
            Text(
                "Signing up with the account you just approved — no password needed.",
                color = MFA.brand, fontSize = 12.sp,
            )
        } else {
            // The input is masked on screen, but password.value holds the plain text. The
            // eight-character minimum appears only in the label, and nothing in this composable
            // checks it.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password · at least 8 characters") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(MFA.radiusSm),
                colors = manageFieldColors(),
            )
        }
    }
}
