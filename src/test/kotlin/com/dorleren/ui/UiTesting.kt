package com.dorleren.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dorleren.shared.domain.model.Household
import com.dorleren.shared.domain.model.User
import com.dorleren.testing.Backend
import com.dorleren.ui.di.AppGraph
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

internal const val PASSWORD = "secret123"

/** A common phone screen; the household screen does not scroll. */
internal const val PHONE = "w411dp-h891dp"

internal fun <T> await(block: suspend () -> Result<T>): T = runBlocking { block().getOrThrow() }

/**
 * Signs up one user per name: the first creates a household, the others join it. Ends signed in as
 * the first, with the session's user and household set.
 */
internal class Members(vararg names: String) {
    val emails = names.map { Backend.email(it.lowercase()) }
    private var code = ""
    val users: List<User> = names.mapIndexed { i, n ->
        await { AppGraph.signUp(emails[i], PASSWORD, n) }.also {
            if (i == 0) code = await { AppGraph.createHousehold("Chez $n") }.inviteCode
            else await<Household> { AppGraph.joinHousehold(code) }
        }
    }
    val household: Household

    init {
        await { AppGraph.signIn(emails[0], PASSWORD) }
        household = await { AppGraph.getMyHouseholds() }.first()
        AppGraph.session.setUser(users[0])
        AppGraph.session.setHousehold(household)
    }
}

/** The budget routes this area brings, hosted as the navigation root hosts them. */
@Composable
internal fun TestNav(start: String, onNav: (NavHostController) -> Unit) {
    val nav = rememberNavController().also(onNav)
    val scope = rememberCoroutineScope()
    NavHost(nav, start) {
        composable("login") { LoginDestination(scope, nav) }
        composable("signup") { SignupDestination(scope, nav) }
        composable("onboarding") { OnboardingDestination(scope, nav) }
        composable("household") { HouseholdDestination(nav) }
        composable("dashboard") { DashboardDestination(nav) }
        composable("personal") { Text("personal") }
        composable("edit_category/{categoryId}") { EditCategoryDestination(it, nav) }
        composable("edit_project/{projectId}") { EditProjectDestination(it, nav) }
        composable("edit_personal_transaction/{transactionId}") { Text("transaction") }
    }
}

/**
 * Runs [compose] on a plain ComponentActivity, which the app's manifest does not declare. The test
 * dispatcher resumes effects on the network thread that answered (the app's on the main thread),
 * so any thread counts as main for the lifecycles that navigation then moves.
 */
internal fun declaringHost(compose: TestRule): TestRule = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun isMainThread() = true
        })
    }

    override fun after() = ArchTaskExecutor.getInstance().setDelegate(null)
}).around(compose)

/** Waits, letting the app run, until [condition] holds and the screen has settled. */
internal fun ComposeContentTestRule.waitUntilIdle(condition: () -> Boolean) {
    waitUntil(20_000) { waitForIdle(); condition() }
    waitForIdle()
}

internal fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** The node with [text] inside a dialog. */
internal fun ComposeContentTestRule.inDialog(text: String) = onNode(hasText(text) and hasAnyAncestor(isDialog()))

/** Types [digits] on the keypad of the MoneyField labelled [label] and confirms. */
internal fun ComposeContentTestRule.typeAmount(label: String, digits: String) {
    onAllNodesWithText(label)[0].performClick()
    digits.forEach { inDialog("$it").performClick() }
    inDialog("✓").performClick()
}
