/*
 * One test that asserts nothing itself: it fails only when a wait times out or a click finds no
 * node. Each step clicks by visible text, waits for idle and draws the decor view into a bitmap,
 * so each file shows the screen as it stood after that step.
 */
package com.example.hanakori

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches the app as a phone against the stub server, visits each root tab and one
 * title, and writes a PNG of each screen to target/screens/ (README: `mvn -q test -Dtest=StartApp`).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * useUnmergedTree finds text inside merged nodes such as tab labels, which the merged tree
     * would fold into their parent.
     */
    private fun waitForText(text: String) = composeRule.waitUntil(15_000) {
        composeRule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        // onFirst picks the first match when a text appears more than once, for example a title
        // name shown in several rows.
        composeRule.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick()
        composeRule.waitForIdle()
    }

    private fun screenshot(scenario: ActivityScenario<MainActivity>, name: String) {
        composeRule.waitForIdle()
        val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The view has the size the w411dp-h891dp qualifier gives, and the NATIVE graphics
            // mode makes draw produce real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screen: ${file.absolutePath}")
    }

    @Test
    fun start() {
        TestHost.launch(phone = true).use { scenario ->
            val topTitle = TestHost.stub.titles.filter { it.kind == "donghua" }.maxBy { it.popularity }.name
            waitForText(topTitle)
            // The stub offers an update, so the prompt comes first.
            if (composeRule.onAllNodesWithText("Позже").fetchSemanticsNodes().isNotEmpty()) click("Позже")
            screenshot(scenario, "catalog")
            click("Избранное")
            screenshot(scenario, "favorites")
            click("Профиль")
            screenshot(scenario, "profile")
            click("Настройки")
            screenshot(scenario, "settings")
            click("Каталог")
            waitForText(topTitle)
            click(topTitle)
            // The description appears only once the title screen has loaded, so the screenshot
            // waits for it.
            waitForText(TestHost.stub.titles.first { it.name == topTitle }.description)
            screenshot(scenario, "title")
        }
    }
}
