/*
 * Drives the sign-up, sign-in, onboarding and household screens through Compose on Robolectric,
 * against the backend started by Backend.ensure. Each test starts with an empty session, opens the
 * test navigation host on a route and captures its controller. It then acts through the visible
 * French labels and checks both the route reached and the session or backend state. After each
 * test the user is signed out and the session cleared, so the next test starts logged out.
 */
package com.dorleren.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import com.dorleren.shared.domain.model.PayFrequency
import com.dorleren.shared.domain.model.User
import com.dorleren.testing.Backend
import com.dorleren.ui.di.AppGraph
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sign-up, sign-in and its routing, onboarding and the household screen, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class AccountJobsTest {
    private val rule = createComposeRule()
    @get:Rule val host = declaringHost(rule)
    /**
     * Set by the TestNav callback once content starts, and read by waitRoute.
     */
    private lateinit var nav: NavHostController

    @Before fun backend() { Backend.ensure(); AppGraph.session.clear() }

    @After fun signOut() { runBlocking { AppGraph.signOut() }; AppGraph.session.clear() }

    private fun start(route: String) = rule.setContent { TestNav(route) { nav = it } }
    /**
     * Waits until the destination matches, because sign-in and household calls finish
     * asynchronously.
     */
    private fun waitRoute(route: String) = rule.waitUntilIdle { nav.currentDestination?.route == route }
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private fun signIn(email: String, password: String = PASSWORD) {
        type("Courriel", email); type("Mot de passe", password)
        rule.onNodeWithText("Se connecter").performClick()
    }

    @Test fun signUpThenCreateAHousehold() {
        val email = Backend.email("ann")
        start("login")
        rule.onNodeWithText("Créer un compte").performClick()
        type("Nom affiché", "Ann"); type("Courriel", email); type("Mot de passe", PASSWORD)
        rule.onNodeWithText("S'inscrire").performClick()
        waitRoute("onboarding")
        assertEquals(email, AppGraph.session.currentUser.value?.email)
        // An empty invite code is refused before any request.
        rule.onNodeWithText("Rejoindre").performClick()
        rule.onNodeWithText("Code requis").assertExists()
        type("Nom du foyer", "Chez Ann")
        rule.onNodeWithText("Créer").performClick()
        waitRoute("personal")
        assertEquals("Chez Ann", AppGraph.session.activeHousehold.value?.name)
    }

    @Test fun signInRoutesByHouseholdAndJoinsByInviteCode() {
        val ann = Members("Ann")
        val bob = Backend.email("bob").also { await<User> { AppGraph.signUp(it, PASSWORD, "Bob") } }
        // Clears the session that the setup calls left, so the login screen starts with nobody
        // signed in.
        signOut()
        start("login")
        signIn(ann.emails[0])
        // Ann already belongs to a household, so her sign-in goes to the personal screen.
        waitRoute("personal")
        assertEquals(ann.household.id, AppGraph.session.activeHousehold.value?.id)
        rule.runOnIdle { nav.navigate("login") }
        signIn(bob)
        // Bob has no household yet, so he lands on onboarding. Joining with Ann's code then leads
        // to the dashboard with two members.
        waitRoute("onboarding")
        type("Code d'invitation", ann.household.inviteCode)
        rule.onNodeWithText("Rejoindre").performClick()
        waitRoute("dashboard")
        assertEquals(2, AppGraph.session.activeHousehold.value?.members?.size)
    }

    @Test fun aWrongPasswordShowsTheServersMessage() {
        val ann = Members("Ann")
        signOut()
        start("login")
        signIn(ann.emails[0], "wrong-password")
        rule.waitForText("Invalid login credentials")
        // The failed sign-in must leave no current user.
        assertNull(AppGraph.session.currentUser.value)
    }

    @Test fun householdScreenSharesTheInviteSetsPayFrequencyAndSignsOut() {
        val m = Members("Ann", "Bob")
        start("household")
        rule.waitForText("Ann (vous)")
        rule.onNodeWithText("Bob").assertExists()
        rule.onNodeWithText("Partager").performClick()
        // Partager starts a chooser, and the shared intent sits inside it under EXTRA_INTENT; its
        // text must hold the invite code.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.contains(m.household.inviteCode))
        rule.onNodeWithText("Mensuel").performClick()
        rule.waitForText("Aux 2 semaines")
        rule.onNodeWithText("Aux 2 semaines").performClick()
        // Polls the backend, not the screen, for up to 20 seconds until the saved pay frequency is
        // biweekly.
        rule.waitUntil(20_000) { runBlocking { AppGraph.getCurrentUser() }?.payFrequency == PayFrequency.BIWEEKLY }
        rule.onNodeWithText("Se déconnecter").performClick()
        waitRoute("login")
        assertNull(AppGraph.session.currentUser.value)
    }
}
