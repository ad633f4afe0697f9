/*
 * Offers Apple and Google as ways to sign up. Each click does two things in order: it stores the
 * provider in the session as a pending sign-up, then starts the link flow for that same provider
 * through SocialSignIn.
 */
package com.draledex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.SignupSocialButtons(
    session: SessionViewModel,
    context: Context,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Or use an account you already have", color = MFA.ink2, fontSize = 12.sp)
        // Sign-up, not sign-in: remember the provider as a pending sign-up
        // before starting the link flow.
        SocialButton("Continue with Apple", Color.White, Color.Black, Color.Black, onClick = {
            session.pendingSignupProvider = "apple"
            SocialSignIn.startLink(context, "apple")
        })
        // Google uses its own GoogleSignInButton instead of SocialButton. Its provider string must
        // match in both calls, just as Apple's does.
        GoogleSignInButton("Continue with Google", onClick = {
            session.pendingSignupProvider = "google"
            SocialSignIn.startLink(context, "google")
        })
    }
}
