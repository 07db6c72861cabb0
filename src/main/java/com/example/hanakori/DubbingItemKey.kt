/*
 * Maps a list index to a key by applying the key function to the DubbingOption at that index in
 * items.
 */
package com.example.hanakori

import com.example.hanakori.data.DubbingOption

internal class DubbingItemKey(
    private val key: Function1<DubbingOption, Any>,
    private val items: List<DubbingOption>
) : Function1<Int, Any> {
    /**
     * Returns dubbing list item key.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
