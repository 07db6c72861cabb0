/*
 * A content-type function that gives null for every title.
 */
package com.example.hanakori

import com.example.hanakori.data.TitleSummary

internal object NullItemContentType : Function1<TitleSummary, Nothing?> {
    override operator fun invoke(item: TitleSummary): Nothing? = null
}
