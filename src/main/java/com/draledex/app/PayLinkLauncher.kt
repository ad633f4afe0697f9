/*
 * Asks the API for the URL of a payment id and opens that URL in a Custom Tab; bookAndCheckout
 * opens its checkout through it.
 */
package com.draledex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

// Fetches the payment link and opens it in a Custom Tab. A payId of zero or less skips the fetch;
// when there is no link, [fallback] opens instead, and without one nothing opens.
internal suspend fun openPayLink(payId: Int, ctx: Context, fallback: String? = null) {
    ((if (payId > 0) runCatching { Api.payLink(payId) }.getOrNull() else null) ?: fallback)
        ?.let { url ->
            val customTabsIntent = CustomTabsIntent.Builder().build()
            // FLAG_ACTIVITY_NEW_TASK lets the tab start even when ctx is not an Activity, such as
            // an application context.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabsIntent.launchUrl(ctx, Uri.parse(url))
        }
}
