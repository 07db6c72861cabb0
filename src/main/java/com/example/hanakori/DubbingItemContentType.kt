/*
 * Maps a list index to a content type by applying contentType to the DubbingOption at that index
 * in items. An index outside items throws.
 */
package com.example.hanakori

import com.example.hanakori.data.DubbingOption

internal class DubbingItemContentType(
    private val contentType: Function1<DubbingOption, Any?>,
    private val items: List<DubbingOption>
) : Function1<Int, Any?> {
    /**
     * Returns dubbing list item content type.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
