/*
 * A stateless single function object that ignores its argument and always returns null.
 */
package com.draledex.app

internal object ClientListItemNullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
