/*
 * Builds the signup form as one composable that holds every answer in saveable state and hands
 * them all to signupSubmit when Create is tapped. The account type drives the layout: "customer"
 * hides the business picker, business fields and trade chips, while choosing "artist" or
 * "business" also sets the team type to "solo" or "salon". Trades load once through loadTrades
 * into two shared state holders, which SignupScreenTradesColumn also receives along with the
 * coroutine scope. visibleTrades trims the chip list to the first TRADE_PREVIEW entries plus any
 * already chosen, and tradeSummary turns the chosen slugs into one sentence.
 */
package com.draledex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// How many trades show before the shop asks to see them all.
private const val TRADE_PREVIEW = 10

/**
 * Self-serve signup: an artist, a salon team, or a free customer account.
 * A pending social handoff replaces the email + password credentials.
 */
@Composable
fun SignupScreen(
    session: SessionViewModel,
    // Which account type the form opens on; "customer" opens on the free tier.
    initialAccountType: String = "artist",
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // rememberSaveable keeps the value across configuration changes, and initialAccountType is
    // read only on first composition, so a later change to that argument does not move the form.
    val accountTypeState = rememberSaveable {
        mutableStateOf(initialAccountType)
    }
    var accountType by accountTypeState
    val businessNameState = rememberSaveable { mutableStateOf("") }
    var businessName by businessNameState
    // Solo unless they pick the salon option.
    val typeState = rememberSaveable {
        // Seeded from the same argument so a form opening on "business" starts as "salon"; any
        // other value, "customer" included, starts as "solo".
        mutableStateOf(if (initialAccountType == "business") "salon" else "solo")
    }
    var type by typeState
    val ownerNameState = rememberSaveable { mutableStateOf("") }
    val emailState = rememberSaveable { mutableStateOf("") }
    var email by emailState
    val passwordState = rememberSaveable { mutableStateOf("") }
    var password by passwordState
    // What the business is for; several can be chosen at once.
    val categoriesState = rememberSaveable { mutableStateOf(setOf<String>()) }
    var categories by categoriesState
    // busy and error use plain remember, so after a configuration change they reset to idle with
    // no message, unlike the saveable form fields.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val showAllTrades = rememberSaveable { mutableStateOf(false) }

    // The holders themselves, not their values, are passed on, so loadTrades and
    // SignupScreenTradesColumn write into the same state this screen reads.
    val trades = remember { mutableStateOf(listOf<TradeCategory>()) }
    val tradesFailed = remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs each time the screen enters composition; the isEmpty check skips
    // a reload when the list is already filled.
    LaunchedEffect(Unit) {
        if (trades.value.isEmpty()) loadTradesOnce(tradesFailed, trades)
    }

    // System back goes to onBack, the same exit as the header back button and the "Sign in" row.
    BackHandler { onBack() }

    val handoff = session.pendingSignupHandoff
    val isCustomer = accountType == "customer"
    // For example, an artist with name "Lux", one category, no handoff, email "a@b" and a
    // 7-character password gets false, while an 8-character password gives true. A customer skips
    // the name and category checks, and !busy keeps the button off while a request is running.
    val canSubmit = (isCustomer || (
        businessName.isNotBlank() && categories.isNotEmpty()
    )) && (
        // A social handoff needs no password; everyone else picks one of at
        // least 8 characters.
        (handoff != null && email.contains("@")) ||
            (handoff == null && email.contains("@") && password.length >= 8)
    ) && !busy

    ManageScaffold(
        title = if (isCustomer) "Create your account" else "Create your business",
        onBack = onBack,
    ) {
        // Customers never see this picker; they get back to it only through the switch row further
        // down.
        if (!isCustomer) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "What brings you here?",
                    color = MFA.ink2, fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    listOf(
                        Triple("artist", "I'm an artist", "Only me"),
                        Triple("business", "We're a salon", "A team"),
                    ).forEach { (value, title, sub) ->
                        val sel = accountType == value
                        Column(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(MFA.radiusSm))
                                .background(
                                    if (sel) MFA.champagne else MFA.card,
                                )
                                .border(
                                    if (sel) 1.4.dp else 1.dp,
                                    if (sel) MFA.goldLine else MFA.line,
                                    RoundedCornerShape(MFA.radiusSm),
                                )
                                .clickable {
                                    // accountType and type are always set together here, so artist
                                    // pairs with solo and business with salon.
                                    accountType = value
                                    type = if (value == "business") "salon" else "solo"
                                }
                                .padding(8.dp, 14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Text(title,
                                color = MFA.ink, fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold)
                            Text(sub, color = MFA.ink2, fontSize = 11.sp)
                        }
                    }
                }
            }
        }

        if (!isCustomer) {
            MfaCard {
                SignupCardContent(businessNameState, accountTypeState)(this)
            }
        }

        if (!isCustomer) {
            MfaCard {
                SignupScreenTradesColumn(scope, trades, showAllTrades, tradesFailed, categoriesState)
            }
        }

        // --- The owner -------------------------------------------------
        MfaCard {
            // handoff != null tells SignupFields a social handoff is active, and canSubmit then
            // ignores the password.
            SignupFields(ownerNameState, emailState, isCustomer, handoff != null, passwordState)
        }

        // One-tap sign-in buttons, hidden once a social handoff is already in
        // progress.
        if (handoff == null) {
            MfaCard {
                SignupSocialButtons(session, context)
            }
        }

        // Shows the last submit failure, or nothing while error is null.
        Banner(message = error)

        // What the account costs, plus links to switch account type or sign in.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(MFA.radiusSm))
                .background(MFA.skyCard)
                .border(
                    1.dp,
                    MFA.goldFill.copy(alpha = 0.55f),
                    RoundedCornerShape(MFA.radiusSm),
                ),
        ) {
            Text(
                if (isCustomer) {
                    "Free, and always will be — clients never pay to use Made For Artist."
                } else {
                    "You start on Artist FREE — no card, nothing to pay."
                },
                color = MFA.ink2, fontSize = 12.sp,
                modifier = Modifier.padding(15.dp, 11.dp),
            )
            HorizontalDivider(color = MFA.line)
            // Switch between a business and a free customer account.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Going back to a business always lands on artist and solo, not on a salon
                        // picked earlier. Going to customer leaves type as it was, and it is still
                        // passed to submit.
                        if (isCustomer) {
                            accountType = "artist"; type = "solo"
                        } else {
                            accountType = "customer"
                        }
                    }
                    .padding(15.dp, 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text(
                    if (isCustomer) "Taking bookings yourself?" else "Here to book, not to be booked?",
                    color = MFA.ink2, fontSize = 12.5.sp,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Text(
                    if (isCustomer) "Set up a business" else "Free account",
                    color = MFA.brand, fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            HorizontalDivider(color = MFA.line)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onBack() }
                    .padding(15.dp, 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("Already have an account?", color = MFA.ink2, fontSize = 12.5.sp)
                Text("Sign in", color = MFA.brand, fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold)
            }
        }

        PrimaryButton(
            text = if (busy) "Creating…" else "Create",
            enabled = canSubmit,
            busy = busy,
            onClick = {
                scope.launch {
                    // signupSubmit sets busy and clears the old message before the call, so it
                    // does not linger beside "Creating…"; a failure becomes the banner text, and
                    // clearing busy re-enables the button, provided canSubmit still holds.
                    signupSubmit(
                        isCustomer, handoff, session, busyState, errorState, accountTypeState,
                        businessNameState, typeState, ownerNameState, emailState, passwordState, categoriesState,
                    )
                    // Signed in, sign-up is over: a later sign-out shows the login.
                    if (session.me != null) onBack()
                }
            },
        )

        Spacer(Modifier.height(24.dp))
    }
}

internal suspend fun loadTrades(
    tradesFailed: MutableState<Boolean>,
    trades: MutableState<List<TradeCategory>>,
) {
    // The flag is reset before every attempt so a new try does not start out showing the old
    // failure.
    tradesFailed.value = false
    try {
        // Every trade gets a chip; Other sorts last.
        val all = Api.tradeCategories()
        // Both filters keep the server's order, so [Other, Nails, Hair] becomes [Nails, Hair,
        // Other]. If the call throws, trades keeps its previous value and only tradesFailed
        // changes.
        trades.value = all.filter { !it.isOther } + all.filter { it.isOther }
    } catch (_: Exception) {
        tradesFailed.value = true
    }
}

/**
 * The trade chips, wrapping onto further rows as needed.
 */
@Composable
internal fun TradePicker(
    trades: List<TradeCategory>,
    chosen: Set<String>,
    onToggle: (String) -> Unit,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // Each chip is labelled by name but selected and toggled by slug.
        trades.forEach { t ->
            TradeChip(t.name, chosen.contains(t.slug)) { onToggle(t.slug) }
        }
    }
}

/**
 * The trades to draw — just the first few until the shop asks to see the
 * rest, with anything they have already ticked always kept on screen so the
 * choice can't vanish.
 */
internal fun visibleTrades(
    trades: List<TradeCategory>,
    chosen: Set<String>,
    showAll: Boolean,
): List<TradeCategory> {
    // For example, with 14 trades and the 12th one chosen, the result is the first 10 plus that
    // 12th, making 11. With showAll set, or 10 trades or fewer, the whole list comes back as it
    // is.
    if (showAll || trades.size <= TRADE_PREVIEW) return trades
    val top = trades.take(TRADE_PREVIEW)
    // The set of slugs already in the first ten stops a chosen trade among them from being added a
    // second time.
    val have = top.map { it.slug }.toSet()
    return top + trades.filter { chosen.contains(it.slug) && it.slug !in have }
}

/**
 * One line naming what was set up, built from the trades they chose,
 * e.g. "Set up for braiding and waxing."
 */
internal fun tradeSummary(trades: List<TradeCategory>, chosen: Set<String>): String {
    // Names follow the order of trades, not the order they were ticked, and chosen slugs with no
    // matching trade are dropped.
    val names = trades.filter { chosen.contains(it.slug) }.map { it.name }
    // When nothing is chosen the result is an empty string, not a sentence.
    if (names.isEmpty()) return ""
    // ["Braiding", "Waxing", "Lashes"] gives "Braiding, Waxing and Lashes", with no comma before
    // "and".
    val joined = if (names.size == 1) names[0]
        else names.dropLast(1).joinToString(", ") + " and " + names.last()
    return "Set up for $joined."
}
