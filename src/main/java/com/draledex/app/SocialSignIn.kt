/*
 * Renders the social sign-in section of the login form in Compose. SocialButtons asks
 * Api.socialProviders once for a pair of flags, the first for Apple and the second for Google, and
 * draws only the matching buttons. Each button passes the current Context to SocialSignIn to start
 * that provider's flow. GoogleSignInButton and SocialButton hold no state; they only draw and
 * forward taps.
 */
package com.draledex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * "Continue with Apple" / "Continue with Google", routed through the server in
 * the browser. The server opens the app again via a draledex:// link that
 * carries a handoff token, a sign-up flag or an error.
 */
object SocialSignIn {
    /** Begin Sign in with Apple. */
    fun startApple(context: Context) = open(context, "apple")

    /** Begin Google sign-in. */
    fun startGoogle(context: Context) = open(context, "google")

    /** Link a provider to the account already signed in here. */
    fun startLink(context: Context, provider: String) =
        open(context, provider, link = true)

    /**
     * The provider string goes straight into the path, so startLink(context, "google") opens
     * google.php with the query start=1&app=1&link=1; without link the query ends at app=1.
     */
    private fun open(context: Context, provider: String, link: Boolean = false) {
        // app=1 asks the server to return to the app rather than the website.
        val url = "https://studio.example/auth/$provider.php?start=1&app=1" +
            if (link) "&link=1" else ""
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** The handoff token carried by a draledex:// return, if present. */
    fun handoffFrom(uri: Uri?): String? =
        if (uri?.scheme != "draledex") null
        else uri.getQueryParameter("t")?.takeIf { it.isNotEmpty() }

    /** True when the return marks this as a sign-up rather than a sign-in. */
    fun isSignup(uri: Uri?): Boolean =
        uri?.scheme == "draledex" && uri.getQueryParameter("signup") == "1"

    /** The error carried by a draledex:// return, if present. */
    fun errorFrom(uri: Uri?): String? =
        if (uri?.scheme != "draledex") null
        else uri.getQueryParameter("error")?.takeIf { it.isNotEmpty() }
}

/**
 * The Apple + Google buttons rendered above the email/password form, plus an "or" divider.
 * Whichever provider isn't configured server-side stays hidden; if neither is, nothing is shown.
 */
@Composable
fun SocialButtons(session: SessionViewModel) {
    val context = LocalContext.current
    // Both flags start false, so nothing is drawn on the first composition until the fetch below
    // reports a provider.
    var appleAvailable by remember { mutableStateOf(false) }
    var googleAvailable by remember { mutableStateOf(false) }
    // Keyed on Unit, the fetch runs once each time this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Any exception from the call becomes null, which the two lines below turn into false for
        // both providers, so a failed fetch hides the whole section instead of crashing. For
        // example, a pair of (false, true) shows only the Google button.
        val providers = runCatching { Api.socialProviders() }.getOrNull()
        appleAvailable = providers?.first ?: false
        googleAvailable = providers?.second ?: false
    }

    // The early return also drops the divider, so the email form shows alone.
    if (!appleAvailable && !googleAvailable) return

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (appleAvailable) {
            SocialButton(
                label = "Continue with Apple",
                textColor = Color.White, backgroundColor = Color.Black, borderColor = Color.Black,
                onClick = { SocialSignIn.startApple(context) },
            )
        }
        if (googleAvailable) {
            GoogleSignInButton(
                label = "Continue with Google",
                onClick = { SocialSignIn.startGoogle(context) },
            )
        }
        // The divider appears only when at least one button does, because of the early return
        // above.
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Giving both lines weight(1f) splits the leftover width equally, which keeps the
            // label centred.
            HorizontalDivider(Modifier.weight(1f), color = MFA.line)
            Text("or continue with email", color = MFA.inkMuted, fontSize = 12.sp)
            HorizontalDivider(Modifier.weight(1f), color = MFA.line)
        }
    }
}

/** White pill button showing the bundled Google "G" mark next to the label. */
@Composable
fun GoogleSignInButton(label: String, onClick: () -> Unit) {
    // Clipping before background and clickable makes both the fill and the ripple follow the
    // circle. Padding comes last, so it sits inside the tappable area.
    Row(
        Modifier.fillMaxWidth()
            .clip(CircleShape)
            .background(Color.White)
            .border(1.dp, Color(0xFF747775), CircleShape)
            .clickable(onClick = onClick)
            .padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description keeps the mark out of accessibility; the label text carries
        // the meaning.
        Image(painterResource(R.drawable.ic_google_g), null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text(label, color = Color(0xFF1F1F1F), fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * A pill with caller-chosen colours, used here for Apple. The label Text itself is the tap target,
 * stretched to full width with centred text.
 */
@Composable
fun SocialButton(
    label: String, textColor: Color, backgroundColor: Color, borderColor: Color, onClick: () -> Unit,
) {
    Text(
        label, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
            .clip(CircleShape).background(backgroundColor).border(1.dp, borderColor, CircleShape)
            .clickable(onClick = onClick)
            .padding(vertical = 15.dp),
    )
}
