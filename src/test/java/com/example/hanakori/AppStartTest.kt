/*
 * Robolectric UI tests that start the app through TestHost in a phone and a television
 * configuration and check where the four root navigation labels are drawn. On a phone they must
 * sit along the bottom edge, and on a television along the left edge, using semantics bounds in
 * root coordinates.
 */
package com.example.hanakori

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import org.junit.Assert.assertTrue
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val labels = listOf("Каталог", "Избранное", "Профиль", "Настройки")

    /** Each root label is shown inside the given part of the screen. */
    private fun assertLabelsWhere(inChrome: (label: androidx.compose.ui.geometry.Rect, root: androidx.compose.ui.geometry.Rect) -> Boolean) {
        // The first root node's bounds give the screen extent, and the phone check measures up
        // from its bottom.
        val root = composeRule.onAllNodes(isRoot()).onFirst().fetchSemanticsNode().boundsInRoot
        labels.forEach { label ->
            val nodes = composeRule.onAllNodesWithText(label, useUnmergedTree = true).fetchSemanticsNodes()
            assertTrue("$label in navigation", nodes.any { inChrome(it.boundsInRoot, root) })
        }
    }

    @Test
    fun phoneStartsOnCatalogWithBottomBar() {
        TestHost.launch(phone = true).use {
            // The test waits for a catalog entry's text so the screen has loaded before the bar is
            // measured.
            composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("Боевой континент").fetchSemanticsNodes().isNotEmpty() }
            assertLabelsWhere { label, root -> label.top > root.bottom - 120f }
        }
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionShowsNavigationRail() {
        TestHost.launch(phone = false).use {
            composeRule.waitForIdle()
            assertLabelsWhere { label, _ -> label.right < 100f }
        }
    }
}
