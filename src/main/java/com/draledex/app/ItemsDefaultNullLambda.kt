/*
 * Function object that ignores its argument and always returns null.
 */
package com.draledex.app

class ItemsDefaultNullLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
