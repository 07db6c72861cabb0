/*
 * Adapts a per-item content-type function to an index lookup.
 */
package com.example.hanakori

import com.example.hanakori.data.TitleSummary

internal class ContentTypeAt(
    private val contentType: (TitleSummary) -> Any?,
    private val items: List<TitleSummary>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
