/*
 * Checks that when no session is stored, the app settles on its signed-out screen. Signing out and
 * clearing the session remove any user before launch. The test then waits for every progress
 * indicator to go and asserts that no "Tâches" text is present.
 */
package com.dorleren.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.dorleren.testing.Backend
import com.dorleren.ui.di.AppGraph
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParityAppTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun withoutStoredSessionTheGateResolvesToSignedOut() {
        Backend.ensure()
        runBlocking { AppGraph.signOut() }
        // Both the backend sign-out and the cleared session are needed, so that no user is left
        // from an earlier test.
        AppGraph.session.clear()
        ActivityScenario.launch(MainActivity::class.java)
        val progress = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        // Progress bars mark the gate as still resolving; once none remain, the screen shown is
        // its final result.
        rule.waitUntil(20_000) { rule.onAllNodes(progress).fetchSemanticsNodes().isEmpty() }
        // "Tâches" is a tab label of the signed-in app, so its absence shows the gate did not sign
        // anyone in.
        assertTrue(rule.onAllNodesWithText("Tâches").fetchSemanticsNodes().isEmpty())
    }
}
