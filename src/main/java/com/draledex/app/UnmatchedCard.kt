/*
 * Holds an id, an amount in cents, a when_ string and a card string.
 */
package com.draledex.app

data class UnmatchedCard(val id: String, val cents: Int, val when_: String, val card: String)
