/*
 * Tests the favorites, profile and settings tabs on a phone-sized activity, checking them through
 * the activity's view model, the stub's recorded state and the notification preferences. Every
 * test body runs inside start, which launches the activity, dismisses the update prompt and waits
 * for catalog data, so scenario and vm are set and the scenario is open before any helper uses
 * them. signIn walks the external auth flow by reading the stub's redirect location and handing it
 * back to the view model. openTab picks bottom-bar items, and shownOrder derives on-screen order
 * from node bounds, which the sort assertions compare.
 */
package com.example.hanakori

import android.Manifest
import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.hanakori.data.TitleSummary
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class FavoritesProfileSettingsTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * Assigned in start; a helper that touches it before start throws.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: HanakoriViewModel
    private val stub get() = TestHost.stub
    /**
     * The same preferences file that the notification settings write to and that the tests below
     * assert on.
     */
    private val prefs get() = TestHost.app.getSharedPreferences(EpisodeNotificationPrefs.PREFS_NAME, Context.MODE_PRIVATE)

    /** Launches as a phone, dismisses the start update prompt and waits for the catalog data. */
    private fun start(block: () -> Unit) {
        scenario = TestHost.launch(phone = true)
        scenario.use {
            scenario.onActivity { vm = ViewModelProvider(it)[HanakoriViewModel::class.java] }
            // The prompt is expected here; if it never shows, this wait fails after ten seconds.
            waitForText("Позже")
            composeRule.onNodeWithText("Позже").performClick()
            // catalogTitle needs loaded catalog data to look titles up.
            waitFor { vm.catalogState is AsyncState.Data }
            block()
        }
    }

    /** The main looper is pumped while waiting: Robolectric runs it on the test thread. */
    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        condition()
    }

    /**
     * With present = false it waits for the text to disappear; unlike waitFor, it does not pump
     * the looper.
     */
    private fun waitForText(text: String, present: Boolean = true) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** The bottom bar's item: the lowest clickable node with the label. */
    private fun openTab(label: String) {
        // A label such as Каталог can also appear in content, so only clickable nodes are matched.
        val nodes = composeRule.onAllNodes(hasText(label) and hasClickAction())
        // The node with the largest top edge is the lowest one, the item in the bar at the bottom
        // of the screen.
        val index = nodes.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.top }.index
        nodes[index].performClick()
        composeRule.waitForIdle()
    }

    /**
     * Scrolls first, because settings rows can lie below the visible area.
     */
    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Throws when the catalog is not loaded or has no title with this slug.
     */
    private fun catalogTitle(slug: String): TitleSummary =
        (vm.catalogState as AsyncState.Data).value.titles.first { it.slug == slug }

    private fun signIn() {
        var url = ""
        // View model calls run on the activity's main thread through onActivity.
        scenario.onActivity { url = vm.createMobileAuthStartUrl() }
        // Redirects are not followed, so the Location header of the first response can be read
        // directly.
        val client = OkHttpClient.Builder().followRedirects(false).build()
        val location = client.newCall(Request.Builder().url(url).build()).execute().use { it.header("Location")!! }
        // Hands that location to the view model as the result of the external auth.
        scenario.onActivity { vm.completeExternalAuth(location) }
        waitFor { vm.viewerSession.authenticated }
    }

    /**
     * Sorts by top edge and then by left edge; sortedWith is stable, so nodes tied on both keep
     * their input order.
     */
    private fun shownOrder(names: List<String>): List<String> = names.sortedWith(
        compareBy(
            { composeRule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top },
            { composeRule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left },
        )
    )

    @Test
    fun favoritesTabListsToggledTitlesSortedAndEmptyStateGoesToCatalog() = start {
        // With no favorites, the empty state's Каталог button leads away from the tab.
        openTab("Избранное")
        waitForText("В избранном пусто")
        // The Button role tells this apart from the bottom bar's Каталог item.
        composeRule.onNode(hasText("Каталог") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
            .performClick()
        waitForText("В избранном пусто", present = false)

        // Episodes: Нефритовая династия 7, Боевой континент 5, Курьер духов 3.
        scenario.onActivity {
            listOf("jade-dynasty", "soul-land", "spirit-courier").forEach { vm.toggleFavorite(catalogTitle(it)) }
        }
        openTab("Избранное")
        waitForText("Курьер духов")
        composeRule.onNodeWithText("Всего: 3").assertExists()
        val names = listOf("Нефритовая династия", "Курьер духов", "Боевой континент")
        // Default order is by name: Б, К, Н.
        assertEquals(listOf("Боевой континент", "Курьер духов", "Нефритовая династия"), shownOrder(names))
        // More episodes first: 7, 5, 3.
        click("Больше серий")
        composeRule.waitForIdle()
        assertEquals(listOf("Нефритовая династия", "Боевой континент", "Курьер духов"), shownOrder(names))
        // Fewer episodes first: 3, 5, 7.
        click("Меньше серий")
        composeRule.waitForIdle()
        assertEquals(listOf("Курьер духов", "Боевой континент", "Нефритовая династия"), shownOrder(names))
    }

    @Test
    fun signedInFavoritesAreToggledOnTheServerAndRefreshedOnEntry() = start {
        signIn()
        scenario.onActivity { vm.toggleFavorite(catalogTitle("jade-dynasty")) }
        // After signIn the stub holds exactly one session, and its favorite set is the server's
        // state.
        val session = stub.sessions.values.single()
        // A signed-in toggle reaches the server, which is checked through the session rather than
        // the UI.
        waitFor { "jade-dynasty" in session.favorites }
        // Added elsewhere (an anime title the catalog has not loaded): only the server knows it.
        session.favorites += "steel-blossom"
        // Entering the tab loads favorites from the server, so the title added there shows next to
        // the local one.
        openTab("Избранное")
        waitForText("Стальной цветок")
        composeRule.onNodeWithText("Нефритовая династия").assertExists()

        session.favorites -= "jade-dynasty"
        // Refresh reads the server list again: the removed title leaves, and favoriteSlugs keeps
        // only the remaining slug.
        composeRule.onNode(hasContentDescription("Обновить")).performClick()
        waitForText("Нефритовая династия", present = false)
        assertEquals(setOf("steel-blossom"), vm.favoriteSlugs)
    }

    @Test
    fun profileShowsSignInHintThenTheSignedInNickname() = start {
        openTab("Профиль")
        waitForText("Войдите, чтобы избранное и прогресс были на всех устройствах.")
        // The sign-in screen appears first; signIn then runs the auth flow without going through
        // its buttons.
        click("Войти")
        waitForText("Войти через VK")
        signIn()
        // Сакура is the nickname of the stub's signed-in session.
        waitForText("Сакура")
        composeRule.onNodeWithText("Войдите, чтобы избранное и прогресс были на всех устройствах.").assertDoesNotExist()
    }

    @Test
    fun settingsTogglesChangeCatalogTabsAndPersistNotificationPrefs() = start {
        openTab("Настройки")
        composeRule.onNodeWithText("Режим: телефон").performScrollTo().assertExists()
        // Hiding donghua switches the catalog to anime and reloads it, which reaches the stub as a
        // kind=anime request.
        click("Показывать дунхуа")
        waitFor { vm.catalogState is AsyncState.Data }
        assertFalse(vm.getShowDonghuaTab())
        assertEquals("anime", vm.catalogContentKind)
        assertTrue(stub.requests.any { it.requestUrl?.queryParameter("kind") == "anime" })
        // At least one catalog tab stays shown.
        click("Показывать аниме")
        // Turning anime off is refused while donghua is hidden, so its flag stays true.
        assertTrue(vm.getShowAnimeTab())

        // The first tap turns push on; the second turns new-title pushes off, and the favorites
        // key still reads true.
        click("Push-уведомления о новых сериях и тайтлах.")
        click("Новые тайтлы")
        composeRule.waitForIdle()
        // The asserts read the prefs file directly, after the clicks' effects have settled.
        assertTrue(prefs.getBoolean(EpisodeNotificationPrefs.PUSH_ENABLED_KEY, false))
        assertFalse(prefs.getBoolean(NewTitlePushNotifications.NEW_TITLES_ENABLED_KEY, true))
        assertTrue(prefs.getBoolean(EpisodeNotificationPrefs.FAVORITES_ENABLED_KEY, true))
    }

    @Test
    fun switchingPushOnAsksForTheNotificationPermission() = start {
        openTab("Настройки")
        // Turning push on asks the activity for exactly the notification permission.
        click("Push-уведомления о новых сериях и тайтлах.")
        scenario.onActivity {
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList())
        }
    }

    @Test
    fun clearLocalDataEmptiesFavoritesAndProgress() = start {
        scenario.onActivity {
            // One favorite and one progress entry give the counts of 1 that the settings screen
            // shows.
            vm.toggleFavorite(catalogTitle("soul-land"))
            vm.saveProgress("soul-land", 2001, "Серия 1", 60_000L)
        }
        openTab("Настройки")
        composeRule.onNodeWithText("1 в избранном").performScrollTo().assertExists()
        composeRule.onNodeWithText("1 в процессе").assertExists()
        click("Очистить локальные данные")
        waitForText("0 в избранном")
        composeRule.onNodeWithText("0 в процессе").assertExists()
        // Clearing also removes the favorites key from the notification prefs, not only the view
        // model's list.
        assertFalse(prefs.contains(EpisodeNotificationPrefs.FAVORITES_KEY))
        assertTrue(vm.favoriteTitles().isEmpty())
    }

    @Test
    fun logoutSignsOutOnTheServerAndReportsFailure() = start {
        signIn()
        openTab("Настройки")
        waitForText("Вы вошли как Сакура")
        // The first logout fails on the server, so the session is kept and an error shows; the
        // second succeeds and drops it.
        stub.failNext("videos/api/mobile/logout", 500)
        click("Выйти")
        waitForText("Не удалось выйти из аккаунта")
        assertEquals(1, stub.sessions.size)
        click("Выйти")
        waitForText("Вы не вошли в аккаунт")
        assertTrue(stub.sessions.isEmpty())
        assertFalse(vm.viewerSession.authenticated)
    }

    @Test
    fun updateCheckShowsTheServersUpdateAndOpensIt() = start {
        openTab("Настройки")
        // The update offer comes from the check made at start; the stub advertises version 1.10.
        composeRule.onNodeWithText("Доступна новая версия").performScrollTo().assertExists()
        composeRule.onNodeWithText("Hanakori 1.10").assertExists()
        // An artifact with no build time is not offered as an update.
        stub.appUpdate.addProperty("fileUpdatedAt", 0L)
        click("Проверить обновления")
        waitForText("Установлена последняя версия")
        // Without the field the artifact is offered again.
        stub.appUpdate.remove("fileUpdatedAt")
        click("Проверить обновления")
        waitForText("Установить обновление")
        click("Установить обновление")
        // Installing downloads the apk from the stub, which is seen by its request path.
        waitFor { stub.requestPaths().any { it.endsWith("/hanakori-1.10.apk") } }
    }
}
