package com.dorleren.ui.personal

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.dorleren.android.MainActivity
import com.dorleren.testing.Backend
import com.dorleren.ui.di.AppGraph
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as its users open it: signed out, MainActivity starts on the budget's sign-in. */
@RunWith(RobolectricTestRunner::class)
class PersonalAppTest {
    // Effects run on a queued test dispatcher, as on the main thread in the app: resumed after a
    // network call, they continue on the test thread, not on the network's.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun signInFromTheStartThenReachTheBudgetTab() {
        val email = Backend.email("ann")
        PersonalKit.soloUser("ann", email)
        runBlocking { AppGraph.signOut() }
        AppGraph.session.clear()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Se connecter")
            rule.type("Courriel", email)
            rule.type("Mot de passe", "wrong-password")
            rule.tap("Se connecter")
            // A wrong password is refused with the server's text, and the user stays signed out.
            rule.waitForText("Invalid login credentials")
            assertTrue(rule.onAllNodesWithText("Aujourd'hui").fetchSemanticsNodes().isEmpty())

            rule.type("Mot de passe", PersonalKit.PASSWORD)
            rule.tap("Se connecter")
            // Signed in with a household: the tabs replace sign-in, and Budget opens the
            // personal section of this one-member household.
            rule.tap("Budget")
            rule.waitForText("Enveloppes")
            rule.waitForText("Reste à attribuer")
        }
    }
}
