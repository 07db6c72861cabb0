/*
 * Robolectric tests of sign-in and session handling against the TestHost stub. They cover the
 * phone app-link flow, the legacy token callback, a forged nonce, and television pairing with
 * expiry. They also cover clearing a CSRF token after a failed session fetch, the callback parser
 * and the persistent cookie jar. Most tests share one scenario and view model set up by start and
 * closed by close. Await drives the main looper so that polling and delays move forward while
 * conditions are checked.
 */
package com.example.hanakori

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.hanakori.data.CsrfTokenStore
import com.example.hanakori.data.HanakoriApiFactory
import com.example.hanakori.data.PersistentCookieJar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class AuthSessionTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * Set by start and closed after each test, but only if that test started it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var viewModel: HanakoriViewModel

    private fun start(phone: Boolean = true) {
        scenario = TestHost.launch(phone)
        scenario.onActivity { viewModel = ViewModelProvider(it)[HanakoriViewModel::class.java] }
        composeRule.waitForIdle()
    }

    @After
    fun close() {
        // The isInitialized check covers tests such as callbackRules, which never call start.
        if (::scenario.isInitialized) scenario.close()
    }

    /** Runs the main looper (and its clock, for the polling delays) while waiting. */
    private fun await(condition: () -> Boolean) = composeRule.waitUntil(10_000) {
        // Idling the looper for 200 ms on each poll advances Robolectric's clock, so delay-based
        // polling in the view model gets a chance to fire.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        condition()
    }

    /** The browser's part: follows the sign-in start URL to its redirect. */
    private fun browse(url: String): String =
        OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(url).build()).execute()
            .use { it.header("Location") ?: it.code.toString() }

    private fun deliver(link: String) {
        TestHost.deliver(scenario, link)
        composeRule.waitForIdle()
    }

    private fun dismissUpdatePrompt() {
        // The update prompt appears at start and is dismissed before the profile tab is tapped.
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("Позже").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("Позже").performClick()
    }

    private fun waitSignedIn() = await { viewModel.viewerSession.authenticated }

    @Test
    fun phoneSignInClaimsTheSessionFromTheAppLink() {
        start()
        dismissUpdatePrompt()
        composeRule.onNodeWithText("Профиль").performClick()
        composeRule.onNodeWithText("Войти").performClick()
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("Войти через VK").fetchSemanticsNodes().isNotEmpty() }
        // The auth screen sends the sign-in start URL outside the app; the test is the browser.
        val started = shadowOf(TestHost.app).nextStartedActivity
        val link = browse(started.dataString!!)
        assertTrue(link.startsWith(MOBILE_AUTH_APP_LINK + "?mobile_code="))
        deliver(link)
        waitSignedIn()
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("Войти через VK").fetchSemanticsNodes().isEmpty() }
        assertEquals("Сакура", viewModel.viewerSession.user?.nickname)
        assertEquals(1, TestHost.stub.sessions.size)
        // The session cookie outlives this client: a new one built from the same prefs is signed in.
        val client = HanakoriApiFactory.create(TestHost.app, TestHost.stub.baseUrl)
        assertTrue(runBlocking { client.api.getSession() }.authenticated)
        // Unsafe requests carry the session's CSRF token (the stub refuses them otherwise).
        assertTrue(runBlocking { client.api.toggleFavoriteTitle(1) }.success)
        var loggedOut = false
        viewModel.logout(onComplete = { loggedOut = true })
        await { loggedOut }
        assertTrue(TestHost.stub.sessions.isEmpty())
        val after = HanakoriApiFactory.create(TestHost.app, TestHost.stub.baseUrl)
        // A fresh client reads the same prefs, so empty cookies and an empty CSRF token show that
        // logout cleared the persisted state and not just the in-memory state.
        assertTrue(after.cookieJar.loadForRequest(TestHost.stub.baseUrl.toHttpUrl()).isEmpty())
        assertEquals("", after.csrfStore.load())
    }

    @Test
    fun legacyTokenSignsInAndAForeignNonceIsRefused() {
        start()
        val good = browse(viewModel.createMobileAuthStartUrl())
        // With the nonce replaced, the callback no longer matches the nonce the view model issued,
        // so no claim request may reach the stub.
        deliver(good.replace(Regex("mobile_nonce=[^&]+"), "mobile_nonce=forged"))
        composeRule.waitForIdle()
        assertFalse(viewModel.viewerSession.authenticated)
        assertFalse(TestHost.stub.requestPaths().any { it.endsWith("session/claim") })
        // Calling the start endpoint directly with app_redirect returns a mobile_token callback
        // instead of a mobile_code.
        val legacy = browse("${TestHost.stub.baseUrl}videos/mobile/auth/start?app_redirect=hanakori://auth/complete&device_id=d&nonce=n&request_id=r")
        assertTrue(legacy.startsWith("hanakori://auth/complete?mobile_token="))
        deliver(legacy)
        waitSignedIn()
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionPairingSignsInAndExpires() {
        start(phone = false)
        viewModel.startTvAuthPairing()
        await { viewModel.tvAuthState is AsyncState.Data }
        // The first pairing is expired on the stub, and polling must turn that into an Error
        // carrying the expiry string resource.
        TestHost.stub.expirePairings()
        await { viewModel.tvAuthState is AsyncState.Error }
        assertEquals(TestHost.app.getString(R.string.auth_tv_expired), (viewModel.tvAuthState as AsyncState.Error).message)
        viewModel.startTvAuthPairing()
        await { viewModel.tvAuthState is AsyncState.Data }
        val pairingUrl = (viewModel.tvAuthState as AsyncState.Data).value.pairingUrl
        // Once the pairing URL answers 200, polling alone must bring the session to authenticated.
        assertEquals("200", OkHttpClient().newCall(Request.Builder().url(pairingUrl).build()).execute().use { it.code.toString() })
        waitSignedIn()
    }

    @Test
    fun failedSessionFetchClearsATokenTheSessionNoLongerHolds() {
        start()
        // The store is opened on the prefs file used for HTTP state, so the saved stale token is
        // the one refreshSession deals with.
        val store = CsrfTokenStore(TestHost.app.getSharedPreferences("hanakori_http_state", Context.MODE_PRIVATE))
        store.save("stale")
        // The next session request fails with 500, and refreshSession must then clear the token.
        TestHost.stub.failNext("videos/api/mobile/session", 500)
        var done = false
        viewModel.refreshSession { done = true }
        await { done }
        assertEquals("", store.load())
    }

    @Test
    fun callbackRules() {
        // The code is percent-encoded, and the parser must decode %2B to a plus sign.
        val ok = "$MOBILE_AUTH_APP_LINK?mobile_code=c%2B1&mobile_nonce=n&mobile_request=r"
        assertEquals(MobileAuthClaim("c+1", "n", "r", legacy = false), parseMobileAuthCallback(ok, "n", "r"))
        assertNull(parseMobileAuthCallback(ok, "n", "other"))
        assertNull(parseMobileAuthCallback(ok, "", ""))
        // A different host is refused even when the nonce and request both match.
        assertNull(parseMobileAuthCallback(ok.replace("streaming.example", "evil.example"), "n", "r"))
        // The legacy form needs only mobile_token. It yields legacy set to true with an empty
        // nonce and request.
        assertEquals(MobileAuthClaim("t", "", "", legacy = true), parseMobileAuthCallback("hanakori://auth/complete?mobile_token=t", "", ""))
        assertNull(parseMobileAuthCallback("hanakori://auth/complete", "", ""))
    }

    @Test
    fun cookieJarDropsExpiredCookiesAndMatchesHosts() {
        val prefs = TestHost.app.getSharedPreferences("jar", Context.MODE_PRIVATE)
        val jar = PersistentCookieJar(prefs)
        val url = "https://streaming.example/videos".toHttpUrl()
        val now = System.currentTimeMillis()
        // One live cookie and one already expired cookie are saved, and the expired one must not
        // come back after a restore.
        jar.saveFromResponse(url, listOf(
            Cookie.Builder().name("live").value("1").hostOnlyDomain("streaming.example").expiresAt(now + 60_000).build(),
            Cookie.Builder().name("old").value("1").hostOnlyDomain("streaming.example").expiresAt(now - 1).build(),
        ))
        val restored = PersistentCookieJar(prefs)
        assertEquals(listOf("live"), restored.loadForRequest(url).map { it.name })
        // Host-only cookies are not sent to a subdomain or to another host.
        assertTrue(restored.loadForRequest("https://cdn.streaming.example/".toHttpUrl()).isEmpty())
        assertTrue(restored.loadForRequest("https://other.example/".toHttpUrl()).isEmpty())
        // The jar persists its cookies under the cookies_json key.
        assertNotNull(prefs.getString("cookies_json", null))
        // A domain cookie set by a subdomain, restored, then renewed: only the renewal stays.
        val api = "https://api.streaming.example/".toHttpUrl()
        fun session(value: String) = Cookie.Builder().name("sid").value(value).domain("streaming.example").expiresAt(now + 60_000).build()
        jar.saveFromResponse(api, listOf(session("old")))
        // A new jar instance loads the old sid from prefs. The renewal with the same name, domain
        // and path must then replace it rather than add a second cookie.
        PersistentCookieJar(prefs).saveFromResponse(api, listOf(session("new")))
        assertEquals(listOf("new"), PersistentCookieJar(prefs).loadForRequest(api).filter { it.name == "sid" }.map { it.value })
    }
}
