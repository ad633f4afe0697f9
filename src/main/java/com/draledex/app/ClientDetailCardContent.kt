/*
 * Lays out a client record as a row: an avatar beside a column with the name and, only when they
 * are present, phone and e-mail lines whose taps build tel: or mailto: URIs and hand them to openUrl
 * with the held Context.
 */
package com.draledex.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Card content of the client detail screen: the client's avatar and name, plus tappable phone and
 * e-mail entries that open the dialer or mail app.
 */
internal class ClientDetailCardContent(private val record: ClientRecord, private val context: Context) {

  /**
   * Content is an extension on ColumnScope, so it can only be called from inside a Column's
   * content lambda.
   */
  @Suppress("ktlint:standard:function-naming")
  @Composable
  fun ColumnScope.Content() {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The avatar and the title each fall back on their own when the name is empty: the avatar
      // gets "?" and the title shows "Walk-in".
      Avatar(null, record.name.ifEmpty { "?" }, 50.dp)
      Spacer(Modifier.width(13.dp))
      Column(
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
      ) {
        Text(record.name.ifEmpty { "Walk-in" }, color = MFA.ink, fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold)
        // An empty phone string drops the whole line, so no tappable entry appears.
        if (record.phone.isNotEmpty()) {
          Text(
              record.phone,
              color = MFA.brand,
              fontSize = 13.sp,
              modifier = Modifier.clickable {
                  // Keep only digits and '+' characters for the tel: URI.
                  val digits = record.phone.filter { it.isDigit() || it == '+' }
                  // For example, "+1 (555) 010-2000" becomes "tel:+15550102000".
                  openUrl(context, "tel:$digits")
              },
          )
        }
        // The address goes into the mailto: URI as stored, without the filtering the phone number
        // gets.
        if (record.email.isNotEmpty()) {
          Text(
              record.email,
              color = MFA.brand,
              fontSize = 13.sp,
              modifier = Modifier.clickable { openUrl(context, "mailto:${record.email}") },
          )
        }
      }
    }
  }
}
