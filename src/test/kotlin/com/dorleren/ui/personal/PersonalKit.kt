package com.dorleren.ui.personal

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.dorleren.android.MainActivity
import com.dorleren.shared.domain.model.User
import com.dorleren.testing.Backend
import com.dorleren.ui.di.AppGraph
import kotlinx.coroutines.runBlocking

/** The personal tests' setup and gestures. */
internal object PersonalKit {
    const val PASSWORD = "secret-123"

    /** A fresh user with a one-member household, signed in on the stand-in and put in the session. */
    fun soloUser(name: String, email: String = Backend.email(name)): User = runBlocking {
        Backend.ensure()
        val user = AppGraph.signUp(email, PASSWORD, name).getOrThrow()
        AppGraph.createHousehold("Chez $name").getOrThrow()
        AppGraph.session.setUser(user)
        AppGraph.session.setHousehold(AppGraph.getMyHouseholds().getOrThrow().first())
        user
    }

    /** A fresh user who joins a partner's household, signed in and put in the session. */
    fun coupleUser(name: String): User = runBlocking {
        Backend.ensure()
        AppGraph.signUp(Backend.email("partner"), PASSWORD, "Partner").getOrThrow()
        val household = AppGraph.createHousehold("Chez Partner").getOrThrow()
        val user = AppGraph.signUp(Backend.email(name), PASSWORD, name).getOrThrow()
        AppGraph.joinHousehold(household.inviteCode).getOrThrow()
        AppGraph.session.setUser(user)
        AppGraph.session.setHousehold(AppGraph.getMyHouseholds().getOrThrow().first())
        user
    }

    /** [block] on data set up as the signed-in user. */
    fun <T> given(block: suspend AppGraph.() -> T): T = runBlocking { AppGraph.block() }

    /** MainActivity on the stored session, opened on its Budget tab (then on [section]). */
    fun openBudget(rule: ComposeTestRule, section: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            rule.tap("Budget")
            section?.let { rule.tap(it) }
            rule.waitForText("Reste à attribuer")
        }
}

internal fun ComposeTestRule.waitForText(text: String, timeout: Long = 15_000) {
    try {
        waitUntil(timeout) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("« $text » not shown; on screen: ${texts()}", e)
    }
}

internal fun ComposeTestRule.waitGone(text: String, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

private val busy = SemanticsMatcher("loading") {
    it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate
}

/** Waits while a loading overlay covers the screen, as the user would. */
internal fun ComposeTestRule.settled() = waitUntil(15_000) { onAllNodes(busy).fetchSemanticsNodes().isEmpty() }

/** The clickable node showing [text], the last one drawn (dialogs come last). */
internal fun ComposeTestRule.tap(text: String, substring: Boolean = false): SemanticsNodeInteraction =
    shown(text, substring).performClick().also { waitForIdle() }

internal fun ComposeTestRule.longPress(text: String): SemanticsNodeInteraction =
    shown(text).performTouchInput { longClick() }.also { waitForIdle() }

private fun ComposeTestRule.shown(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    try {
        waitUntil(15_000) { onAllNodes(hasText(text, substring = substring) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("nothing to tap shows « $text »; on screen: ${texts()}", e)
    }
    settled()
    return onAllNodes(hasText(text, substring = substring) and hasClickAction()).onLast()
}

/** Opens the money keypad of the field labelled [label] and types [digits] (cents: "1250" is 12.50). */
internal fun ComposeTestRule.enterAmount(label: String, digits: String) {
    settled()
    onAllNodes(hasText(label)).onFirst().performClick()
    waitForIdle()
    digits.forEach { tap(it.toString()) }
    tap("✓")
}

/** The node described as [description], once shown. */
internal fun ComposeTestRule.described(description: String): SemanticsNodeInteraction {
    waitUntil(15_000) { onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
    settled()
    return onAllNodes(hasContentDescription(description)).onLast()
}

/** Chooses [item] in the overflow menu. */
internal fun ComposeTestRule.menu(item: String) {
    described("Menu").performClick()
    tap(item)
}

/** Replaces the text of the field labelled [label], once the form has loaded. */
internal fun ComposeTestRule.type(label: String, text: String) {
    settled()
    waitForIdle()
    onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
}

/** Opens the picker labelled [label] and chooses [option]. */
internal fun ComposeTestRule.pick(label: String, option: String) {
    tap(label)
    tap(option)
}

/** Every text on screen, for failure messages. */
internal fun ComposeTestRule.texts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach(::walk)
    }
    onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}
