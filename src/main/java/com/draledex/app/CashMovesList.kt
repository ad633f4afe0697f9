/*
 * Lists a register's cash moves, tagging negative amounts "Out" and zero or positive amounts "In"
 * before each label.
 */
package com.draledex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Every cash move on this register, with top-ups marked "In" and payouts
 * marked "Out".
 */
@Composable
internal fun ColumnScope.CashMovesList(register: CashRegister) {
    register.moves.forEach { (label, cents) ->
        val tag = if (cents < 0) "Out · " else "In · "
        CashLine(tag + label, cents)
    }
}
