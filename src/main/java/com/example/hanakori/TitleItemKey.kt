/*
 * Maps a list index to a key by applying key to the element of items at that index.
 */
package com.example.hanakori

internal class TitleItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * Returns title list item key.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
