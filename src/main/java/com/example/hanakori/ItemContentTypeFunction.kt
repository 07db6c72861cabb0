/*
 * Turns a content-type lambda that takes an item into one that takes an index, by looking up the
 * EpisodeSummary at that position.
 */
package com.example.hanakori

import com.example.hanakori.data.EpisodeSummary

internal class ItemContentTypeFunction(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<EpisodeSummary>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
