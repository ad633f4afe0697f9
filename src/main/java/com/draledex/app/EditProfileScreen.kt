/*
 * Shows an editable profile screen that loads the signed-in account once, copies it into local
 * text state and lets the user save changed details, upload or remove a photo, and set
 * or change a password. Data moves from Api.account() through fill into the field variables, and
 * the Field composables edit those variables in place. Save builds a JSON body from the fields
 * that differ from the last loaded account, and the server's reply becomes the new baseline. Every
 * request runs in the composition's coroutine scope. Profile and photo results share the
 * error and saved messages, while password requests report through pwNote.
 */
package com.draledex.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * "Your details" — edit name, username, email, phone, birthdate, profile photo
 * and address, and set or change the sign-in password.
 */
@Composable
fun EditProfileScreen(onBack: () -> Unit) {
    // The system back gesture goes to the same onBack callback that the scaffold's back button
    // uses.
    BackHandler { onBack() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Holds the last account returned by the server. It is the baseline for the Save diff and the
    // source of the hasPhoto and hasPassword flags, and it stays null until a request succeeds.
    // Each state that the photo pieces (PhotoPickedAction, removePhoto) write is kept
    // as its state object too.
    val accountState = remember { mutableStateOf<Account?>(null) }
    var account by accountState
    // Starts true and is cleared once the first fetch ends, whether it succeeds or fails.
    var loading by remember { mutableStateOf(true) }
    // Shared by the initial load, Save, photo upload and removal. Each of those requests resets it
    // to null before it starts.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val savedState = remember { mutableStateOf<String?>(null) }
    var saved by savedState

    // These hold the user's unsaved edits. Typing changes only these values and never changes
    // account until Save succeeds.
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val usernameState = remember { mutableStateOf("") }
    var username by usernameState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val birthdateState = remember { mutableStateOf("") }
    var birthdate by birthdateState
    val address1State = remember { mutableStateOf("") }
    var address1 by address1State
    val address2State = remember { mutableStateOf("") }
    var address2 by address2State
    val cityState = remember { mutableStateOf("") }
    var city by cityState
    val stateFieldState = remember { mutableStateOf("") }
    var stateField by stateFieldState
    val zipState = remember { mutableStateOf("") }
    var zip by zipState
    val countryState = remember { mutableStateOf("") }
    var country by countryState
    var saving by remember { mutableStateOf(false) }
    // Set by both photo upload and photo removal, and it disables both of their buttons while
    // either request runs.
    val photoBusyState = remember { mutableStateOf(false) }
    var photoBusy by photoBusyState
    var confirmDelete by remember { mutableStateOf(false) }
    var currentPw by remember { mutableStateOf("") }
    var newPw by remember { mutableStateOf("") }
    var pwBusy by remember { mutableStateOf(false) }
    // Holds either the success text from changePassword or an exception message. The colour rule
    // below tells the two apart.
    var pwNote by remember { mutableStateOf<String?>(null) }

    // Copies a loaded account into the editable fields.
    fun fill(loaded: Account) {
        // account is assigned together with the fields, so right after fill every field matches
        // the baseline and an immediate Save reports that there is nothing to save.
        account = loaded
        name = loaded.name; username = loaded.username; email = loaded.email
        phone = loaded.phone; birthdate = loaded.birthdate
        address1 = loaded.address1; address2 = loaded.address2
        city = loaded.city; stateField = loaded.state; zip = loaded.zip; country = loaded.country
    }

    // Keyed on Unit, so the fetch runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            fill(Api.account())
            error = null
        } catch (e: Exception) {
            // On failure account stays null, so a later Save sends all eleven fields because there
            // is no baseline to compare against.
            error = e.message
        }
        // Placed after the try/catch so the spinner ends on both success and failure.
        loading = false
    }

    /* ── Photo ───────────────────────────────────────────────────────── */
    // The picked photo goes to PhotoPickedAction, which uploads it through
    // onPhotoPicked and uploadPickedPhoto.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
        PhotoPickedAction(
            scope, photoBusyState, accountState, context, nameState, usernameState, emailState, phoneState,
            birthdateState, address1State, address2State, cityState, stateFieldState, zipState, countryState,
            savedState, errorState,
        ),
    )

    // The dialog is composed whenever confirmDelete is true. Dismissing it, pressing Cancel or
    // confirming all set the flag back to false.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Remove photo?") },
            text = { Text("This can't be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch {
                        // removePhoto sets photoBusy, so the photo buttons stay disabled while it
                        // runs, and fills the fields from the account it returns.
                        error = null
                        removePhoto(
                            photoBusyState, accountState, nameState, usernameState, emailState, phoneState, birthdateState,
                            address1State, address2State, cityState, stateFieldState, zipState, countryState, savedState, errorState,
                        )
                    }
                }) { Text("Remove", color = MFA.danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text("Cancel")
                }
            },
            containerColor = MFA.card,
        )
    }

    ManageScaffold(title = "Your details", onBack = onBack) {
        // The spinner shows only during the first load with no account. After a failed load,
        // loading is false, so the form appears with empty fields and the error text.
        if (loading && account == null) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(40.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = MFA.brand)
            }
        } else {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Photo
                CardBox {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                        // When no account is loaded, the avatar uses the name currently typed in
                        // the field.
                        Avatar(url = account?.photo, name = account?.name ?: name, size = 72.dp)
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                onClick = { picker.launch("image/*") },
                                enabled = !photoBusy,
                                shape = CircleShape,
                                colors = ButtonDefaults.buttonColors(containerColor = MFA.brand),
                            ) { Text(if (account?.hasPhoto == true) "Replace" else "Upload a photo") }
                            // The account's hasPhoto flag decides whether the remove button
                            // appears and whether the photo button reads Replace.
                            if (account?.hasPhoto == true) {
                                TextButton(
                                    onClick = { confirmDelete = true },
                                    enabled = !photoBusy,
                                ) { Text("Remove photo", color = MFA.danger) }
                            }
                        }
                    }
                }

                Text("About you", color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Field("Name", name, { name = it })
                Field("Username", username, { username = it }, supporting = "Optional. Lets you sign in without your email.")
                Field("Email", email, { email = it }, keyboardType = KeyboardType.Email)
                Field("Phone", phone, { phone = it }, keyboardType = KeyboardType.Phone)
                Field("Birthdate", birthdate, { birthdate = it }, placeholder = "YYYY-MM-DD")
                // The saved and error messages can both be visible, because the photo upload and removal
                // requests write to the same two messages as Save.
                saved?.let { Text(it, color = MFA.ok, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                error?.let { Text(it, color = MFA.danger, fontSize = 12.sp) }

                Button(
                    onClick = {
                        scope.launch {
                            // Clearing both messages first keeps a stale result from an earlier
                            // request off screen.
                            saving = true; error = null; saved = null
                            try {
                                // Partial update: only send fields changed vs the
                                // loaded account.
                                val body = JSONObject()
                                val current = account
                                // Each key is added only when its field differs from the baseline.
                                // For example, a loaded name "Ana" edited to "Ana B", with
                                // everything else untouched, sends just {"name":"Ana B"}. With a
                                // null baseline every field is sent, including empty strings.
                                if (current == null || name != current.name) body.put("name", name)
                                if (current == null || username != current.username) body.put("username", username)
                                if (current == null || email != current.email) body.put("email", email)
                                if (current == null || phone != current.phone) body.put("phone", phone)
                                if (current == null || birthdate != current.birthdate) body.put("birthdate", birthdate)
                                if (current == null || address1 != current.address1) body.put("address1", address1)
                                if (current == null || address2 != current.address2) body.put("address2", address2)
                                if (current == null || city != current.city) body.put("city", city)
                                // The local variable is stateField, but the JSON key and the
                                // Account property are both state.
                                if (current == null || stateField != current.state) body.put("state", stateField)
                                if (current == null || zip != current.zip) body.put("zip", zip)
                                if (current == null || country != current.country) body.put("country", country)
                                // return@launch ends the coroutine early, and the finally block
                                // still resets saving.
                                if (body.length() == 0) { saved = "Nothing to save."; return@launch }
                                // The server's reply replaces the baseline, so the next Save
                                // compares against the saved values.
                                account = Api.saveAccount(body)
                                saved = "Saved."
                            } catch (e: Exception) { error = e.message } finally { saving = false }
                        }
                    },
                    enabled = !saving,
                    modifier = Modifier.fillMaxWidth(),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = MFA.brand),
                ) { if (saving) CircularProgressIndicator(strokeWidth = 2.dp) else Text("Save") }

                // Address
                Text("Address", color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // The address fields have no button of their own. Their values are sent by the
                // Save button above, in the same diff body.
                Field("Address", address1, { address1 = it })
                Field("Apartment, suite", address2, { address2 = it })
                Field("City", city, { city = it })
                Field("State", stateField, { stateField = it })
                Field("ZIP", zip, { zip = it })
                Field("Country", country, { country = it })

                // Password
                val hasPassword = account?.hasPassword ?: true
                // hasPassword defaults to true while account is null, so an unloaded screen asks
                // for the current password.
                Text(
                    if (hasPassword) "Change password" else "Set a password",
                    color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                )
                // The current-password field is shown only when a password already exists.
                // Otherwise an explanation takes its place and the current password is not needed.
                if (hasPassword) Field("Current password", currentPw, { currentPw = it }, password = true)
                else Text(
                    "You signed in with Apple or Google. Setting a password gives you a second way in.",
                    color = MFA.ink2, fontSize = 12.sp,
                )
                // Masked through Field's password flag. The Button's enabled rule requires at
                // least 8 characters here.
                Field("New password", newPw, { newPw = it }, password = true)
                // The colour depends on whether the text starts with "Password changed". Any other
                // message, including an exception message, is shown in the danger colour.
                pwNote?.let {
                    Text(
                        it,
                        color = if (it.startsWith("Password changed")) MFA.ok else MFA.danger,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                // The button is enabled only when no request is running, the new password has at
                // least 8 characters, and a current password has been typed whenever one exists.
                // For example, with an existing password, typing 7 new characters keeps it
                // disabled.
                Button(
                    onClick = {
                        scope.launch {
                            pwBusy = true; pwNote = null
                            try {
                                // The success text comes from the server, which is why the colour
                                // rule checks its prefix.
                                pwNote = Api.changePassword(currentPw, newPw)
                                // Both inputs are cleared only after a successful change, so a
                                // failed attempt keeps what the user typed.
                                currentPw = ""; newPw = ""
                                // The account is fetched again so that hasPassword turns true
                                // after a first password is set, which switches the heading and
                                // requires the current password next time. fill is not called, so
                                // the edited profile fields stay as they are.
                                account = Api.account()
                            } catch (e: Exception) { pwNote = e.message } finally { pwBusy = false }
                        }
                    },
                    enabled = !pwBusy && newPw.length >= 8 && (!hasPassword || currentPw.isNotEmpty()),
                    modifier = Modifier.fillMaxWidth(),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = MFA.brand),
                ) {
                    // The spinner takes the place of the label while the request runs, and the
                    // button stays disabled through pwBusy.
                    if (pwBusy) CircularProgressIndicator(strokeWidth = 2.dp)
                    else Text(if (hasPassword) "Change password" else "Set password")
                }

                // Adds trailing space after the last button at the bottom of the form.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Copies [loaded] into the form's states, as the screen's own fill does: the account first, then
 * every field. removePhoto, saveProfile and uploadPickedPhoto refill the form through it.
 */
fun fill(
    account: MutableState<Account?>, name: MutableState<String>, username: MutableState<String>,
    email: MutableState<String>, phone: MutableState<String>, birthdate: MutableState<String>,
    address1: MutableState<String>, address2: MutableState<String>, city: MutableState<String>,
    stateField: MutableState<String>, zip: MutableState<String>, country: MutableState<String>, loaded: Account,
) {
    account.value = loaded
    name.value = loaded.name; username.value = loaded.username; email.value = loaded.email
    phone.value = loaded.phone; birthdate.value = loaded.birthdate
    address1.value = loaded.address1; address2.value = loaded.address2
    city.value = loaded.city; stateField.value = loaded.state; zip.value = loaded.zip; country.value = loaded.country
}
