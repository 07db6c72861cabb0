/*
 * Adapts a per-item key function into an index lookup over a fixed list of titles.
 */
package com.example.hanakori

import com.example.hanakori.data.TitleSummary

internal class ItemKeyAt(
    private val key: (TitleSummary) -> Any?,
    private val items: List<TitleSummary>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
