/*
 * Maps a grid index to its key by applying key to items[index].
 */
package com.example.hanakori

internal class CatalogItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
