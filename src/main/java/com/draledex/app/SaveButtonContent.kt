/*
 * Supplies the Save button as a composable lambda object. A click first clears the shared clash
 * message, then starts appointmentEditScreenSave on the given coroutine scope with the booking,
 * the callbacks and every form state. All of these are passed in, so the button holds no state of
 * its own.
 */
package com.draledex.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Text button that clears the clash message and launches the save again with its last flag set to true. */
internal class SaveButtonContent(
    private val scope: CoroutineScope,
    private val booking: Booking,
    private val date: MutableState<String>,
    private val time: MutableState<String>,
    private val staffId: MutableIntState,
    private val name: MutableState<String>,
    private val email: MutableState<String>,
    private val phone: MutableState<String>,
    private val note: MutableState<String>,
    private val onSaved: (Booking, String) -> Unit,
    private val clash: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    // A plain class with a composable invoke: a class can't implement a composable function type.
    @Composable
    operator fun invoke() {
        TextButton({
            // The clash message is cleared before the save starts, and the save is handed this
            // same clash state.
            clash.value = null
            // The work is tied to the caller's scope, so cancelling that scope cancels a save
            // still running.
            scope.launch {
                appointmentEditScreenSave(
                    booking,
                    onSaved,
                    busy,
                    error,
                    date,
                    time,
                    staffId,
                    name,
                    email,
                    phone,
                    note,
                    clash,
                    true
                )
            }
        }) { Text("Save") }
    }
}
