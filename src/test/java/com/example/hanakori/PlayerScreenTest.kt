/*
 * Each test runs the player screen inside a real MainActivity on Robolectric. start launches it
 * through TestHost against the freshly reset stub server and clears the update prompt, and open
 * hands an episode link to the running activity. The helpers then find the ExoPlayer in the view
 * tree by its media URL and wait for it to settle. Checks combine the player's own state, the view
 * model and the paths the stub recorded. Playback errors are injected by calling the screen's
 * registered Player.Listener directly, reached by reflection. start must come first in every test,
 * since scenario and viewModel are only set there.
 */
package com.example.hanakori

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The stub's video is a 3 s silent WAV that Robolectric's audio plays at once or in test time,
 * so these tests use the last episode of a dubbing (1023, no next one) unless they follow the
 * end of playback, and set the position themselves where it matters.
 */
@RunWith(AndroidJUnit4::class)
class PlayerScreenTest {
    private companion object {
        // The first test of a run also loads ExoPlayer and the media stack.
        const val TIMEOUT_MS = 30_000L
    }

    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * Assigned in start; reading it earlier throws, and close after each test reads it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var viewModel: HanakoriViewModel
    private val stub get() = TestHost.stub

    private fun start(phone: Boolean = true) {
        scenario = TestHost.launch(phone)
        // The stub offers an app update, so the prompt with this button shows before the player
        // can be reached.
        waitForText("Позже")
        composeRule.onNodeWithText("Позже").performClick()
        // ViewModelProvider on the activity returns the instance the screen already holds, so
        // calls made on it in a test change the same state the UI shows.
        scenario.onActivity { viewModel = ViewModelProvider(it)[HanakoriViewModel::class.java] }
    }

    @After
    fun close() = scenario.close()

    /**
     * fetchSemanticsNodes returns an empty list when nothing matches instead of failing, so the
     * condition stays false until the text shows up or TIMEOUT_MS runs out.
     */
    private fun waitForText(text: String) =
        composeRule.waitUntil(TIMEOUT_MS) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** ExoPlayer reports on the main looper, so it runs (and test time passes by [step]) between the checks. */
    private fun await(step: Duration = Duration.ZERO, condition: () -> Boolean) = composeRule.waitUntil(TIMEOUT_MS) {
        // With the default zero step only messages already due run; a nonzero step moves the
        // paused clock forward, so delayed work such as playback progress or the screen's timers
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(step)
        condition()
    }

    /**
     * Delivers hanakori://episode/<id> to the running activity as the system does; the launch
     * intent is put back so that ActivityScenario keeps tracking the activity.
     */
    private fun open(episodeId: Int) = scenario.onActivity {
        val launchIntent = it.intent
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse("hanakori://episode/$episodeId")))
        it.intent = launchIntent
    }

    /**
     * A missing media item becomes the text "null", so contains and endsWith checks are simply
     * false rather than throwing.
     */
    private fun ExoPlayer.mediaUrl() = currentMediaItem?.localConfiguration?.uri.toString()

    /**
     * Walks the decor view tree depth first and keeps every PlayerView's ExoPlayer, then returns
     * the first whose URL holds /video/<id>/, or null while no player shows that episode. The
     * trailing slash keeps 1023 from also matching a longer id such as 10230.
     */
    private fun playerFor(episodeId: Int): ExoPlayer? {
        val players = mutableListOf<ExoPlayer>()
        fun collect(view: View) {
            if (view is PlayerView) (view.player as? ExoPlayer)?.let(players::add)
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        scenario.onActivity { collect(it.window.decorView) }
        return players.firstOrNull { it.mediaUrl().contains("/video/$episodeId/") }
    }

    /**
     * ENDED counts as settled because the 3 s media can finish before the check runs.
     */
    private fun ExoPlayer.settled() = playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED

    private fun settledPlayer(episodeId: Int): ExoPlayer {
        await { playerFor(episodeId)?.settled() == true }
        return playerFor(episodeId)!!
    }

    /**
     * Exact match on encodedPath, which carries no query, so a request with ?download=1 counts
     * under the same path.
     */
    private fun requests(path: String) = stub.requestPaths().count { it == path }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, and the !!
     * makes a null field value fail the test.
     */
    private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

    /** The listener the screen registered (ExoPlayer keeps its listeners in a ListenerSet). */
    private fun ExoPlayer.screenListener(): Player.Listener =
        (field("listeners").field("listeners") as Set<*>).map { it!!.field("listener") }
            .filterIsInstance<PlayerListener>().single()

    private fun signIn() {
        val startUrl = viewModel.createMobileAuthStartUrl()
        // Redirects are off so the stub's 302 is read instead of followed; its Location is the
        // app_redirect link with the one-time code, handed to the view model as if the browser had
        // returned to the app.
        val location = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(startUrl).build()).execute().use { it.header("Location")!! }
        viewModel.completeExternalAuth(location)
        await { viewModel.viewerSession.authenticated }
    }

    @Test
    fun openingAnEpisodePlaysThePreferredQuality() {
        start()
        // Saved before the link is opened, so the screen picks 720 when it loads the episode
        // instead of 1080, the quality it plays otherwise.
        viewModel.savePreferredQuality("720p", 720)
        // Under the stub's id scheme 1023 is title 1, first dubbing, second season, episode 3
        // (1×1000 + 0×100 + 1×20 + 3), hence the heading with Серия 3.
        open(1023)
        waitForText("Серия 3 · AniStar")
        val player = settledPlayer(1023)
        assertTrue(player.mediaUrl().endsWith("/media/video/1023/720.mp4"))
        assertTrue(requests("/media/video/1023/720.mp4") > 0)
        assertTrue(player.playWhenReady)
    }

    @Test
    fun playbackErrorsStepDownThenRefreshSourcesOnceThenFail() {
        start()
        open(1023)
        val player = settledPlayer(1023)
        // One error value is reused for every step; only its decoding error code matters to the
        // screen's listener.
        val unsupported = PlaybackException("unsupported", null, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)
        // The stub lists 1080, 720 and 480 in that order, so two errors take the player 1080 → 720
        // → 480; each wait also needs the new file requested and the player settled before the
        // next error.
        for (height in listOf(720, 480)) {
            player.screenListener().onPlayerError(unsupported)
            await { player.mediaUrl().endsWith("/1023/$height.mp4") && requests("/media/video/1023/$height.mp4") > 0 && player.settled() }
        }
        // 480 was already fetched, so the reload after the source refresh shows only as a rise
        // over this count.
        val loads = requests("/media/video/1023/480.mp4")
        player.screenListener().onPlayerError(unsupported)
        // With no lower quality left, the third error fetches the sources once and reloads 480.
        await { requests("/videos/watch/1023/sources") == 1 && requests("/media/video/1023/480.mp4") > loads && player.settled() }
        player.screenListener().onPlayerError(unsupported)
        waitForText("Не удалось воспроизвести видео")
        // The fourth error ends in the failure message without a second refresh, so the count
        // stays at one.
        assertEquals(1, requests("/videos/watch/1023/sources"))
    }

    @Test
    fun leavingSavesThePositionLocallyAndOnTheServer() {
        start()
        // Signing in gives the stub a session, so leaving also sends the position to the server.
        signIn()
        open(1023)
        val player = settledPlayer(1023)
        // Paused first, since the media would otherwise play on in test time and the saved
        // position would drift from 2 000 ms.
        player.pause()
        player.seekTo(2_000L)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // single() holds because the sign-in above made exactly one session in the freshly reset
        // stub.
        await { stub.sessions.values.single().progress["jade-dynasty"] != null }
        // The stub stores watched_seconds × 1000, so the 2.0 s the screen sends comes back as 2
        // 000.
        assertEquals(2_000L, stub.sessions.values.single().progress.getValue("jade-dynasty").get("position_ms").asLong)
        assertEquals(1023, viewModel.progressFor("jade-dynasty")?.episodeId)
        assertEquals(2_000L, viewModel.progressFor("jade-dynasty")?.positionMs)
    }

    @Test
    fun theEndMarksTheEpisodeWatchedAndOpensTheNextOne() {
        start()
        // 1022 has a next episode, 1023, in the same dubbing, so the end of playback can move on.
        open(1022)
        // The 200 ms step runs test time forward until the 3 s file ends; then 1022 must be
        // watched, a player for 1023 attached and its default 1080 file requested.
        await(Duration.ofMillis(200)) { viewModel.isEpisodeWatched(1022) && playerFor(1023) != null && requests("/media/video/1023/1080.mp4") > 0 }
        assertFalse(viewModel.isEpisodeWatched(1021))
        // Back from the next one: the watched episode starts over instead of at the end its progress
        // saved, so its media is read from the start (no Range request) and it plays on to the next.
        await { viewModel.progressFor("jade-dynasty")?.episodeId == 1022 }
        // Only requests made after this point belong to the replay that follows going back.
        val before = stub.requests.size
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await(Duration.ofMillis(200)) { stub.requests.drop(before).any { it.path!!.startsWith("/media/video/1023/") } }
        val reloads = stub.requests.drop(before).filter { it.path!!.startsWith("/media/video/1022/") }
        // A Range header would mean a resumed read; every reload of 1022 must have none.
        assertTrue(reloads.isNotEmpty() && reloads.all { it.getHeader("Range") == null })
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionKeysToggleAndSeek() {
        start(phone = false)
        open(1023)
        val player = settledPlayer(1023)
        player.pause()
        // Paused at 2.5 s, so each key below starts from a known position that does not move
        // between presses.
        player.seekTo(2_500L)
        await { player.playbackState == Player.STATE_READY }
        // Each press sends a down and an up event through the activity, as a remote does.
        fun press(keyCode: Int) = scenario.onActivity {
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        // isPlaying also needs the READY state awaited above, not only playWhenReady.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(player.isPlaying)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(player.playWhenReady)
        // From 2.5 s in the 3 s file, LEFT must land on 0 and RIGHT on the duration within 1 ms,
        // so both keys have to reach the ends of the media.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(0L, player.currentPosition)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(player.duration.toDouble(), player.currentPosition.toDouble(), 1.0)
    }

    @Test
    fun anEpisodeStillProcessingPollsUntilPlayable() {
        start()
        // The stub answers the first source request for a processing episode with no qualities and
        // clears the processing flag on the second.
        open(4003)
        waitForText("Серия готовится")
        waitForText("Видео ещё обрабатывается. Мы проверим снова через несколько секунд.")
        composeRule.onNodeWithText("Проверить сейчас").assertExists()
        // One second of test time per check lets the screen's next poll fire; exactly two source
        // requests means one empty answer and one playable one.
        await(Duration.ofSeconds(1)) { playerFor(4003) != null }
        assertEquals(2, requests("/videos/watch/4003/sources"))
        assertTrue(playerFor(4003)!!.mediaUrl().endsWith("/4003/1080.mp4"))
    }
}
