/*
 * Collects an expense's date, category, amount and note into remembered state holders, then passes
 * them all to saveExpense in a coroutine when Save is pressed. The busy flag is set just before
 * that call and blocks outside-tap dismissal and both buttons until saveExpense gives control
 * back. saveExpense also receives the error holder so a failure can appear beneath the fields.
 */
package com.draledex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

// Dialog for adding an expense: date, category chips, amount and an optional note.
@Composable
private fun AddExpenseDialog(
    categories: List<MoneyCategory>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // Formatted once, on first composition, as today's date with Locale.US so the pattern always
    // yields ASCII digits whatever the device locale.
    val expenseDate = remember {
        mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
    }
    // The starting category key; a chip shows as selected only when its key equals the current
    // value.
    val category = remember { mutableStateOf("rent") }
    val amount = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Null means no message is shown; it is cleared each time Save is pressed.
    val error = remember { mutableStateOf<String?>(null) }
    // This scope is tied to the dialog's composition, so a running save is cancelled if the dialog
    // leaves the screen.
    val scope = rememberCoroutineScope()

    AlertDialog(
        // Outside taps are ignored while a save is in progress.
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text("Add expense") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Field("Date (year-month-day)", dateValue(expenseDate), { setDateValue(expenseDate, it) })
                Text("What for", color = MFA.ink2, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                // Horizontal scrolling keeps a long list of category chips on one row.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    categories.forEach { cat ->
                        Chip(cat.label, selected = categoryValue(category) == cat.key) {
                            setCategoryValue(category, cat.key)
                        }
                    }
                }
                // Save stays disabled while this text is blank; the decimal keyboard does not stop
                // other characters from being typed.
                Field("Amount", amountValue(amount), { setAmountValue(amount, it) }, keyboard = KeyboardType.Decimal, placeholder = "0.00")
                Field("Note (optional)", noteValue(note), { setNoteValue(note, it) })
                error.value?.let { Text(it, color = MFA.danger, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy.value && amountValue(amount).isNotBlank(),
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch {
                        // Every state holder is passed, so the save can read the inputs and write
                        // back error and busy.
                        saveExpense(onSaved, expenseDate, category, amount, note, error, busy)
                    }
                },
            ) { Text(if (busy.value) "Saving…" else "Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value) { Text("Cancel") }
        },
    )
}
