/*
 * Renders the business-naming part of the signup card, choosing salon wording or general wording
 * for the heading, field label and hint from the shared account-type state. Typing in the field
 * writes straight into the shared businessName state, so the caller that owns both states always
 * holds the current name.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SignupCardContent(
    private val businessName: MutableState<String>,
    private val accountType: MutableState<String>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (accountType.value == "business") "Your salon" else "Your business",
                color = MFA.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Field(
                if (accountType.value == "business") "Salon name" else "Business name",
                businessName.value,
                { businessName.value = it },
            )
            Text(
                if (accountType.value == "business")
                    "You can add staff and reception logins once you are in."
                else
                    "You can add staff later if you take someone on.",
                color = MFA.inkMuted,
                fontSize = 11.sp,
            )
        }
    }
}
