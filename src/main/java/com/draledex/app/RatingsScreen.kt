/*
 * Fetches the ratings once on entry, then shows a spinner, an error with retry, a shop view or a
 * client view. Picking a rated or waiting visit sets local state that opens a review or mark
 * dialog. Submitting launches a repository call, sets a note shown in an alert, and reloads
 * through the same loader.
 */
package com.draledex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun RatingsScreen(
    session: SessionViewModel,
    onOpenReviews: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<RatingsPayload?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var reviewing by remember { mutableStateOf<RatingsPayload.RatedVisit?>(null) }
    var marking by remember { mutableStateOf<RatingsPayload.WaitingVisit?>(null) }

    // Fetches the ratings payload and keeps the loading and error state in step.
    suspend fun load() {
        // Set before every reload, but the spinner shows only while data is null, so a reload
        // after a submit keeps the old content on screen.
        loading = true
        // Error is cleared only on success, and a failed reload keeps the earlier data, so its
        // message is not shown while that data exists.
        try { data = ManageRepo.ratings(); error = null }
        catch (e: Exception) { error = e.message ?: "Couldn't load ratings." }
        finally { loading = false }
    }

    // The Unit key runs the first load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    note?.let {
        AlertDialog(onDismissRequest = { note = null },
            confirmButton = { TextButton(onClick = { note = null }) { } },
            title = { },
            text = { Text(it, color = MFA.ink2, fontSize = 13.sp) },
            containerColor = MFA.card,
        )
    }

    reviewing?.let { visit ->
        LeaveReviewDialog(
            visit = visit,
            onDismiss = { reviewing = null },
            onSubmit = { review -> scope.launch {
                // Reads the state again inside the coroutine, so nothing is sent if the dialog was
                // dismissed before it ran.
                val current = reviewing ?: return@launch
                // The dialog closes only on success; on failure it stays open and the note alert
                // appears with the error.
                try { ManageRepo.leaveReview(current.visitId, review); reviewing = null; note = "Review submitted. Thanks!" }
                catch (e: Exception) { note = e.message ?: "Couldn't submit your review." }
                // Runs after success and failure alike, so the lists match the server either way.
                load()
            } },
        )
    }

    marking?.let { visit ->
        MarkClientDialog(
            visit = visit,
            onDismiss = { marking = null },
            onSubmit = { received -> scope.launch {
                // Same re-check as the review submit.
                val current = marking ?: return@launch
                try { ManageRepo.markClient(current.visitId, received); marking = null; note = "Saved. They'll be told to rate you." }
                catch (e: Exception) { note = e.message ?: "Couldn't save that." }
                load()
            } },
        )
    }

    ManageScaffold(title = "Ratings", onBack = onBack) {
        // Branches are tried in order: a reload with data present skips the spinner and error
        // branches and shows the existing content.
        when {
            loading && data == null -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(22.dp), color = MFA.brand, strokeWidth = 2.dp)
            }
            error != null && data == null -> ErrorState(error!!) { scope.launch { load() } }
            data?.isShop == true -> ShopSide(data!!, onOpenReviews, { marking = it })
            data != null -> ClientSide(data!!, onLeave = { reviewing = it })
        }
        Spacer(Modifier.height(24.dp))
    }
}
