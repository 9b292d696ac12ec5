/*
 * Checks the update banner by pointing the app at a local UpdateServer through the
 * parity.update.url system property. Before each launch, the manifest JSON is written into a temp
 * file that the server is given. signIn gives every test a fresh member with a household, and
 * start launches MainActivity and waits for "Tâches" to appear. The tests then look for text
 * containing "Nouvelle version dispo". The property is set before any launch and cleared in stop,
 * so it does not carry over to later test classes.
 */
package com.dorleren.android

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.dorleren.testing.Backend
import com.dorleren.ui.di.AppGraph
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.update.UpdateServer

/** The update banner of a signed-in member, from the update server's manifest (the app is version 1). */
@RunWith(RobolectricTestRunner::class)
class UpdateBannerTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * One file per test instance. Each call to start overwrites it, so its content is whatever was
     * written last.
     */
    private val manifest = File.createTempFile("version", ".json")
    private val server = UpdateServer(manifest)

    @Before fun signIn() = runBlocking {
        Backend.ensure()
        System.setProperty("parity.update.url", server.url)
        val email = Backend.email("maj")
        AppGraph.signUp(email, "secret123", "Maj").getOrThrow()
        AppGraph.createHousehold("Maison").getOrThrow()
        Unit
    }

    @After fun stop() {
        server.close()
        System.clearProperty("parity.update.url")
    }

    /**
     * The JSON is written before the activity starts, so it is in place from the first launch.
     * Waiting for "Tâches" ensures the signed-in screen is showing before any banner check.
     */
    private fun start(json: String): ActivityScenario<MainActivity> {
        manifest.writeText(json)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Tâches").fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    /**
     * substring = true matches the banner title whatever version text follows it, such as
     * "(v1.1)".
     */
    private fun bannerShown() = rule.onAllNodesWithText("Nouvelle version dispo", substring = true)
        .fetchSemanticsNodes().isNotEmpty()

    @Test fun newerVersionShowsBannerWhoseDownloadOpensTheApk() {
        val scenario = start("""{"versionCode": 2, "versionName": "1.1", "apkUrl": "http://127.0.0.1/parity.apk", "notes": "Agenda plus rapide"}""")
        rule.waitUntil(10_000) { bannerShown() }
        rule.onNodeWithText("Nouvelle version dispo (v1.1)").assertExists()
        rule.onNodeWithText("Agenda plus rapide").assertExists()
        // The download tap must start a VIEW intent on the manifest's apkUrl, read back as the
        // activity's next started intent.
        rule.onNodeWithText("Télécharger").performClick()
        scenario.onActivity { activity ->
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("http://127.0.0.1/parity.apk", intent.dataString)
        }
        // Tapping the element described as "Ignorer" must hide the banner.
        rule.onNodeWithContentDescription("Ignorer").performClick()
        rule.waitUntil(5_000) { !bannerShown() }
    }

    @Test fun equalVersionOrBrokenManifestShowsNone() {
        // Covers a versionCode equal to the app's own 1, then a truncated JSON that cannot be
        // parsed.
        for (json in listOf("""{"versionCode": 1, "apkUrl": "http://127.0.0.1/a.apk"}""", """{"versionCode": """)) {
            val scenario = start(json)
            // An absence cannot be awaited, so it polls: 20 rounds of 100 ms, each after idle, for
            // about two seconds with no banner.
            repeat(20) {
                Thread.sleep(100)
                rule.waitForIdle()
                assertTrue(!bannerShown())
            }
            // Closed before the next manifest's launch, so each JSON gets its own activity.
            scenario.close()
        }
    }
}
