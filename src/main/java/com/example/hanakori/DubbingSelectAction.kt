/*
 * Binds one DubbingOption to the onSelect callback, so calling this no-argument action passes that
 * option to onSelect.
 */
package com.example.hanakori

import com.example.hanakori.data.DubbingOption

internal class DubbingSelectAction(
    private val onSelect: (DubbingOption) -> Unit,
    private val dubbing: DubbingOption
) : Function0<Unit> {
    /**
     * Dubbing list callback action.
     */
    override fun invoke() {
        onSelect(dubbing)
    }
}
