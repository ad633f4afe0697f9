/*
 * Shared Compose pieces for the app's screens, all styled from the MFA theme values. RemoteImage
 * loads pictures through loadRemoteImage on the IO dispatcher and stores them in a file-wide LruCache
 * keyed by URL. With LruCache's default size of one per entry, that cache holds 40 bitmaps, so a
 * URL shown again renders from memory. Avatar reuses RemoteImage, and BookingRow builds on MfaCard
 * and StatusBadge, so changes to those pieces also change every booking row.
 */
package com.draledex.app

import android.util.LruCache
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// In-memory cache of decoded remote images, keyed by URL.
private val imageCache = object : LruCache<String, ImageBitmap>(40) {}

/** Card surface: card background with a hairline border, no drop shadow. */
@Composable
fun MfaCard(modifier: Modifier = Modifier, padding: Dp = MFA.pad, content: @Composable ColumnScope.() -> Unit) {
    // The modifiers apply in order: the caller's modifier, full width, the clip, then the
    // background, so the fill gets rounded corners. The border uses the same shape, and padding
    // comes last so content sits inside the border.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MFA.radius))
            .background(MFA.card)
            .border(1.dp, MFA.line, RoundedCornerShape(MFA.radius))
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, busy: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // Busy counts as disabled, so taps are ignored while an action runs and onClick cannot fire
    // twice.
    val active = enabled && !busy
    val shape = RoundedCornerShape(26.dp)
    // The caller's modifier comes first, and full width and the 52dp height are then always
    // applied on top of it.
    val base = modifier.fillMaxWidth().height(52.dp)
    // While active: a brand-coloured shadow halo, then the brand gradient with a
    // gloss overlay on top, all inside the rounded clip.
    val m = base
        .then(if (active) Modifier.shadow(10.dp, shape, ambientColor = MFA.brand, spotColor = MFA.brand) else Modifier)
        .clip(shape)
        .then(if (active) Modifier.background(MFA.brandGradient) else Modifier)
        .then(if (active) Modifier.background(MFA.glossOverlay) else Modifier)
    // The container is transparent so the gradient painted by the modifier shows through. When
    // inactive there is no gradient, and Button paints disabledContainerColor, which is the brand
    // colour at 45% alpha.
    Button(
        onClick = onClick,
        modifier = m,
        enabled = active,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
            disabledContainerColor = MFA.brand.copy(alpha = 0.45f),
            disabledContentColor = Color.White
        )
    ) {
        // The spinner and a 9dp gap come before the label in the button's row, so the text shifts
        // right while busy.
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp).padding(end = 0.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(9.dp))
        }
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun StatusBadge(status: String) {
    // Known status codes map to a label, text colour and background. Any other code, such as
    // "rescheduled", is shown as "Rescheduled" in neutral colours, and an empty string stays
    // empty.
    val (label, ink, bg) = when (status) {
        "confirmed"  -> Triple("Confirmed", MFA.ok, MFA.okBg)
        "pending"    -> Triple("Pending", MFA.warn, MFA.warnBg)
        "cancelled"  -> Triple("Cancelled", MFA.danger, MFA.dangerBg)
        "no_show"    -> Triple("No-show", MFA.danger, MFA.dangerBg)
        "completed"  -> Triple("Completed", MFA.ink2, MFA.tint)
        else         -> Triple(status.replaceFirstChar { it.uppercase() }, MFA.ink2, MFA.tint)
    }
    Text(
        label,
        modifier = Modifier.clip(CircleShape).background(bg).padding(horizontal = 9.dp, vertical = 4.dp),
        color = ink, fontSize = 11.sp, fontWeight = FontWeight.SemiBold
    )
}

/** Loads a remote image off the main thread (no Coil/Glide dependency). */
@Composable
fun RemoteImage(url: String?, modifier: Modifier = Modifier, scale: ContentScale = ContentScale.Crop) {
    // Keying remember on url resets the state whenever the URL changes. Seeding from the cache
    // lets a cached image appear on the first frame without a load.
    val bitmap = remember(url) { mutableStateOf<ImageBitmap?>(url?.let { imageCache[it] }) }
    // The failure flag is also per URL, so a new URL clears an earlier dash.
    val failed = remember(url) { mutableStateOf(false) }
    // Keyed on url, the effect is cancelled and relaunched when the URL changes, so an older load
    // cannot overwrite a newer image.
    LaunchedEffect(url) {
        // A null or empty URL never loads and leaves only the tinted box, without the dash. A
        // cache hit needs no load.
        if (url.isNullOrEmpty() || bitmap.value != null) return@LaunchedEffect
        // Decoding runs off the main thread, and a null result means the load failed.
        val decoded = withContext(Dispatchers.IO) { loadRemoteImage(url) }
        // Only successes are cached, so a failed URL is tried again whenever this state is
        // recreated.
        if (decoded != null) { imageCache.put(url, decoded); bitmap.value = decoded } else failed.value = true
    }
    // The tint is the placeholder while loading and shows around images that do not fill the box.
    Box(modifier.background(MFA.tint), contentAlignment = Alignment.Center) {
        // With no bitmap, a dash appears only after a failure; during loading the box stays empty.
        bitmap.value?.let {
            Image(bitmap = it, contentDescription = null, contentScale = scale, modifier = Modifier.fillMaxSize())
        } ?: if (failed.value) Text("—", color = MFA.inkMuted, fontSize = 18.sp) else {}
    }
}

/** Circular avatar: remote image, else a brand-tinted monogram. */
@Composable
fun Avatar(url: String?, name: String, size: Dp = 44.dp) {
    // Only a non-empty URL uses the remote image, and the circular clip comes from the modifier
    // passed in.
    if (!url.isNullOrEmpty()) {
        RemoteImage(url, Modifier.size(size).clip(CircleShape))
    } else {
        Box(
            Modifier.size(size).clip(CircleShape).background(MFA.brand.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            // The monogram is the first character uppercased, sized at 40% of the diameter: at the
            // default 44dp that is 17.6sp. An empty name shows nothing.
            Text(
                name.take(1).uppercase(), color = MFA.brand, fontSize = (size.value * 0.4f).sp,
                fontWeight = FontWeight.SemiBold, fontFamily = MFA.display
            )
        }
    }
}

@Composable
fun EmptyState(title: String, message: String? = null) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 44.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = MFA.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = MFA.display)
        // The spacer is added only with a message, so a title alone has no trailing gap.
        if (message != null) { Spacer(Modifier.height(7.dp)); Text(message, color = MFA.ink2, fontSize = 14.sp, textAlign = TextAlign.Center) }
    }
}

@Composable
fun ErrorState(message: String, retry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = MFA.ink2, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        // Only the "Try again" text is clickable, not the whole column.
        Text("Try again", color = MFA.brand, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable { retry() })
    }
}

@Composable
fun StatTile(value: String, label: String, modifier: Modifier = Modifier, valueColor: Color = MFA.ink) {
    Column(
        modifier.clip(RoundedCornerShape(MFA.radiusSm)).background(MFA.card)
            .border(1.dp, MFA.line, RoundedCornerShape(MFA.radiusSm)).padding(13.dp)
    ) {
        // Single lines keep tiles placed side by side the same height whatever the text length.
        Text(value, color = valueColor, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(3.dp))
        Text(label, color = MFA.ink2, fontSize = 12.sp, maxLines = 1)
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = MFA.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
}

@Composable
fun BookingRow(booking: Booking, showCustomer: Boolean = true, onClick: (() -> Unit)? = null) {
    // A row gets click handling and a ripple only when a handler is given.
    val m = if (onClick != null) Modifier.clickable { onClick() } else Modifier
    MfaCard(modifier = m, padding = 13.dp) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the time take the leftover width, pushing the badge to the end. A
            // null time shows as blank.
            Text(booking.when_ ?: "", color = MFA.brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            StatusBadge(booking.status)
        }
        Spacer(Modifier.height(6.dp))
        Text(booking.service ?: "Appointment", color = MFA.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(5.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Customer-facing lists pass showCustomer = false to show the artist instead, and a
            // missing name shows blank.
            Text(if (showCustomer) booking.customerName ?: "" else booking.artistName ?: "",
                color = MFA.ink2, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // The duration and its gap appear only for positive minutes, so zero leaves just the
            // price.
            if (booking.minutes > 0) { Text("${booking.minutes} min", color = MFA.inkMuted, fontSize = 12.sp); Spacer(Modifier.width(10.dp)) }
            Text(booking.price, color = MFA.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Pill toggle for trade categories. */
@Composable
fun TradeChip(title: String, selected: Boolean, onTap: () -> Unit) {
    // A selected chip gets a champagne fill, a thicker gold border, darker bold text and a
    // checkmark. The clip comes before clickable, so the ripple stays inside the pill.
    Row(
        Modifier
            .clip(CircleShape)
            .background(if (selected) MFA.champagne else MFA.card)
            .border(if (selected) 1.4.dp else 1.dp, if (selected) MFA.goldLine else MFA.line, CircleShape)
            .clickable { onTap() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(title, color = if (selected) MFA.brandD else MFA.ink2, fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        if (selected) Text("✓", color = MFA.brandD, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws a labelled text field, single-line unless singleLine is false. The caller owns the value and writes each edit back
 * through onChange, so the field shows nothing the caller did not store.
 */
@Composable
fun Field(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    placeholder: String = "",
    supporting: String = "",
    password: Boolean = false,
    singleLine: Boolean = true,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // An empty placeholder passes null, so no placeholder slot is drawn. A true password flag
        // masks the text with PasswordVisualTransformation.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            label = { Text(label, color = MFA.inkMuted) },
            placeholder = if (placeholder.isNotEmpty()) {
                { Text(placeholder, color = MFA.inkMuted) }
            } else null,
            singleLine = singleLine,
            enabled = enabled,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            shape = RoundedCornerShape(MFA.radiusSm),
            colors = manageFieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
        // The helper text under the field is drawn only when supporting is non-empty.
        if (supporting.isNotEmpty()) Text(supporting, color = MFA.inkMuted, fontSize = 11.sp)
    }
}

/** The colours of every text field on the manage screens. */
@Composable
fun manageFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = MFA.ink, unfocusedTextColor = MFA.ink,
    focusedContainerColor = MFA.card, unfocusedContainerColor = MFA.card,
    cursorColor = MFA.brand, focusedBorderColor = MFA.brand, unfocusedBorderColor = MFA.line,
)

/**
 * A pushed screen: a back chip, the title and an optional trailing action over a scrolling column.
 * The system back gesture goes to the same onBack as the chip.
 */
@Composable
fun ManageScaffold(
    title: String,
    onBack: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(MFA.bg).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "‹ Back",
                modifier = Modifier.clip(CircleShape).clickable(onClick = onBack).padding(horizontal = 10.dp, vertical = 6.dp),
                color = MFA.brand, fontSize = 15.sp, fontWeight = FontWeight.Medium,
            )
            Text(title, color = MFA.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f).padding(horizontal = 6.dp))
            trailing?.invoke()
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = MFA.pad).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** A message strip: red for an error, green otherwise; nothing when [message] is null. */
@Composable
fun Banner(message: String?, isError: Boolean = true) {
    if (message == null) return
    Text(
        message,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(MFA.radiusSm))
            .background(if (isError) MFA.dangerBg else MFA.okBg).padding(12.dp),
        color = if (isError) MFA.danger else MFA.ok, fontSize = 13.sp,
    )
}

/** A plain card around a column of content. */
@Composable
fun CardBox(content: @Composable ColumnScope.() -> Unit) = MfaCard(content = content)

/** A short explanatory line in muted ink. */
@Composable
fun Note(text: String) {
    Text(text, color = MFA.ink2, fontSize = 13.sp, modifier = Modifier.fillMaxWidth())
}

/** The small pictures that the manage screens put beside a message or on a button. */
enum class AppIconGlyph(val icon: ImageVector) {
    Alert(Icons.Filled.ErrorOutline),
    Arrow(Icons.Filled.Refresh),
}

/** A centred spinner over [label], shown while [show]; a pushed screen's first load. */
@Composable
fun ManageSplash(show: Boolean, label: String) {
    if (!show) return
    Column(Modifier.fillMaxWidth().padding(vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(Modifier.size(22.dp), color = MFA.brand, strokeWidth = 2.dp)
        Spacer(Modifier.height(12.dp))
        Text(label, color = MFA.ink2, fontSize = 14.sp)
    }
}

/** A centred glyph in a tinted circle of [size], a title, an optional caption and an action below. */
@Composable
fun ManageEmpty(glyph: AppIconGlyph, title: String, size: Dp, caption: String?, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(size).clip(CircleShape).background(MFA.tint), contentAlignment = Alignment.Center) {
            Icon(glyph.icon, null, Modifier.size(size * 0.45f), tint = MFA.brand)
        }
        Spacer(Modifier.height(14.dp))
        Text(title, color = MFA.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        if (caption != null) { Spacer(Modifier.height(6.dp)); Text(caption, color = MFA.ink2, fontSize = 13.sp, textAlign = TextAlign.Center) }
        Spacer(Modifier.height(16.dp))
        content()
    }
}

/** A brand-filled pill with an optional leading glyph; the whole pill is the touch target. */
@Composable
fun PillButton(title: String, leading: AppIconGlyph? = null, action: () -> Unit) {
    Row(
        Modifier.clip(CircleShape).background(MFA.brand).clickable(onClick = action).padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (leading != null) Icon(leading.icon, null, Modifier.size(16.dp), tint = Color.White)
        Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A checkbox row with a title and an optional subtitle; a tap anywhere on it toggles. */
@Composable
fun CheckRow(title: String, checked: Boolean, subtitle: String? = null, enabled: Boolean = true, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, { onToggle() }, enabled = enabled, colors = CheckboxDefaults.colors(checkedColor = MFA.brand))
        Column(Modifier.weight(1f)) {
            Text(title, color = MFA.ink, fontSize = 14.sp)
            if (subtitle != null) Text(subtitle, color = MFA.ink2, fontSize = 11.sp)
        }
    }
}
