/*
 * Two Compose screens, one for adding a salon or artist by handle and one for showing and sharing
 * the user's own code. On the add screen, the scanner result and the typed handle both go through
 * the same local find function, which calls Api.findShop in a coroutine and either passes the
 * result to onFound or shows the exception message. The QR screen loads Api.myQr once, then shows
 * the image, name and handle. Its share button sends the link through a chooser, and its copy
 * button puts the handle on the clipboard and briefly shows a confirmation.
 */
package com.draledex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The Add a salon or artist screen. */
@Composable
fun AddShopScreen(onFound: (FoundShop) -> Unit, onBack: () -> Unit) {
    // The context is used to create the ML Kit scanner client.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy and error are remembered state, shared by the scan path and the typed path.
    var handle by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun find(text: String) {
        // Trimming means " @anna " is looked up as "@anna". Text that is only whitespace becomes
        // empty and is dropped by the guard below.
        val h = text.trim()
        // Returning while busy stops a second lookup from starting once one is already running.
        if (h.isEmpty() || busy) return
        scope.launch {
            busy = true; error = null
            // onFound is called only when findShop returns. Any exception is caught, and its
            // message becomes the shown error.
            try { onFound(Api.findShop(h)) } catch (e: Exception) { error = e.message }
            // busy is cleared after both success and failure, which enables the Find action again.
            busy = false
        }
    }

    fun scan() {
        // Clearing the old error first means a failed scan shows only the scanner's own message.
        error = null
        // The scanner is limited to QR codes, so other barcode formats are not reported.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        GmsBarcodeScanning.getClient(context, options).startScan()
            .addOnSuccessListener { res ->
                val raw = res.rawValue
                // A scan with no raw text is ignored. Any other scanned text is looked up exactly
                // as a typed handle would be, including the trim and busy checks.
                if (raw != null) find(raw)
            }
            .addOnFailureListener { error = "This phone can't scan codes here — type their handle instead." }
    }

    ManageScaffold("Add a salon or artist", onBack) {
        Text(
            "Every salon and artist on Made For Artist has their own code and handle. Scan it, or type it, and they are added to your places.",
            color = MFA.ink2, fontSize = 14.sp
        )

        PrimaryButton("Scan their QR code", busy = busy, onClick = { scan() })

        Text("Or type their handle", color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = handle, onValueChange = { handle = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("@handle") },
                shape = RoundedCornerShape(MFA.radiusSm),
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { find(handle) }),
                colors = manageFieldColors(),
            )
            // Find is clickable only when no lookup is running and the field is not blank. While
            // busy it shows an ellipsis, and it is greyed out while the field is blank.
            Text(
                if (busy) "…" else "Find",
                modifier = Modifier.clip(CircleShape).clickable(enabled = !busy && !handle.isBlank()) { find(handle) }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                color = if (handle.isBlank()) MFA.inkMuted else MFA.brand,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
        }

        // The error line appears only while error is non-null.
        error?.let { Text(it, color = MFA.danger, fontSize = 13.sp) }
    }
}

/** The QR code & link screen: shows the user's own code and lets them share their link or copy their handle. */
@Composable
fun MyQrScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var data by remember { mutableStateOf<MyQr?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var copied by remember { mutableStateOf(false) }

    // Keyed on Unit, this runs once when the screen enters composition. The result fills data, and
    // a failure fills error instead.
    LaunchedEffect(Unit) {
        try { data = Api.myQr() } catch (e: Exception) { error = e.message }
    }
    // Keyed on copied, this restarts whenever the flag changes. After a copy it waits 1600 ms and
    // then resets the label. A second tap while copied is still true does not change the key, so
    // the label returns 1600 ms after the first tap.
    LaunchedEffect(copied) { if (copied) { delay(1600); copied = false } }

    ManageScaffold("QR code & link", onBack) {
        // Copying the delegated state into a local val allows the null check to smart-cast it for
        // the whole block.
        val qr = data
        if (qr != null) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(MFA.radius))
                    .background(MFA.card)
                    .border(1.dp, MFA.line, RoundedCornerShape(MFA.radius))
                    .padding(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The image takes 85% of the card's width and is kept square.
                RemoteImage(qr.qr, Modifier.fillMaxWidth(0.85f).aspectRatio(1f), ContentScale.Fit)
                Text(qr.name, color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(qr.handle, color = MFA.brand, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }

            PrimaryButton("Share your link", onClick = {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, qr.name)
                    // With name "Anna" and a link, the text reads "Book with Anna: " followed by
                    // the link. The name also serves as the subject.
                    putExtra(Intent.EXTRA_TEXT, "Book with ${qr.name}: ${qr.link}")
                }
                context.startActivity(Intent.createChooser(send, "Share your link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            })

            Text(
                if (copied) "✓ Copied" else "Copy your handle",
                modifier = Modifier.fillMaxWidth().clip(CircleShape).background(MFA.card)
                    .border(1.dp, MFA.line, CircleShape)
                    .clickable {
                        // Only the plain handle text is copied, with the clip label "Handle".
                        val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clip.setPrimaryClip(ClipData.newPlainText("Handle", qr.handle))
                        copied = true
                    }
                    .padding(vertical = 12.dp),
                color = MFA.brand, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )

            Text(
                "Clients scan this with their phone camera to reach your booking page, or in the app to add you to their places. They can also type ${qr.handle}. To print a counter card, open QR code & link on the website.",
                color = MFA.ink2, fontSize = 12.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        } else if (error != null) {
            // The fallback to an empty string is needed because the delegated error cannot be
            // smart-cast after its null check.
            Text(error ?: "", color = MFA.danger, fontSize = 13.sp)
        } else {
            // The spinner shows only while neither data nor error has been set.
            Box(modifier = Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MFA.brand)
            }
        }
    }
}
