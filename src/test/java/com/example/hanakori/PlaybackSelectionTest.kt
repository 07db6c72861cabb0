/*
 * Tests the episode selection screen against the stub's jade-dynasty title: playing, switching
 * seasons, list order, the resume position and watched marks. Most tests use show, which launches
 * the activity, lets the test prepare the view model, and then replaces the activity's content
 * with the selection screen alone. On that screen, play requests are recorded in played instead of
 * opening a player. The first test instead opens the title through a deep link and goes through
 * the title screen. Helpers find episode cards by the Selected semantics key and scroll the single
 * vertical list; close in @After releases whatever activity was launched.
 */
package com.example.hanakori

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.hanakori.ui.theme.ColorTokens
import com.example.hanakori.ui.theme.HanakoriTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PlaybackSelectionTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * The episode ids passed to the screen's play callback, in the order they were passed.
     */
    private val played = mutableListOf<Int>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    /** Shows the selection screen of jade-dynasty (seasons of 4 and 3 episodes, ids 1001.. and 1021..). */
    private fun show(prepare: (HanakoriViewModel) -> Unit = {}) {
        scenario = TestHost.launch()
        scenario!!.onActivity { activity ->
            val viewModel = ViewModelProvider(activity)[HanakoriViewModel::class.java]
            prepare(viewModel)
            // Replaces the app's content, so only the selection screen is shown, bound to the
            // activity's own view model.
            activity.setContent {
                HanakoriTheme { PlaybackSelectionScreen("jade-dynasty", viewModel, {}, { played += it }) }
            }
        }
        // Серия 1 on screen marks the episode list as loaded.
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("Серия 1").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Cards carry a Selected state, which tells them apart from other nodes with the same label.
     */
    private fun card(number: Int) =
        composeRule.onNode(hasText("Серия $number") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))

    /** The episode number of the topmost card shown. */
    private fun firstCard(): String = composeRule
        .onAllNodes(hasText("Серия ", substring = true) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))
        .fetchSemanticsNodes().first().config[SemanticsProperties.Text].first { it.startsWith("Серия") }.text

    /**
     * The one node that scrolls vertically and supports scrolling to an index.
     */
    private fun episodeList() =
        composeRule.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    private fun scrollTo(text: String) = episodeList().performScrollToNode(hasText(text))

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths for the title's action row
    fun watchOnTheTitleOpensTheSelectionAndAnEpisodePlays() {
        scenario = TestHost.launch()
        // Progress on episode 1022 is saved before the deep link so the title offers a resume
        // action.
        scenario!!.onActivity { ViewModelProvider(it)[HanakoriViewModel::class.java].saveProgress("jade-dynasty", 1022, "2 серия", 60_000L) }
        TestHost.deliver(scenario!!, "hanakori://title/jade-dynasty")
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("Смотреть").fetchSemanticsNodes().isNotEmpty() }
        // With a resume episode all three actions keep their labels on a phone.
        for (label in listOf("Продолжить: 2 серия", "Смотреть", "В избранное")) {
            // A positive width shows that each label is laid out and not dropped from the row.
            assertTrue(label, composeRule.onNodeWithText(label, useUnmergedTree = true).fetchSemanticsNode().size.width > 0)
        }
        composeRule.onNodeWithText("Смотреть").performClick()
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("Выбор серии").fetchSemanticsNodes().isNotEmpty() }
        // Headings take the screen's light text colour on the dark backdrop.
        val heading = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the heading's layout, which exposes its resolved
        // text style.
        composeRule.onNodeWithText("Озвучка").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(heading) }
        assertEquals(ColorTokens.textPrimary, heading.single().layoutInput.style.color)
        // Card 1 plays episode 1021, the first of season 2, so the selection opened on the resume
        // season; playing fetches that episode from the stub.
        card(1).performClick()
        composeRule.waitUntil(10_000) { composeRule.waitForIdle(); TestHost.stub.requestPaths().any { it.endsWith("/episodes/1021") } }
    }

    @Test
    fun resumeSeasonOpensWithResumeEpisodeCurrentAndTapPlaysIt() {
        // Progress on 1022 opens season 2 with its episode 2 current.
        show { it.saveProgress("jade-dynasty", 1022, "2 серия", 60_000L) }
        card(2).assertIsSelected()
        scrollTo("Серия 3")
        // Season 2 has three episodes, so there is no fourth card.
        assertTrue(composeRule.onAllNodesWithText("Серия 4").fetchSemanticsNodes().isEmpty())
        card(3).performClick()
        // Episode 3 of season 2 is id 1023.
        assertEquals(listOf(1023), played)
    }

    @Test
    fun seasonSwitchAndOrderChangeTheList() {
        show()
        // Season 1 has a fourth episode, and the list returns to the top before the tab is
        // switched.
        scrollTo("Серия 4")
        episodeList().performScrollToIndex(0)
        composeRule.onNodeWithText("Сезон 2").performClick()
        composeRule.waitForIdle()
        scrollTo("Серия 3")
        assertTrue(composeRule.onAllNodesWithText("Серия 4").fetchSemanticsNodes().isEmpty())
        episodeList().performScrollToIndex(0)
        assertEquals("Серия 1", firstCard())
        composeRule.onNodeWithText("С конца").performClick()
        composeRule.waitForIdle()
        // Ordered from the end, season 2 starts with its last episode, number 3.
        assertEquals("Серия 3", firstCard())
        val seasons = TestHost.app.getSharedPreferences("hanakori_prefs", Context.MODE_PRIVATE).getString("selected_season_ids", "")
        // The chosen season id is stored per title slug as JSON.
        assertEquals("{\"jade-dynasty\":102}", seasons)
    }

    @Test
    fun markingWatchedShowsAndPersists() {
        show()
        // The first card's menu belongs to episode 1 of season 1, id 1001.
        composeRule.onAllNodesWithContentDescription("Действия с серией").onFirst().performClick()
        composeRule.waitForIdle()
        composeRule.onNodeWithText("Отметить просмотренной").performClick()
        composeRule.waitForIdle()
        assertTrue(composeRule.onAllNodesWithText("Просмотрено", substring = true).fetchSemanticsNodes().isNotEmpty())
        val stored = TestHost.app.getSharedPreferences("hanakori_prefs", Context.MODE_PRIVATE)
            .getStringSet("watched_episodes", emptySet())
        // Watched episodes are stored as a string set of their ids.
        assertEquals(setOf("1001"), stored)
    }
}
