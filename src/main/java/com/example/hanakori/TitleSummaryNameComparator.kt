/*
 * Sorts title summaries alphabetically by name without regard to letter case.
 */
package com.example.hanakori

import com.example.hanakori.data.TitleSummary

class TitleSummaryNameComparator : Comparator<TitleSummary> {
    override fun compare(a: TitleSummary, b: TitleSummary): Int {
        // Lowercasing both keys makes names such as "Ame" and "ame" compare as equal.
        val aKey = a.name.lowercase()
        val bKey = b.name.lowercase()
        return compareValues(aKey, bKey)
    }
}
