package com.dorleren.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.dorleren.testing.Backend
import com.dorleren.ui.di.AppGraph
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.update.UpdateServer

/**
 * The README's start: MainActivity as a user opens it, against the Supabase stand-in, its first
 * screen saved to target/start.png and its texts printed. With -Dstart.signedIn=true a new member of
 * a new household is signed in first. With -Dstart.update=<manifest file> the update stand-in serves that
 * manifest and the app reads it, so a signed-in start shows the update banner for a newer version.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartScreen {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        Backend.ensure()
        val update = System.getProperty("start.update")?.let { UpdateServer(File(it)) }
        update?.let { System.setProperty("parity.update.url", it.url) }
        if (System.getProperty("start.signedIn") == "true") runBlocking {
            AppGraph.signUp(Backend.email("demo"), "secret123", "Demo").getOrThrow()
            AppGraph.createHousehold("Maison").getOrThrow()
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(20_000) { screenTexts().isNotEmpty() || rule.onAllNodes(progress()).fetchSemanticsNodes().isEmpty() }
        // The banner comes once the manifest is fetched, and only for a newer version.
        if (update != null) runCatching { rule.waitUntil(10_000) { screenTexts().any { it.startsWith("Nouvelle version") } } }
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Start screen (target/start.png):")
        screenTexts().forEach { println("  $it") }
        update?.close()
    }

    private fun progress() = androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    private fun screenTexts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }
}
