/*
 * Turns an item key lambda into one that takes an index, by reading the EpisodeSummary at that
 * position.
 */
package com.example.hanakori

import com.example.hanakori.data.EpisodeSummary

internal class ItemKeyFunction(
    private val key: Function1<Any?, Any>,
    private val items: List<EpisodeSummary>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
