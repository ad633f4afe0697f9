/*
 * Function object that ignores its argument and always returns null.
 */
package com.draledex.app

class DiscoverNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
