/*
 * Maps a favorites grid index to its key by applying key to items[index].
 */
package com.example.hanakori

internal class FavoritesItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
