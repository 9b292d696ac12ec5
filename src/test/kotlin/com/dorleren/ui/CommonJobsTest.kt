/*
 * Drives the dashboard's common section, the category and project lists, and their editors against
 * the test backend. Setup data is created through AppGraph calls wrapped in await, so each screen
 * opens on a known household, and after UI actions the assertions read back from the backend. One
 * test builds DashboardViewModel by hand on a repository that holds back its first answer, to show
 * that a stale load cannot replace a newer one. Amounts are typed as cents through typeAmount, so
 * "100000" shows as 1000.00.
 */
package com.dorleren.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.domain.model.Category
import com.dorleren.shared.domain.model.CategoryType
import com.dorleren.shared.domain.model.TransactionType
import com.dorleren.shared.domain.usecase.transaction.GetTransactionsUseCase
import com.dorleren.shared.domain.usecase.transaction.ObserveTransactionsUseCase
import com.dorleren.testing.Backend
import com.dorleren.testing.HeldTransactions
import com.dorleren.testing.runMainUntil
import com.dorleren.ui.common.formatIsoDate
import com.dorleren.ui.dashboard.DashboardViewModel
import com.dorleren.ui.di.AppGraph
import com.dorleren.ui.nav.Routes
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The common section and its category and project editors, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class CommonJobsTest {
    private val rule = createComposeRule()
    @get:Rule val host = declaringHost(rule)
    private lateinit var nav: NavHostController

    @Before fun backend() { Backend.ensure(); AppGraph.session.clear() }

    @After fun signOut() { runBlocking { AppGraph.signOut() }; AppGraph.session.clear() }

    private fun start(route: String) = rule.setContent { TestNav(route) { nav = it } }
    /**
     * Navigates from the idle UI thread, to jump straight to an editor route.
     */
    private fun open(route: String) = rule.runOnIdle { nav.navigate(route) }
    private fun waitRoute(route: String) = rule.waitUntilIdle { nav.currentDestination?.route == route }
    /**
     * Waits until no node shows the text; used after deletions and renames.
     */
    private fun gone(text: String) = rule.waitUntilIdle { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Ann and Bob share "Courses" half and half; Ann paid 20.00 for "Épicerie" on it. */
    private fun sharedExpense(): Triple<Members, Category, String> {
        val m = Members("Ann", "Bob")
        val cat = await { AppGraph.createCategory(m.household.id, "Courses", CategoryType.COMMON, 200.0, m.users.map { it.id to 0.5 }) }
        val account = await { AppGraph.createAccount("Compte", 0.0) }.id
        // With half each, Ann's 20.00 payment leaves Bob owing her 10.00.
        await { AppGraph.addTransaction(account, TransactionType.EXPENSE, 20.0, null, cat.id, System.currentTimeMillis(), "Épicerie") }
        return Triple(m, cat, account)
    }

    @Test fun commonTransactionsShowBalancesRefreshLiveAndDelete() {
        val (_, cat, account) = sharedExpense()
        start("dashboard")
        rule.waitForText("Bob doit 10.00 $ à Ann")
        rule.onNodeWithText("Budget commun du mois", substring = true).assertExists()
        // Another expense, written while the screen shows, arrives through Realtime.
        rule.waitUntil(20_000) {
            // Waits for a subscribed Realtime channel, so that the insert below happens while the
            // dashboard is listening.
            SupabaseClientProvider.client.realtime.subscriptions.values.any { it.status.value == RealtimeChannel.Status.SUBSCRIBED }
        }
        await { AppGraph.addTransaction(account, TransactionType.EXPENSE, 30.0, null, cat.id, System.currentTimeMillis(), "Pharmacie") }
        // 20 + 30 = 50 split in half, so Bob now owes 25.00.
        rule.waitForText("Bob doit 25.00 $ à Ann")
        rule.onNodeWithText("Pharmacie").performTouchInput { longClick() }
        rule.onNodeWithText("Supprimer").performClick()
        gone("Pharmacie")
        // Removing the 30.00 expense brings the balance back to 10.00.
        rule.waitForText("Bob doit 10.00 $ à Ann")
        rule.onNodeWithText("Épicerie").performClick()
        // Tapping a common expense opens the transaction editor route.
        waitRoute(Routes.EDIT_PERSONAL_TRANSACTION)
    }

    @Test fun anOlderDashboardLoadNeverOverwritesANewerOne() {
        val m = Members("Ann", "Bob")
        val cat = await { AppGraph.createCategory(m.household.id, "Courses", CategoryType.COMMON, 200.0, m.users.map { it.id to 0.5 }) }
        val account = await { AppGraph.createAccount("Compte", 0.0) }.id
        // Holds its first getAll answer until open is called and emits no realtime change, so only
        // an explicit refresh can bring in the new expense.
        val slow = HeldTransactions()
        val vm = DashboardViewModel(
            GetTransactionsUseCase(slow), AppGraph.deleteTransaction, ObserveTransactionsUseCase(slow),
            AppGraph.calculateBalances, AppGraph.categoryRepositoryRef::getSplits, AppGraph.getCommonEnvelope, AppGraph.session,
        )
        // The first load read no transaction and is slow to answer; an expense comes, and a refresh.
        runMainUntil { slow.held }
        await { AppGraph.addTransaction(account, TransactionType.EXPENSE, 20.0, null, cat.id, System.currentTimeMillis(), "Épicerie") }
        vm.refresh()
        // The refresh reads after the expense was added and finishes with one transaction while
        // the first load is still held.
        runMainUntil { !vm.state.value.isLoading && vm.state.value.transactions.size == 1 }
        // Releasing the older, empty answer runs it to completion on the main thread, and the
        // state must still list the expense.
        slow.open()
        assertEquals(listOf("Épicerie"), vm.state.value.transactions.map { it.description })
        // The view model was built by hand, so its scope is cancelled here to stop its work before
        // sign-out.
        vm.viewModelScope.cancel()
    }

    @Test fun commonCategoriesByGroupWithGoalsCreateAndDeleteWithReassignment() {
        val (m, cat, _) = sharedExpense()
        val hid = m.household.id
        await { AppGraph.setCommonCategoryGoal(hid, cat.id, 300.0, 5) }
        val group = await { AppGraph.createCategoryGroup(hid, "Maison") }
        start("dashboard")
        rule.onNodeWithText("Catégories").performClick()
        // The 20.00 expense counts toward the 300.00 goal set above.
        rule.waitForText("Objectif : 20.00 $ / 300.00 $")
        rule.onNodeWithText("Maison").assertExists()
        rule.onNodeWithText("Nom").performTextInput("Loyer")
        rule.onNodeWithText("Aucun").performClick()
        // The choice is limited to the popup, because "Maison" is also on the screen outside it.
        rule.onNode(hasText("Maison") and hasAnyAncestor(isPopup())).performClick()
        rule.onNodeWithText("Ajouter la catégorie").performClick()
        rule.waitForText("Loyer")
        // The new category is read from the backend to check that it was saved in the chosen
        // group.
        val loyer = await { AppGraph.getCategories(hid) }.single { it.name == "Loyer" }
        assertEquals(group.id, loyer.groupId)
        // Deleting "Courses" moves its expense to "Loyer".
        rule.onNodeWithText("Courses").performTouchInput { swipeLeft() }
        // In the delete dialog, the reassignment choice starts at "(none)" and is changed to
        // Loyer.
        rule.inDialog("(none)").performClick()
        rule.onNode(hasText("Loyer") and hasAnyAncestor(isPopup())).performClick()
        rule.inDialog("Supprimer").performClick()
        gone("Courses")
        // The only transaction must now point at Loyer.
        assertEquals(loyer.id, await { AppGraph.getTransactions() }.single().commonCategoryId)
        // With Courses gone, the remaining Supprimer is pressed, and the test then expects the
        // backend to hold no group.
        rule.onNodeWithText("Supprimer").performClick()
        rule.waitUntilIdle { await { AppGraph.getCategoryGroups(hid) }.isEmpty() }
    }

    @Test fun projectsListCreatesAProjectAndOpensIt() {
        Members("Ann", "Bob")
        start("dashboard")
        rule.onNodeWithText("Projets").performClick()
        rule.onNodeWithText("Nom").performTextInput("Vacances")
        // "100000" in cents shows as 1000.00 $.
        rule.typeAmount("Montant à atteindre", "100000")
        rule.onNodeWithText("Part de Ann").performTextInput("0.5")
        rule.onNodeWithText("Part de Bob").performTextInput("0.5")
        rule.onNodeWithText("Créer le projet").performClick()
        rule.waitForText("0.00 $ sur 1000.00 $")
        // Tapping the new project's progress line opens the project editor.
        rule.onNodeWithText("0.00 $ sur 1000.00 $").performClick()
        waitRoute(Routes.EDIT_PROJECT)
    }

    @Test fun editsMadeInTheEditorsShowOnTheListsOnReturn() {
        val m = Members("Ann", "Bob")
        val hid = m.household.id
        await { AppGraph.createCategory(hid, "Courses", CategoryType.COMMON, 200.0, m.users.map { it.id to 0.5 }) }
        await { AppGraph.createProject(hid, "Vacances", 1000.0, null, m.users.map { it.id to 0.5 }) }
        start("dashboard")
        // The same round trip runs for a category and then a project: open from the list, rename
        // in the editor, save, and find the new name on the list.
        for ((tab, old, new) in listOf(Triple("Catégories", "Courses", "Épicerie"), Triple("Projets", "Vacances", "Voyage"))) {
            rule.onNodeWithText(tab).performClick()
            rule.waitForText(old)
            rule.onNodeWithText(old).performClick()
            // The old name shows both on the list and in the editor field, so the route change is
            // awaited before the field is looked up.
            rule.waitUntilIdle { nav.currentDestination?.route != "dashboard" }
            rule.waitForText(old)
            rule.onNodeWithText(old).performTextReplacement(new)
            rule.onNodeWithText("Enregistrer").performClick()
            waitRoute("dashboard")
            rule.waitForText(new)
            // The old name must be gone, not merely joined by the new one.
            gone(old)
        }
    }

    @Test fun categoryEditorSavesNameBudgetGroupSplitAndGoalThenDeletes() {
        val m = Members("Ann", "Bob")
        val hid = m.household.id
        val cat = await { AppGraph.createCategory(hid, "Loisirs", CategoryType.COMMON, 100.0, m.users.map { it.id to 0.5 }) }
        await { AppGraph.createCategoryGroup(hid, "Maison") }
        start("personal")
        open(Routes.editCategory(cat.id))
        rule.waitForText("Loisirs")
        rule.onNodeWithText("Loisirs").performTextReplacement("Sorties")
        // 15000 cents becomes a monthly budget of 150.00.
        rule.typeAmount("Budget mensuel", "15000")
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(70f) }
        rule.onNodeWithText("Aucun").performClick()
        rule.onNode(hasText("Maison") and hasAnyAncestor(isPopup())).performClick()
        // 5000 cents becomes a goal of 50.00.
        rule.typeAmount("Montant cible", "5000")
        rule.onNodeWithText("Enregistrer").performClick()
        waitRoute("personal")
        val saved = await { AppGraph.getCategories(hid) }.single { it.id == cat.id }
        assertEquals("Sorties" to 150.0, saved.name to saved.monthlyBudget)
        assertEquals("Maison", await { AppGraph.getCategoryGroups(hid) }.single { it.id == saved.groupId }.name)
        // Member ids in household order, to pair with the 0.7 and 0.3 shares.
        val (a, b) = m.household.members.map { it.userId }
        assertEquals(mapOf(a to 0.7, b to 0.3), await { AppGraph.categoryRepositoryRef.getSplits(cat.id) }.associate { it.userId to it.sharePercent })
        assertEquals(50.0, await { AppGraph.getCommonCategoryGoals(hid) }.single().targetAmount, 0.001)
        open(Routes.editCategory(cat.id))
        rule.waitForText("Sorties")
        rule.onNodeWithText("Supprimer").performClick()
        rule.inDialog("Supprimer").performClick()
        waitRoute("personal")
        assertTrue(await { AppGraph.getCategories(hid) }.none { it.id == cat.id })
    }

    @Test fun projectEditorRequiresSharesSummingToOneThenSavesAndDeletes() {
        val m = Members("Ann", "Bob")
        val hid = m.household.id
        val project = await { AppGraph.createProject(hid, "Vacances", 1000.0, null, m.users.map { it.id to 0.5 }) }
        start("personal")
        open(Routes.editProject(project.id))
        rule.waitForText("Vacances")
        // Both shares read 0.5. The first becomes 0.6, and the other, now the only 0.5, becomes
        // 0.3 below, summing to 0.9.
        rule.onAllNodesWithText("0.5")[0].performTextReplacement("0.6")
        rule.onNodeWithText("0.5").performTextReplacement("0.3")
        rule.onNodeWithText("Enregistrer").performClick()
        // The save is refused with a message about the sum, and 0.6 + 0.4 then makes 1.0.
        rule.waitForText("Splits must sum to 1.0", substring = true)
        rule.onNodeWithText("0.3").performTextReplacement("0.4")
        rule.onNodeWithText("Vacances").performTextReplacement("Voyage")
        rule.typeAmount("Montant à atteindre", "150000")
        rule.onNodeWithText("Choisir une date cible").performClick()
        // Picks day 15 of whatever month the date picker shows, matched by the day number inside
        // the dialog.
        rule.onNode(hasText(" 15, ", substring = true) and hasAnyAncestor(isDialog())).performClick()
        rule.inDialog("OK").performClick()
        rule.onNodeWithText("Enregistrer").performClick()
        waitRoute("personal")
        val saved = await { AppGraph.getProjects(hid) }.single()
        assertEquals("Voyage" to 1500.0, saved.project.name to saved.project.targetAmount)
        // Only the day is checked, because the month shown depends on when the test runs.
        assertTrue(formatIsoDate(saved.project.targetDate!!).endsWith("-15"))
        // Sorted, since the order in which splits come back is not fixed.
        assertEquals(listOf(0.4, 0.6), saved.splits.map { it.sharePercent }.sorted())
        open(Routes.editProject(project.id))
        rule.waitForText("Voyage")
        rule.onNodeWithText("Supprimer le projet").performClick()
        rule.inDialog("Supprimer").performClick()
        waitRoute("personal")
        assertTrue(await { AppGraph.getProjects(hid) }.isEmpty())
    }
}
