package com.draledex.app

import android.content.Context
import android.content.Intent
import android.net.Uri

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
    fun handoffFrom(uri: android.net.Uri?): String? =
        if (uri?.scheme != "draledex") null
        else uri.getQueryParameter("t")?.takeIf { it.isNotEmpty() }

    /** True when the return marks this as a sign-up rather than a sign-in. */
    fun isSignup(uri: android.net.Uri?): Boolean =
        uri?.scheme == "draledex" && uri.getQueryParameter("signup") == "1"

    /** The error carried by a draledex:// return, if present. */
    fun errorFrom(uri: android.net.Uri?): String? =
        if (uri?.scheme != "draledex") null
        else uri.getQueryParameter("error")?.takeIf { it.isNotEmpty() }
}
