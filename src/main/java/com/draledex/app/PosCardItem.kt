/*
 * Supplies the point-of-sale card for a lazy list. Tapping the card launches PosActivity when the
 * device has a secure lock screen; otherwise it sets posNoLock to true.
 */
package com.draledex.app

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// POS card: opens PosActivity only when the device has a secure lock screen, otherwise flags posNoLock.
internal class PosCardItem(private val ctx: Context, private val posNoLock: MutableState<Boolean>) {
    // A plain class with a composable invoke: a class can't implement a composable function type,
    // so the list's item lambda calls it.
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The click lambda is keyed on ctx, so it is rebuilt only when the context changes.
        val onClick = remember(ctx) {
            {
                val km = ctx.getSystemService(KeyguardManager::class.java)
                // A missing KeyguardManager is handled like an unsecured device, so posNoLock is
                // set instead of launching.
                if (km != null && km.isDeviceSecure)
                    ctx.startActivity(Intent(ctx, PosActivity::class.java))
                else posNoLock.value = true
                // Ending with Unit gives the lambda the () -> Unit type that clickable's onClick
                // expects.
                Unit
            }
        }
        MfaCard(Modifier.clickable(onClick = onClick)) { PosCardContent() }
    }
}
