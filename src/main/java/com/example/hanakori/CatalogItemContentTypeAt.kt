/*
 * Maps a grid index to its content type by applying contentType to items[index].
 */
package com.example.hanakori

internal class CatalogItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
