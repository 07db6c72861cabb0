/*
 * Maps a favorites grid index to its content type by applying contentType to items[index].
 */
package com.example.hanakori

internal class FavoritesItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
