package com.dorleren.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParityAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutStoredSessionTheGateResolvesToSignedOut() {
        val progress = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        rule.waitUntil(20_000) { rule.onAllNodes(progress).fetchSemanticsNodes().isEmpty() }
        assertTrue(rule.onAllNodesWithText("Tâches").fetchSemanticsNodes().isEmpty())
    }
}
