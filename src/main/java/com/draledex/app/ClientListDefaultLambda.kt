/*
 * A stateless single function object that ignores its argument and always returns null.
 */
package com.draledex.app

internal object ClientListDefaultLambda : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
