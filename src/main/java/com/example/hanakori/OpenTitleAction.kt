/*
 * Binds one title to an open callback, passing its slug when invoked.
 */
package com.example.hanakori

import com.example.hanakori.data.TitleSummary

internal class OpenTitleAction(
    private val onOpenTitle: (String) -> Unit,
    private val item: TitleSummary
) : Function0<Unit> {
    override fun invoke() {
        onOpenTitle(item.slug)
    }
}
