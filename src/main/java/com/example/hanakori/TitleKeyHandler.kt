package com.example.hanakori

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TitleKeyHandler(
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val initialFocusRequester: FocusRequester
) : Function1<KeyEvent, Boolean> {
    /**
     * Unwraps the native key event.
     */
    override fun invoke(event: KeyEvent): Boolean {
        return handleKeyEvent(event.nativeKeyEvent)
    }

    /**
     * D-pad down scrolls the list back to the top and requests initial focus.
     */
    fun handleKeyEvent(nativeEvent: android.view.KeyEvent): Boolean {
        var handled = false
        // Handles only key-down of D-pad down; key-up and all other keys return false and pass on.
        if ((nativeEvent.action == android.view.KeyEvent.ACTION_DOWN) &&
            (nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN)
        ) {
            coroutineScope.launch {
                listState.animateScrollToItem(index = 0)
                // Runs after the scroll animation finishes, so the first item is on screen when
                // focus is requested.
                initialFocusRequester.requestFocus()
            }
            handled = true
        }
        return handled
    }
}
