/*
 * Shows one booking's details, either as the shop sees them or as the client does, depending on
 * forShop, and lets the shop edit, delete or charge it. The passed booking is copied into local
 * state. Every edit, card charge or fee charge writes the returned booking back into that copy and
 * also reports it through onChanged. Each action follows the same order: a button sets an ask
 * flag, a dialog renders while that flag is true, and its confirm clears the flag and launches a
 * suspend helper in the screen's coroutine scope. The helpers report back only through callbacks
 * that set this screen's busy, note, error and state variables, and while editing is true the edit
 * form replaces everything else.
 */
package com.draledex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * forShop picks the shop's view over the client's. canCharge also gates both money cards, and
 * together with forShop it gates loading the owed amount.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppointmentDetailScreen(
  booking: Booking,
  forShop: Boolean = false,
  canCharge: Boolean = false,
  /** Shows the Change and Delete actions to the shop. */
  canEdit: Boolean = false,
  onChanged: (Booking) -> Unit = {},
  /** Shop: called after the appointment is deleted. */
  onDeleted: () -> Unit = {},
  onBack: () -> Unit,
) {
  // The context is handed to the pay sheet launcher.
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // opening is true while the pay sheet is being launched; it disables the pay button and changes
  // its label.
  // The holders are handed to the deposit panel, which sets them too.
  val openingState = remember { mutableStateOf(false) }
  val payErrorState = remember { mutableStateOf<String?>(null) }
  var opening by openingState
  var payError by payErrorState
  // Local copy of the booking, replaced after an edit or a charge.
  val currentState = remember(booking.id) { mutableStateOf(booking) }
  var current by currentState
  // b is read once per composition, so every card, dialog and launched call below sees the booking
  // that current held when it was built. Because current is keyed on booking.id, a booking with a
  // new id resets it, while one with the same id but changed fields leaves the local copy in
  // place.
  val b = current
  // The booking is loaded by its id, so a caller that has only the id (the calendar) gets it whole.
  LaunchedEffect(booking.id) { runCatching { Api.booking(booking.id) }.getOrNull()?.let { current = it } }
  // askFee, charging, feeNote and feeError belong to the fee card and its dialog. None of them is
  // keyed on the booking, so they keep their values if another booking is passed to the same
  // screen instance.
  var askFee by remember { mutableStateOf(false) }
  var charging by remember { mutableStateOf(false) }
  var feeNote by remember { mutableStateOf<String?>(null) }
  var feeError by remember { mutableStateOf<String?>(null) }
  // Money still owed on this appointment and the state of charging it.
  // The holders of money and of the charge states below are shared with PaymentSummary.
  val moneyState = remember { mutableStateOf<ChargeState?>(null) }
  var money by moneyState
  // askCharge opens the charge dialog, takingMoney is the busy flag chargeCard reports through
  // onBusy, and moneyNote holds its message.
  val askChargeState = remember { mutableStateOf(false) }
  val takingMoneyState = remember { mutableStateOf(false) }
  val moneyNoteState = remember { mutableStateOf<String?>(null) }
  var askCharge by askChargeState
  var takingMoney by takingMoneyState
  var moneyNote by moneyNoteState
  // Editing replaces this screen with the edit form.
  var editing by remember { mutableStateOf(false) }
  // Shop delete, confirmed in a dialog first.
  var askDelete by remember { mutableStateOf(false) }
  // Holds the text deleteAppointment reports when a delete fails; it is shown only in the shop
  // section.
  var deleteError by remember { mutableStateOf<String?>(null) }
  // Message from the last save, shown as a note.
  var savedNote by remember { mutableStateOf<String?>(null) }

  // The early return skips the scaffold and all three dialogs while the form is shown.
  if (editing) {
    // System back leaves the edit form rather than the appointment.
    BackHandler { editing = false }
    AppointmentEditScreen(
      booking = b,
      onBack = { editing = false },
      onSaved = { updated, message ->
        current = updated
        onChanged(updated)
        savedNote = message
        editing = false
      },
    )
    return
  }

  ManageScaffold(
    title = "Appointment",
    onBack = onBack,
    trailing = {
      if (forShop && canEdit) {
        Text(
          "Change",
          color = MFA.brand,
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
          modifier =
            Modifier.clip(CircleShape)
              .clickable { editing = true }
              .padding(horizontal = 10.dp, vertical = 6.dp),
        )
        Text(
          "Delete",
          color = MFA.danger,
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
          modifier =
            Modifier.clip(CircleShape)
              .clickable { askDelete = true }
              .padding(horizontal = 10.dp, vertical = 6.dp),
        )
      }
    },
  ) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
      Text(
        b.service ?: "Appointment",
        color = MFA.ink,
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
      )
      // A missing when_ shows an empty line rather than hiding the text.
      Text(b.when_ ?: "", color = MFA.ink2, fontSize = 15.sp)

      // Only "pending" gets the warning, and its wording depends on who is looking.
      if (b.status == "pending") {
        Text(
          if (forShop) "Waiting for you to accept it." else "Not final until they confirm it.",
          color = MFA.warn,
          fontSize = 12.sp,
        )
      }

      if (forShop) {
        // Chips are collected first so the FlowRow is composed only when at least one applies. For
        // example, a client who confirmed, with no card and no fee, gives a single chip.
        val chips = buildList {
          if (b.clientConfirmed) add("Client says they're coming" to MFA.ok)
          if (b.cardOnFile) add("Card on file" to MFA.brand)
          // A feeChargedCents of zero or below shows no chip.
          if (b.feeChargedCents > 0)
            add("Fee charged · ${money(b.feeChargedCents)}" to MFA.danger)
        }
        if (chips.isNotEmpty()) {
          FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
          ) {
            // Each pair destructures to the chip text and a colour, used for the text, a 12% fill
            // and a 40% border.
            chips.forEach { (label, color) ->
              Box(
                Modifier.clip(CircleShape)
                  .background(color.copy(alpha = 0.12f))
                  .border(1.dp, color.copy(alpha = 0.4f), CircleShape)
                  .padding(horizontal = 10.dp, vertical = 5.dp)
              ) {
                Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
              }
            }
          }
        }
        // These notes and the delete error render only in the shop branch; savedNote is set only
        // from the edit form, which only a shop can open.
        feeNote?.let { Note(it) }
        savedNote?.let { Note(it) }
        deleteError?.let { Text(it, color = MFA.danger, fontSize = 13.sp) }
      }

      // Money still owed on this appointment, with a way to charge it.
      if (forShop && canCharge) {
        // The load runs once per booking id and only while this branch is composed. money stays
        // null until LoadChargeStateAction stores a state, so the card is hidden until then.
        LaunchedEffect(b.id) { LoadChargeStateAction(b, moneyState).run() }
        money?.let { s ->
          // A money note keeps the card up, so the result of settling it in full still shows.
          if (s.dueCents > 0 || s.canCharge || moneyNote != null) {
            CardBox {
              Text(
                if (s.dueCents > 0) "They owe you" else "Settled",
                color = MFA.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
              )

              if (s.dueCents > 0) {
                Text(
                  money(s.dueCents) + if (s.depositCents > 0) " left to collect" else " for this booking",
                  color = MFA.ink,
                  fontSize = 13.sp,
                  fontWeight = FontWeight.SemiBold,
                )
                if (s.depositCents > 0)
                  Text(
                    money(s.depositCents) + " deposit was kept",
                    color = MFA.ink2,
                    fontSize = 12.sp,
                  )
                if (s.feeDueCents > 0)
                  Text(
                    "Missed-deadline fee: " + money(s.feeDueCents),
                    color = MFA.ink2,
                    fontSize = 12.sp,
                  )

                // Checks run in order: a chargeable card wins, then a missing cardId means no card
                // at all, and any other case is a card that can't be charged here. A null
                // cardLast4 leaves the ending blank.
                Text(
                  when {
                    s.canCharge -> "Charges the card ending ${s.cardLast4 ?: ""}, with their receipt emailed."
                    s.cardId == null -> "They have no card on file, so take this over the counter."
                    else -> "They haven't given your studio non-portal card details yet, so it can't be charged here."
                  },
                  color = MFA.ink2,
                  fontSize = 12.sp,
                )
              }

              // The payment block: what was taken, card-machine payments to record, the charge
              // button (it only sets askCharge; the dialog further down also requires dueCents
              // above zero before it opens) or the card request, and the money note.
              PaymentSummary(
                s, b, currentState, takingMoneyState, moneyNoteState, moneyState, onChanged, scope, askChargeState,
              )
            }
          }
        }
      }

      // A fee the client owes, with a button to charge it.
      val feeDue = b.feeDue
      // This card reads the booking's own feeDue rather than the loaded ChargeState, so it follows
      // whatever booking chargeFee hands back through onUpdated.
      if (forShop && canCharge && feeDue != null) {
        CardBox {
          Text(
            "${feeDue.label} due",
            color = MFA.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          Text(
            money(feeDue.cents),
            color = MFA.danger,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
          )
          Text(
            "They agreed to this — ${feeDue.agreedWording}. Charge them when they say they can't make it.",
            color = MFA.ink2,
            fontSize = 12.sp,
          )
          feeError?.let { Note(it) }
          PrimaryButton(
            if (charging) "Charging…" else "Charge ${money(feeDue.cents)}",
            enabled = !charging,
            busy = charging,
            onClick = { askFee = true },
          )
        }
      }

      // The pay card shows for shop and client alike whenever payUrl is non-empty.
      val payUrl = b.payUrl
      if (!payUrl.isNullOrEmpty()) {
        CardBox {
          Text(
            "You asked for ${b.quote?.let { money(it.proposedCents) } ?: "this"}",
            color = MFA.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          Text(
            "They owe you nothing until they agree to it here. No card is taken now.",
            color = MFA.ink2,
            fontSize = 13.sp,
          )
          payError?.let { Note(it) }
          PrimaryButton(
            text = if (opening) "Opening…" else "Pay or cancel",
            enabled = !opening,
            busy = opening,
            onClick = {
              opening = true
              payError = null
              scope.launch {
                // Suspends until the pay sheet reports an outcome. Only Complete leaves no
                // message; any other outcome is turned into text by QuoteFlow.explain.
                val outcome = QuoteFlow.openPaySheet(b, context)
                opening = false
                if (outcome != PayOutcome.Complete) payError = QuoteFlow.explain(outcome)
              }
            },
          )
          // The client may also cancel, after seeing what cancelling keeps.
          if (!forShop) CancelBookingButton(b) { current = it; onChanged(it) }
        }
      }

      // The client's deposit, when one is due and not yet paid.
      if (!forShop && b.depositCents > 0 && !b.depositPaid) {
        CardBox { DepositPaySection(b, scope, context, openingState, payErrorState) }
      }

      // The booking's own rows: service, client (shop), when, length, price, deposit, status.
      CardBox { BookingDetailsSection(b, forShop) }

      CardBox {
        // Rows appear in the order they are added, and most are added only when their value
        // exists.
        val items =
          buildList {
            if (b.duration != null) add("Duration" to b.duration)
            if (forShop) {
              val phone = b.customerPhone
              if (!phone.isNullOrEmpty()) add("Client phone" to phone)
              val notes = b.clientNotes
              if (!notes.isNullOrEmpty()) add("Their notes" to notes)
              val code = b.shortRef
              if (code != null)
                // Manual bookings show the code as is under "Booking ref"; others get a leading
                // "#" under "Ref".
                add(if (b.source == "manual") "Booking ref" to code else "Ref" to "#$code")
              // A past booking that isn't manual gets a fixed "Marked done" row.
              if (!b.upcoming && !b.isManual) add("In the past" to "Marked done")
            } else {
              val studio = b.shopName
              if (!studio.isNullOrEmpty()) add("Studio" to studio)
              // The client always gets a status row. An unlisted value has only its first letter
              // upper-cased, so "no_show" becomes "No_show".
              add(
                "Status" to
                  when (b.status) {
                    "confirmed" -> "Confirmed"
                    "pending" -> "Awaiting confirmation"
                    "cancelled" -> "Cancelled"
                    "awaiting_quote" -> "Waiting for a quote"
                    else -> b.status.replaceFirstChar { it.uppercase() }
                  }
              )
            }
            val ref = b.reference
            // The reference row is client-only and comes after the status row.
            if (!forShop && !ref.isNullOrEmpty()) add("Reference" to ref)
          }
        items.forEach { SummaryRow(it.first, it.second) }
      }

      // The artist card shows in both views whenever artistName is non-empty.
      if (!b.artistName.isNullOrEmpty()) {
        CardBox {
          Text(
            "With ${b.artistName}",
            color = MFA.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          Text("Contact them in the studio app.", color = MFA.ink2, fontSize = 13.sp)
        }
      }

      Spacer(Modifier.height(24.dp))
    }
  }

  // Confirm clears askDelete before launching, so the dialog closes at once. deleteAppointment
  // receives onDeleted and onBack and reports failure text into deleteError. The launch runs in
  // the screen's scope, so it is cancelled if this screen leaves composition.
  if (askDelete) {
    AlertDialog(
      onDismissRequest = { askDelete = false },
      confirmButton = {
        TextButton(
          onClick = {
            askDelete = false
            scope.launch { deleteAppointment(b, onDeleted, onBack) { deleteError = it } }
          }
        ) { Text("Delete") }
      },
      dismissButton = { TextButton(onClick = { askDelete = false }) { Text("Cancel") } },
      title = { Text("Delete this appointment?", color = MFA.ink) },
      text = {
        Text(
          "It's removed for good and won't show up anywhere — including for them. A balance they've already paid is returned, and any fee they were charged is charged again from their stored card, so no one loses out. You can undo this straight after, which puts it all back.",
          color = MFA.ink2,
          fontSize = 13.sp,
        )
      },
      containerColor = MFA.card,
    )
  }

  // money is copied into s so it can be smart-cast, and so the dialog and the chargeCard call use
  // the state as it was when the dialog was built.
  val s = money
  // All four conditions must hold. A newer state from onState with canCharge false or nothing due
  // closes the dialog even while askCharge is still set.
  if (s != null && askCharge && s.canCharge && s.dueCents > 0) {
    AlertDialog(
      onDismissRequest = { askCharge = false },
      confirmButton = {
        TextButton(
          onClick = {
            askCharge = false
            scope.launch {
              // chargeCard updates the owed state, busy flag and note through callbacks. onUpdated
              // writes a returned booking into the local copy and notifies the caller, and
              // onChanged is also passed on as is.
              chargeCard(
                booking = b,
                state = s,
                onState = { money = it },
                onBusy = { takingMoney = it },
                onNote = { moneyNote = it },
                onUpdated = {
                  current = it
                  onChanged(it)
                },
                onChanged = onChanged,
              )
            }
          }
        ) { Text("Charge") }
      },
      dismissButton = { TextButton(onClick = { askCharge = false }) { Text("Cancel") } },
      title = { Text("Charge ${money(s.dueCents)}?", color = MFA.ink) },
      text = {
        Text(
          "It goes on the card ending ${s.cardLast4 ?: ""}. Their receipt is emailed as soon as it goes through.",
          color = MFA.ink2,
          fontSize = 13.sp,
        )
      },
      containerColor = MFA.card,
    )
  }

  // Confirm before charging the fee.
  b.feeDue?.let { feeDue ->
    if (askFee) {
      // The fee dialog needs both askFee and a feeDue on the local copy. If chargeFee writes back
      // a booking with no feeDue, both this dialog and the fee card disappear.
      AlertDialog(
        onDismissRequest = { askFee = false },
        confirmButton = {
          TextButton(
            onClick = {
              askFee = false
              scope.launch {
                // chargeFee reports the charge state, busy, error and note through these setters.
                // onUpdated replaces the local copy and notifies the caller, as in the card charge above.
                chargeFee(
                  booking = b,
                  onChanged = onChanged,
                  onState = { money = it },
                  onBusy = { charging = it },
                  onError = { feeError = it },
                  onNote = { feeNote = it },
                  onUpdated = { current = it ; onChanged(it) },
                )
              }
            }
          ) { Text("Charge") }
        },
        dismissButton = { TextButton(onClick = { askFee = false }) { Text("Cancel") } },
        title = { Text("Charge the ${money(feeDue.cents)} ${feeDue.label}?", color = MFA.ink) },
        text = {
          Text(
            "It goes on their card on file. Their receipt is emailed as soon as it goes through.",
            color = MFA.ink2,
            fontSize = 13.sp,
          )
        },
        containerColor = MFA.card,
      )
    }
  }
}
