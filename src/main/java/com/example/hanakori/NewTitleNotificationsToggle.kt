/*
 * Forwards a switch's new Boolean value to the new-title notification setting.
 */
package com.example.hanakori

internal class NewTitleNotificationsToggle(private val viewModel: HanakoriViewModel) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        viewModel.updateNewTitleNotificationsEnabled(value)
    }
}
