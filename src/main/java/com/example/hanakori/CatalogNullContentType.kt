/*
 * A content-type function for the catalog grid that files every title under the same null type.
 */
package com.example.hanakori

/**
 * Always returns null for any item, including null; the argument is never read.
 */
internal object CatalogNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
