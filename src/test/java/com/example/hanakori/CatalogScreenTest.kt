/*
 * Drives the catalog screen of a phone-sized activity against the stub server through Compose
 * semantics queries. Every test starts with launchCatalog, which waits for the view model's update
 * check to answer, dismisses the update prompt if the view model shows it, and waits for the first
 * donghua title, so each test begins on a loaded grid. The shown, waitShown and waitGone helpers
 * read the merged semantics tree by exact text. gridOrder turns the bounds of the donghua titles
 * into reading order, which the sort test compares before and after a change.
 */
package com.example.hanakori

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The catalog against the stub: its six donghua titles load first, ordered by popularity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class CatalogScreenTest {
    /**
     * createEmptyComposeRule sets no content itself: TestHost.launch starts the activity, and the
     * rule only finds nodes and synchronises with them.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * The stub's donghua titles in the order the grid first shows them; gridOrder measures only
     * these names.
     */
    private val donghua = listOf("Боевой континент", "Нефритовая династия", "Облачный дворец", "Небесный мечник", "Курьер духов", "Лунный архив")

    /**
     * True when at least one node carries exactly this text; it checks once and never waits.
     */
    private fun shown(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Idling inside the condition lets a new window (the update prompt, the search sheet) lay out.
    private fun waitShown(text: String) = composeRule.waitUntil(10_000) { composeRule.waitForIdle(); shown(text) }

    /**
     * Idles the same way as waitShown; if the text is still there after ten seconds, the test
     * fails.
     */
    private fun waitGone(text: String) = composeRule.waitUntil(10_000) { composeRule.waitForIdle(); !shown(text) }

    /** Launches a phone, dismisses the update prompt once the check answered, and waits for the grid. */
    private fun launchCatalog() = TestHost.launch(phone = true).also { scenario ->
        lateinit var viewModel: HanakoriViewModel
        // Takes the activity's own view model, so the update flags read below are the ones that
        // drive the prompt.
        scenario.onActivity { viewModel = ViewModelProvider(it)[HanakoriViewModel::class.java] }
        // The prompt decision is read only after the update check has answered, not while the
        // check is still pending.
        composeRule.waitUntil(10_000) { composeRule.waitForIdle(); viewModel.availableAppUpdate != null }
        // The prompt is dismissed with its later button only when the view model shows it;
        // otherwise the grid is already reachable.
        if (viewModel.showAppUpdatePrompt) {
            waitShown("Позже")
            composeRule.onNodeWithText("Позже").performClick()
        }
        // The first donghua title on screen marks a loaded grid.
        waitShown(donghua.first())
    }

    /** The donghua titles on screen, in reading order of the grid. */
    private fun gridOrder(): List<String> = donghua.mapNotNull { name ->
        composeRule.onAllNodesWithText(name).fetchSemanticsNodes().firstOrNull()?.let { name to it.boundsInRoot }
    }.sortedWith(compareBy({ it.second.top.toInt() }, { it.second.left })).map { it.first }

    @Test
    fun gridShowsStubTitlesAndOpensTitleRoute() {
        launchCatalog().use {
            waitShown("Нефритовая династия")
            // Найдено: 6 is the result count for the stub's six donghua titles.
            assertTrue(shown("Найдено: 6"))
            // Стальной цветок belongs to the anime kind, so its absence shows that only donghua
            // titles are listed.
            assertTrue(!shown("Стальной цветок"))
            composeRule.onNodeWithText("Боевой континент").performClick()
            // The title route replaces the catalog: its screen shows (or asks the stub for) soul-land.
            composeRule.waitUntil(10_000) {
                shown("Тайтл") || TestHost.stub.requestPaths().any { it.endsWith("/titles/soul-land") }
            }
            // The catalog's other titles leave the tree, so the title screen replaces the catalog
            // rather than covering it.
            waitGone("Нефритовая династия")
        }
    }

    @Test
    fun backFromATitleKeepsTheGridScrolled() {
        // The grid's scroll position has to survive the trip to a title and back.
        launchCatalog().use { scenario ->
            composeRule.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
                .performScrollToNode(hasText("Лунный архив"))
            composeRule.onNodeWithText("Лунный архив").performClick()
            // Дунхуа, the kind label, disappearing shows that the catalog has left the screen.
            waitGone("Дунхуа")
            // Goes back through the activity's dispatcher, the same path the system back button
            // takes.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitShown("Дунхуа")
            // The last row is still scrolled into view; a grid built anew would start at its top.
            assertTrue(shown("Лунный архив"))
        }
    }

    @Test
    fun kindSwitchShowsOtherKind() {
        launchCatalog().use {
            // Switching to the anime kind swaps the list: an anime title appears and the first
            // donghua title leaves.
            composeRule.onNodeWithText("Аниме").performClick()
            waitShown("Стальной цветок")
            waitGone("Боевой континент")
        }
    }

    @Test
    fun queryNarrowsList() {
        launchCatalog().use {
            // Search opens a sheet with a text field, and Готово applies the typed query.
            composeRule.onNodeWithText("Поиск").performClick()
            // hasSetTextAction finds the sheet's editable field; onNode fails if more than one
            // node matches.
            composeRule.onNode(hasSetTextAction()).performTextInput("мечник")
            composeRule.onNodeWithText("Готово").performClick()
            // Of the six titles only Небесный мечник contains мечник, so the other five leave and
            // the count falls to 1.
            waitGone("Боевой континент")
            waitShown("Небесный мечник")
            assertTrue(shown("Найдено: 1"))
        }
    }

    @Test
    fun filterChipAppliesAndItsRemovalRestores() {
        launchCatalog().use {
            // Applying a status adds a chip of the form group: value, and only completed titles
            // stay, among them Небесный мечник and Лунный архив.
            composeRule.onNodeWithText("Фильтры").performClick()
            // "Статус" is a select group: one value at a time.
            composeRule.onNodeWithText("Завершён").performClick()
            waitShown("Статус: Завершён")
            waitGone("Боевой континент")
            assertTrue(shown("Небесный мечник") && shown("Лунный архив"))
            // Choosing another value of the same group replaces the chip instead of adding a
            // second one, and the completed titles give way to the releasing ones.
            composeRule.onNodeWithText("Выходит").performClick()
            waitShown("Статус: Выходит")
            waitShown("Боевой континент")
            assertTrue(!shown("Небесный мечник") && !shown("Статус: Завершён"))
            // Сбросить clears the filter: all six titles return and the chip disappears.
            composeRule.onNodeWithContentDescription("Сбросить").performClick()
            waitShown("Найдено: 6")
            assertTrue(!shown("Статус: Выходит"))
        }
    }

    @Test
    fun sortOptionReorders() {
        launchCatalog().use {
            waitShown("Нефритовая династия")
            // Popularity order puts Боевой континент first and Нефритовая династия second.
            assertEquals(listOf("Боевой континент", "Нефритовая династия"), gridOrder().take(2))
            // The sort control shows the current option, and tapping it opens the list of choices.
            composeRule.onNodeWithText("По популярности").performClick()
            composeRule.onNodeWithText("По названию").performClick()
            // By name the order becomes Боевой, Курьер, Лунный, Небесный, Нефритовая, Облачный (Б,
            // К, Л, Н, Н, О), so Курьер духов moves to second place.
            waitShown("Курьер духов")
            // Lets layout settle so the bounds gridOrder reads are the final ones.
            composeRule.waitForIdle()
            assertEquals(listOf("Боевой континент", "Курьер духов"), gridOrder().take(2))
        }
    }

    @Test
    fun failedCatalogShowsErrorAndRetryRecovers() {
        launchCatalog().use {
            // The stub fails the next catalog request with 500, so the refresh shows the error
            // while the later retry gets a normal answer.
            TestHost.stub.failNext("videos/api/mobile/catalog", 500)
            composeRule.onNodeWithContentDescription("Обновить").performClick()
            waitShown("Каталог недоступен")
            assertTrue(shown("Не удалось загрузить данные"))
            // Retry sends a new catalog request, which the stub answers normally.
            composeRule.onNodeWithText("Повторить").performClick()
            waitShown("Боевой континент")
        }
    }
}
