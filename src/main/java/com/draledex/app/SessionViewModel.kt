/*
 * Keeps the sign-in state as Compose snapshot state so screens recompose when it changes. It
 * starts at Loading and settles to SignedIn or SignedOut after the launch-time restore. Every
 * session change goes through the single state property, and me is read from it rather than
 * stored. Callers must set the two plain flags, pendingLink and pendingSignupProvider, before a
 * social handoff arrives, and the next redeemSocial call (or a sign-in page's error) consumes them.
 */
package com.draledex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Whether the artist is signed in. Restored with a single Api.me() call on launch.
 */
class SessionViewModel : ViewModel() {

    /**
     * Only the initial value is Loading, since restore never sets it back, so Loading means the
     * first restore has not finished.
     */
    sealed interface State {
        data object Loading : State
        data class SignedIn(val me: Me) : State
        data object SignedOut : State
    }

    /**
     * A provider id that the next social handoff connects to the artist's
     * *current* account instead of signing in.
     */
    var pendingLink: String? = null

    /**
     * Set when the artist starts a provider signup: the next social handoff is
     * kept in [pendingSignupHandoff] for the signup form instead of signing in.
     */
    var pendingSignupProvider: String? = null

    /**
     * With a private setter, outside code can change the session only through the methods below.
     */
    var state by mutableStateOf<State>(State.Loading)
        private set

    /** A one-line notice for the user, or null. */
    var banner by mutableStateOf<String?>(null)

    /**
     * Starts restoring at construction, so state leaves Loading without any caller asking.
     */
    init { restore() }

    /** Applies the signed-in account's palette whenever it changes. */
    init {
        viewModelScope.launch {
            // snapshotFlow re-reads me whenever state changes and emits only when the palette
            // differs from the last one, including null while no one is signed in.
            snapshotFlow { me?.uiPalette }.collect { palette ->
                MFA.choosePalette(palette)
            }
        }
    }

    /** The handoff held back for the signup form, see [pendingSignupProvider]. */
    var pendingSignupHandoff by mutableStateOf<String?>(null)

    /** Incremented whenever a provider gets connected to the current account. */
    var linkedChanged by mutableIntStateOf(0)
        private set

    val me: Me? get() = (state as? State.SignedIn)?.me

    fun restore(): Job = viewModelScope.launch {
        // Only an unreachable server puts its message in banner, and any other exception falls
        // silently to SignedOut.
        state = try {
            val m = Api.me()
            if (m.loggedIn) State.SignedIn(m) else State.SignedOut
        } catch (e: Api.Unreachable) {
            banner = e.message
            State.SignedOut
        } catch (e: Exception) {
            State.SignedOut
        }
    }

    /** Returns normally on success, throws [Api.Failure] with a human message. */
    suspend fun signIn(email: String, password: String, remember: Boolean = true) {
        val m = Api.login(email, password, remember)
        // A reply without a session is turned into a Failure, so callers handle it the same way as
        // a server error.
        if (!m.loggedIn) throw Api.Failure("Email or password is incorrect.")
        state = State.SignedIn(m)
    }

    /**
     * Exchanges a social handoff. Three outcomes:
     *
     *  - [pendingSignupProvider] set → the handoff is kept for the signup form.
     *  - [pendingLink] set → the provider is attached to the current account
     *    instead of signing in.
     *  - neither → sign in with the handoff.
     */
    fun redeemSocial(handoff: String): Job = viewModelScope.launch {
        // Signup wins over linking, and pendingLink is left untouched in that case.
        if (pendingSignupProvider != null) {
            pendingSignupProvider = null
            pendingSignupHandoff = handoff
            return@launch
        }

        // Reads and clears pendingLink in one step, so even a failed link does not make the next
        // handoff link again.
        val linking = pendingLink.also { pendingLink = null }
        if (linking != null) {
            try {
                Api.linkSocial(linking, handoff)
                banner = "Connected."
                // Bumped only after linkSocial returns, which is once per successful connection.
                linkedChanged++
            } catch (e: Exception) {
                banner = e.message ?: "Could not connect that."
            }
            return@launch
        }

        try {
            val m = Api.socialRedeem(handoff)
            // A signed-out reply keeps the current state and only sets banner.
            if (m.loggedIn) state = State.SignedIn(m) else banner = "Could not sign you in."
        } catch (e: Exception) {
            banner = e.message ?: "Could not sign you in."
        }
    }

    /** Adopt an already established session. */
    fun adopt(me: Me) { state = State.SignedIn(me) }

    /** Drops the session locally without calling the server. */
    fun forget() { state = State.SignedOut }

    fun signOut(): Job = viewModelScope.launch {
        // state becomes SignedOut only once logout has returned.
        Api.logout()
        state = State.SignedOut
    }

    /** Re-reads the account while signed in; failures are ignored. */
    fun refresh(): Job = viewModelScope.launch {
        // Does nothing while Loading or SignedOut, so a refresh can never sign anyone in.
        if (state !is State.SignedIn) return@launch
        // An exception or a logged-out reply leaves the current SignedIn value unchanged.
        runCatching { Api.me() }.getOrNull()?.takeIf { it.loggedIn }?.let {
            state = State.SignedIn(it)
        }
    }
}
