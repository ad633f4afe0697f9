/*
 * Renders a checkbox row for each service and stores the chosen service ids in a state set that
 * the caller owns. Each toggle replaces that set with a new one. The summary only formats the
 * totalCents and totalMins it receives, so it matches the selection only if the caller derives
 * those totals from picked.
 */
package com.draledex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Services picker for the new-booking screen. Multi-select checkbox list;
// price + duration shown per row. A summary line below totals the selection.
@Composable
private fun ColumnScope.NewBookingServicesContent(
  services: List<Service>,
  totalCents: Int,
  totalMins: Int,
  loading: MutableState<Boolean>,
  picked: MutableState<Set<Int>>,
) {
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    CardTitle("Services")
    // The spinner shows only while nothing has loaded yet; if a reload happens once services
    // exist, the old list stays visible instead of being blanked.
    if (loading.value && services.isEmpty()) {
      CircularProgressIndicator(color = MFA.brand)
    } else {
      services.forEach { service ->
        val checked = picked.value.contains(service.id)
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .clickable {
              // The state is given a new set rather than mutated in place, so the write is seen
              // and the list recomposes; checked comes from this row's last composition.
              picked.value =
                if (checked) picked.value - service.id else picked.value + service.id
            }
            .padding(vertical = 4.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Tapping the box runs the same toggle as tapping the row, so both paths stay in
          // agreement.
          Checkbox(
            checked = checked,
            onCheckedChange = {
              picked.value =
                if (checked) picked.value - service.id else picked.value + service.id
            },
            colors = CheckboxDefaults.colors(
              checkedColor = MFA.brand,
              uncheckedColor = MFA.line,
              checkmarkColor = MFA.card,
            )
          )
          // weight(1f) gives the name and price text whatever row width the checkbox leaves.
          Column(modifier = Modifier.weight(1f)) {
            Text(service.name, color = MFA.ink, fontSize = 15.sp)
            Text(
              "${service.price} · ${service.minutes} min",
              color = MFA.ink2,
              fontSize = 12.sp,
            )
          }
        }
      }
      // With nothing picked, a muted hint shows instead of the totals; with two services picked
      // and totalMins of 90, it reads 2 selected, then money(totalCents), then 90 min.
      Text(
        if (picked.value.isEmpty()) "Pick one or more. They become a single appointment."
        else "${picked.value.size} selected · ${money(totalCents)} · $totalMins min",
        color = if (picked.value.isEmpty()) MFA.inkMuted else MFA.brand,
        fontSize = 12.sp,
        fontWeight = if (picked.value.isEmpty()) FontWeight.Normal else FontWeight.SemiBold,
      )
    }
  }
}

/** The new-booking screen's services card: [NewBookingServicesContent] under the name the screen calls. */
@Composable
fun ColumnScope.ServicesFields(
  services: List<Service>,
  totalCents: Int,
  totalMins: Int,
  loading: MutableState<Boolean>,
  picked: MutableState<Set<Int>>,
) = NewBookingServicesContent(services, totalCents, totalMins, loading, picked)
