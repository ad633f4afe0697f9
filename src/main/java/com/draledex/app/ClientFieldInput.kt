/*
 * Wraps onClientsInput as a one-argument function of the typed text, binding the coroutine scope
 * and the seven form states once, when the object is built.
 */
package com.draledex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ClientFieldInput(
    private val scope: CoroutineScope,
    private val client: MutableState<String>,
    private val clientId: MutableState<String?>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val location: MutableState<String>,
    private val address: MutableState<String>,
    private val notes: MutableState<String>,
) : (String) -> Unit {
  /**
   * Every call passes the same captured states, so all input events act on one shared set of form
   * values.
   */
  override fun invoke(text: String) =
      onClientsInput(scope, client, clientId, phone, email, location, address,
      notes, text)
}
