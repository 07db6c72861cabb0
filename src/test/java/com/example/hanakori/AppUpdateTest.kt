/*
 * Robolectric tests of the in-app update flow against the TestHost stub server. They cover
 * dismissing the prompt and remembering that choice in preferences, and a forced update that
 * downloads with progress and hands the APK to the installer. They also cover a non-APK body that
 * fails and offers a browser fallback, and the byte-level APK check. Launch blocks adjust the
 * stub's update object, for example force or downloadUrl.
 */
package com.example.hanakori

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppUpdateTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private fun shows(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = composeRule.waitUntil(20_000) { shows(text) }

    /**
     * Fetches the activity's HanakoriViewModel through onActivity, which runs the block before
     * returning, so the lateinit is set by the time it is read.
     */
    private fun ActivityScenario<MainActivity>.viewModel(): HanakoriViewModel {
        lateinit var viewModel: HanakoriViewModel
        onActivity { viewModel = ViewModelProvider(it)[HanakoriViewModel::class.java] }
        return viewModel
    }

    @Test
    fun laterRemembersTheArtifactAcrossStarts() {
        TestHost.launch().use {
            waitFor("Обновление Hanakori")
            composeRule.onNodeWithText("Позже").performClick()
            composeRule.waitForIdle()
            assertFalse(shows("Обновление Hanakori"))
        }
        // The prefs are read after the first scenario has closed, so the dismissed artifact id
        // must have been written to persistent preferences and not only held in memory.
        val prefs = TestHost.app.getSharedPreferences(EpisodeNotificationPrefs.PREFS_NAME, Context.MODE_PRIVATE)
        assertEquals("hanakori-1.10-11", prefs.getString("dismissed_update_artifact", null))
        TestHost.launch().use { scenario ->
            val viewModel = scenario.viewModel()
            // The test waits until the update is known again. The prompt must still stay hidden
            // because this artifact matches the dismissed one.
            composeRule.waitUntil(10_000) { composeRule.waitForIdle(); viewModel.availableAppUpdate != null }
            assertFalse(viewModel.showAppUpdatePrompt)
        }
    }

    @Test
    fun forcedUpdateDownloadsWithProgressAndStartsTheInstaller() {
        TestHost.launch { appUpdate.addProperty("force", true) }.use { scenario ->
            waitFor("Доступна новая версия: hanakori-1.10.apk. Установлена версия 1.9.\n\nИсправления и ускорение плеера.")
            assertFalse(shows("Позже"))
            val viewModel = scenario.viewModel()
            val states = CopyOnWriteArrayList<AppUpdateDownloadState>()
            // Each global snapshot write records the current download state, so intermediate
            // Downloading states are captured even when the UI never draws them.
            val observer = Snapshot.registerGlobalWriteObserver { states += viewModel.appUpdateDownloadState }
            composeRule.onNodeWithText("Скачать").performClick()
            waitFor("Файл hanakori-1.10.apk скачан и готов к установке.")
            observer.dispose()
            val size = viewModel.appUpdateDownloadState.bytesDownloaded
            // At least one Downloading state must already report the final byte count, which shows
            // that progress was published while the transfer ran.
            assertTrue(size > 0 && states.any { it.status == AppUpdateDownloadStatus.Downloading && it.bytesDownloaded == size })
            composeRule.onNodeWithText("Установить").performClick()
            val intent = shadowOf(TestHost.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertEquals("content://com.example.hanakori.fileprovider/update_downloads/hanakori-1.10.apk", intent.dataString)
        }
    }

    @Test
    fun bodyThatIsNotAnApkFailsAndOffersTheBrowser() {
        val url = "${TestHost.stub.baseUrl}media/app/notes.html"
        TestHost.launch { appUpdate.addProperty("downloadUrl", url) }.use {
            waitFor("Обновление Hanakori")
            composeRule.onNodeWithText("Скачать").performClick()
            waitFor("Скачанный файл не является APK")
            composeRule.onNodeWithText("Открыть в браузере").performClick()
            assertEquals(url, shadowOf(TestHost.app).nextStartedActivity.dataString)
            composeRule.waitForIdle()
            // After the browser has been opened, the error text must no longer be shown.
            assertFalse(shows("Ошибка загрузки"))
        }
    }

    @Test
    fun apkChunkMustStartWithTheZipSignature() {
        // The local helper turns text into a chunk using its full byte length. Its default empty
        // content type passes the type check.
        fun valid(text: String, type: String = "") = text.toByteArray().let { isValidApkChunk(it, it.size, type) }
        assertTrue(valid("PK\u0003\u0004", "application/octet-stream"))
        assertFalse(valid("PK\u0003\u0004", "text/html; charset=utf-8"))
        assertFalse(valid(" \n<html>PK"))
        assertFalse(valid(" PK\u0003\u0004"))
        // A single byte fails the two-byte length requirement.
        assertFalse(valid("P"))
    }
}
