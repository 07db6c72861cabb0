package com.example.hanakori

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class TitleScreenTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val stub get() = TestHost.stub

    /** Starts the app on the title's deep link and dismisses the update prompt. */
    private fun open(slug: String, phone: Boolean = true, failFirstLoad: Boolean = false): ActivityScenario<MainActivity> {
        // Reset comes first because it also clears queued failures; a failure queued before it
        // would be lost.
        TestHost.useStub()
        // The prefix has no leading slash because the stub strips it before matching; only the
        // first request for this title answers 500.
        if (failFirstLoad) stub.failNext("videos/api/mobile/titles/$slug", 500)
        // As in TestHost.launch: lifecycle's static factory would keep an earlier test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        if (phone) shadowOf(TestHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        TestHost.startProviders()
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(TestHost.app, MainActivity::class.java).setData(Uri.parse("hanakori://title/$slug"))
        )
        // open returns only after the prompt is gone, so every test starts on the title itself.
        waitFor("Позже")
        composeRule.onNodeWithText("Позже").performClick()
        return scenario
    }

    // Idling inside the condition runs the main looper: answers reach the view model and a new
    // window (the update prompt) lays out.
    private fun waitUntil(condition: () -> Boolean) = composeRule.waitUntil(10_000) {
        composeRule.waitForIdle()
        condition()
    }

    /**
     * The flag goes to onAllNodesWithText's substring argument, so a part of a longer text
     * matches.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        waitUntil { composeRule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the first node with a vertical scroll range, the screen's list, until a node
     * matching the matcher is composed; rows further down exist only after this. It throws when no
     * item matches.
     */
    private fun scrollTo(matcher: SemanticsMatcher) =
        composeRule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .onFirst().performScrollToNode(matcher)

    private fun signIn(scenario: ActivityScenario<MainActivity>) {
        // Assigned inside onActivity on the main thread and read after that call returns.
        lateinit var viewModel: HanakoriViewModel
        scenario.onActivity { viewModel = ViewModelProvider(it)[HanakoriViewModel::class.java] }
        // As in PlayerScreenTest, redirects are off so the Location of the stub's 302 is read and
        // handed to the view model as the link the app would receive.
        val start = Request.Builder().url(viewModel.createMobileAuthStartUrl()).build()
        val location = OkHttpClient.Builder().followRedirects(false).build().newCall(start).execute()
            .use { it.header("Location")!! }
        scenario.onActivity { viewModel.completeExternalAuth(location) }
        waitUntil { viewModel.viewerSession.authenticated }
    }

    @Test
    fun deepLinkShowsTitleAfterRetryAndEpisodePlays() {
        // The queued 500 hits only the first load, so the error shows and the retry succeeds.
        open("jade-dynasty", failFirstLoad = true).use {
            waitFor("Не удалось загрузить тайтл")
            composeRule.onNodeWithText("Повторить").performClick()
            waitFor("Нефритовая династия")
            waitFor("история о долгом пути", substring = true)
            scrollTo(hasText("1 серия"))
            composeRule.onNodeWithText("1 серия").performClick()
            // Either signal is enough: the player's label or the stub seeing episode 1001, title
            // 1's first episode of its first dubbing and season (1×1000 + 0 + 0 + 1).
            waitUntil {
                composeRule.onAllNodesWithText("Плеер").fetchSemanticsNodes().isNotEmpty() ||
                    stub.requestPaths().any { it.endsWith("/episodes/1001") }
            }
        }
    }

    @Test
    fun anotherDubbingReloadsWithItsEpisodes() {
        open("jade-dynasty").use {
            waitFor("Нефритовая династия")
            scrollTo(hasText("Dream Cast"))
            composeRule.onNodeWithText("Dream Cast").performClick()
            waitUntil {
                // The dubbing change shows at the stub as a title request carrying dub=dream-cast.
                stub.requests.any { it.requestUrl?.queryParameter("dub") == "dream-cast" }
            }
            // All three texts on one node: an episode row that now belongs to the other dubbing.
            val dreamCastEpisode = hasText("1 серия") and hasText("Серия 1") and hasText("Dream Cast", substring = true)
            waitUntil {
                // scrollTo throws until the reloaded list holds such a row, so runCatching turns
                // each failure into another wait.
                runCatching { scrollTo(dreamCastEpisode) }.isSuccess
            }
        }
    }

    @Test
    fun restrictedTitleShowsMessageAndNoEpisodes() {
        open("moon-archive").use {
            waitFor("Недоступно в вашем регионе", substring = true)
            // The stub still sends the episode list for this title, so their absence here comes
            // from the screen itself.
            assertTrue(composeRule.onAllNodesWithText("Смотреть").fetchSemanticsNodes().isEmpty())
            scrollTo(hasText("Комментарии"))
            assertTrue(composeRule.onAllNodesWithText("1 серия").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun signedInFavoriteAndCommentReachStub() {
        open("jade-dynasty").use { scenario ->
            waitFor("Нефритовая династия")
            // Favorites and comments need a session, which the stub's redirect sign-in creates.
            signIn(scenario)
            waitFor("В избранное")
            composeRule.onNodeWithText("В избранное").performClick()
            // Checked on the stub's session, not only in the UI; the button label switches
            // afterwards.
            waitUntil { stub.sessions.values.any { "jade-dynasty" in it.favorites } }
            waitFor("Убрать из избранного")

            // The comment field is the only node with a set-text action, and it exists only when
            // signed in, as the signed-out test checks.
            scrollTo(hasSetTextAction())
            composeRule.onNode(hasSetTextAction()).performTextInput("Отличная серия")
            // The first send fails on the server: its error is shown and the text stays.
            stub.failNext("videos/api/mobile/titles/1/comments", 500)
            composeRule.onNodeWithText("Отправить").performClick()
            waitFor("HTTP 500", substring = true)
            // The text stayed in the field after the failure, so this second send delivers the
            // same text.
            composeRule.onNodeWithText("Отправить").performClick()
            waitUntil { stub.comments["jade-dynasty"].orEmpty().any { it.text == "Отличная серия" } }
            scrollTo(hasText("Отличная серия"))
        }
    }

    @Test
    fun signedOutCommentingAsksToSignIn() {
        open("jade-dynasty").use {
            waitFor("Нефритовая династия")
            scrollTo(hasText("Лучший дунхуа сезона!"))
            scrollTo(hasText("Войдите, чтобы оставлять комментарии"))
            // No text field is offered while signed out.
            assertTrue(composeRule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())
            composeRule.onNodeWithText("Войдите, чтобы оставлять комментарии").performClick()
            waitFor("Войти через VK")
            // Tapping the prompt only opens sign-in; no request ever reached a comments path.
            assertFalse(stub.requestPaths().any { it.endsWith("/comments") })
        }
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionFocusesWatchButton() {
        open("jade-dynasty", phone = false).use {
            waitFor("Смотреть")
            composeRule.waitForIdle()
            // On television the watch button must hold focus once the screen is idle, with no key
            // pressed.
            composeRule.onNodeWithText("Смотреть").assertIsFocused()
        }
    }
}
