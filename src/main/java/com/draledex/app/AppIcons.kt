/*
 * Renders a settings card that lets the user pick the launcher icon from AppIcons.choices. It
 * reads the active alias from AppIcons.current and applies a tap through AppIcons.choose. The
 * selected alias and any error message are remembered Compose state local to the card, so the
 * highlight moves only after choose returns without throwing. A failed switch keeps the previous
 * selection and shows a message under the row of tiles.
 */
package com.draledex.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The launcher icons. Each is an activity-alias of MainActivity in AndroidManifest.xml, with its
 * own mipmap; exactly one alias is enabled, and that is the icon the launcher shows.
 */
object AppIcons {
    /** One icon: the alias that shows it, its name and the picture the picker draws. */
    data class Choice(val alias: String, val label: String, val preview: Int)

    /** The first is the one the manifest enables, so it stands until another is chosen. */
    val choices = listOf(
        Choice("com.draledex.app.IconPink", "Pink", R.drawable.icon_pink),
        Choice("com.draledex.app.IconBlack", "Black", R.drawable.icon_black),
        Choice("com.draledex.app.IconCream", "Cream", R.drawable.icon_cream),
    )

    /** The alias enabled now. An alias never switched keeps its manifest state: only the first is on. */
    fun current(context: Context): String = choices.firstOrNull {
        when (context.packageManager.getComponentEnabledSetting(ComponentName(context, it.alias))) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> it == choices[0]
            else -> false
        }
    }?.alias ?: choices[0].alias

    /** Enables [alias] before disabling the others, so the app is never left without an icon. */
    fun choose(context: Context, alias: String) {
        val pm = context.packageManager
        pm.setComponentEnabledSetting(ComponentName(context, alias), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        for (other in choices) if (other.alias != alias) {
            pm.setComponentEnabledSetting(ComponentName(context, other.alias), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        }
    }
}

/** Settings picker for the launcher icon. Shows one tile per choice and
 *  switches the icon when a tile that is not already selected is tapped. */
@Composable
fun AppIconCard() {
    val context = LocalContext.current
    // Because remember has no keys, the alias is read once when the card enters composition, so an
    // icon change made elsewhere shows up only after the card is recomposed from scratch.
    var current by remember { mutableStateOf(AppIcons.current(context)) }
    // A null value means no message is shown; only a failed tap sets it.
    var error by remember { mutableStateOf<String?>(null) }

    MfaCard {
        Text("App icon", color = MFA.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "How Made For Artist looks on this phone's home screen.",
            color = MFA.ink2,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(10.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (choice in AppIcons.choices) {
                // Choices are matched by alias, so if current equals no alias, no tile is
                // highlighted and every tile stays tappable.
                val isSelected = current == choice.alias
                val tileShape = RoundedCornerShape(12.dp)
                // weight(1f) splits the row equally, so with three choices each tile gets a third
                // of the width left after the two 8 dp gaps.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(tileShape)
                        .background(MFA.card)
                        .border(
                            if (isSelected) 2.dp else 1.dp,
                            if (isSelected) MFA.brand else MFA.line,
                            tileShape,
                        )
                        // Marks the current choice as selected for accessibility services.
                        .semantics { selected = isSelected }
                        .clickable(enabled = !isSelected) {
                            // Clearing first removes a stale message from an earlier failure,
                            // whether or not this attempt succeeds.
                            error = null
                            // Any Exception from choose is caught so the card cannot crash, and
                            // current is not updated, so the old tile stays selected.
                            try {
                                AppIcons.choose(context, choice.alias)
                                current = choice.alias // reflect the new selection immediately
                            } catch (e: Exception) {
                                error = "Couldn't change the icon on this phone."
                            }
                        }
                        .padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The description comes from the label, so a label "Dark" is read aloud as
                    // "Dark app icon".
                    Image(
                        painter = painterResource(choice.preview),
                        contentDescription = "${choice.label} app icon",
                        modifier = Modifier
                            .size(52.dp)
                            .clip(RoundedCornerShape(12.dp)),
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        choice.label,
                        color = MFA.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // The message sits below the tiles and goes away when the next tap clears error.
        error?.let {
            Text(
                it,
                color = MFA.danger,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
