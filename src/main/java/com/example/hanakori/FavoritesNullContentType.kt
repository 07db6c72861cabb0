/*
 * A content-type function that files every item under one null type.
 */
package com.example.hanakori

/**
 * Always returns null, whatever item is given; the argument is never read.
 */
internal object FavoritesNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
