/*
 * Drives the personal budget board end to end under Robolectric. The UI tests cover assigning
 * money, covering a goal from another envelope, and planning a shared project and the common
 * share. They also cover rebalancing when over-assigned, managing categories and groups with
 * goals, and installment plans. Each UI test seeds its user and data, opens the budget, then
 * checks the amounts shown; digit strings are keyed as cents. The last test builds
 * AllocationsViewModel by hand around a held source, to prove that an older month's board never
 * replaces the one shown.
 */
package com.dorleren.ui.personal

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import com.dorleren.shared.data.remote.repository.SupabaseInstallmentPlanRepository
import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.model.GoalType
import com.dorleren.shared.domain.model.TransactionType
import com.dorleren.shared.domain.usecase.installment.GetInstallmentsUseCase
import com.dorleren.shared.domain.util.addMonths
import com.dorleren.shared.domain.util.currentMonth
import com.dorleren.testing.HeldTransactions
import com.dorleren.testing.runMainUntil
import com.dorleren.ui.di.AppGraph
import com.dorleren.ui.personal.PersonalKit.given
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The budget board, personal categories and groups, and installment plans. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// A phone's height, so the board shows below the two sets of bars.
@Config(qualifiers = "w320dp-h891dp")
class PersonalBudgetTest {
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Takes the last clickable node with the text, which is the form's button when the control
     * that opened the form shares its label.
     */
    private fun button(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast()

    @Test
    fun theBoardAssignsCoversFundsProjectsAndTheCommonShareThenRebalances() {
        // A two-member household: the project below gives each member a 0.5 share.
        PersonalKit.coupleUser("board")
        given {
            createAccount("Courant", 1000.0, AccountType.CHEQUE).getOrThrow()
            val rent = createPersonalCategory("Loyer").getOrThrow()
            val food = createPersonalCategory("Épicerie").getOrThrow()
            // Only the 300.00 allocation is assigned, so 1000.00 on Courant leaves 700.00 to
            // assign.
            setCategoryAllocation(food.id, currentMonth(), 300.0).getOrThrow()
            // A monthly goal of 900 on Loyer, more than the 700 left to assign.
            setCategoryGoal(rent.id, GoalType.MONTHLY, 900.0, 1, null).getOrThrow()
            val household = session.activeHousehold.value!!
            createProject(household.id, "Vacances", 2000.0, null, household.members.map { it.userId to 0.5 }).getOrThrow()
        }
        PersonalKit.openBudget(rule, "Perso").use {
            rule.waitForText("Reste à attribuer : 700.00 $")
            // The goal shortcut asks 900 where 700 is left: 200 must come from elsewhere.
            rule.tap("Loyer")
            rule.tap("Atteindre mon objectif ce mois-ci", substring = true)
            rule.waitForText("Il manque : 200.00 $")
            button("Couvrir").assertIsNotEnabled()
            rule.pick("Ajouter une source", "Épicerie")
            // With Épicerie as the source, the missing 200 is covered and the amount left to
            // assign reaches 0.00.
            rule.tap("Couvrir")
            rule.waitForText("Reste à attribuer : 0.00 $")

            rule.tap("Vacances")
            // 5000 cents plans 50.00 on the project, which takes the amount left from 0.00 to
            // −50.00.
            rule.enterAmount("Prévu", "5000")
            rule.tap("Enregistrer")
            rule.waitForText("Reste à attribuer : -50.00 $")
            rule.tap("Ma part")
            // 10000 cents is 100.00 on the common share. Saving past the warning brings the amount
            // left to −50 − 100 = −150.00.
            rule.enterAmount("Prévu", "10000")
            rule.tap("Enregistrer quand même")
            rule.waitForText("Reste à attribuer : -150.00 $")

            // Over-assigned: the amount is taken back from an envelope.
            rule.tap("Rééquilibrer")
            // Taking the amount from Loyer covers the 150.00, so nothing is left to rebalance and
            // the board returns to 0.00.
            rule.pick("Ajouter une catégorie", "Loyer")
            rule.waitForText("reste à rééquilibrer : 0.00 $")
            rule.tap("Rééquilibrer")
            rule.waitForText("Reste à attribuer : 0.00 $")
        }
    }

    @Test
    fun categoriesAndGroupsAreCreatedRenamedMovedAndDeletedWithGoals() {
        PersonalKit.soloUser("groups")
        // given returns its block's last value, here the Maison group, which is kept to check
        // where the category ends up.
        val home = given {
            createAccount("Courant", 500.0, AccountType.CHEQUE).getOrThrow()
            createPersonalCategoryGroup("Maison").getOrThrow()
        }
        PersonalKit.openBudget(rule).use {
            rule.described("Ajouter").performClick()
            rule.tap("Catégorie")
            // No name, no category.
            button("Ajouter").assertIsNotEnabled()
            rule.type("Nom", "Essence")
            // The new-group entry opens a name form. Créer makes Auto and shows it as the chosen
            // group.
            rule.pick("Groupe", "+ Nouveau groupe…")
            rule.type("Nom du groupe", "Auto")
            rule.tap("Créer")
            rule.waitForText("Auto")
            rule.tap("Ajouter")
            rule.waitForText("Essence")

            // The group's edit control is found by a content description that includes the group's
            // name.
            rule.described("Modifier Auto").performClick()
            rule.type("Nom du groupe", "Voiture")
            rule.tap("Renommer")
            rule.waitForText("Voiture")

            rule.longPress("Essence")
            rule.waitForText("Objectif")
            // A group named with the keyboard's Done is made once and its dialog closes.
            rule.pick("Groupe", "+ Nouveau groupe")
            // The category form has its own Nom field, so the last settable Nom node belongs to
            // the group form. The Done key alone must create Sport.
            rule.onAllNodes(hasText("Nom") and hasSetTextAction()).onLast().run { performTextReplacement("Sport"); performImeAction() }
            rule.waitGone("Nouveau groupe")
            // The category then moves to Voiture, which leaves Sport empty but still present, as
            // the final check expects.
            rule.pick("Groupe", "Voiture")
            rule.type("Nom", "Carburant")
            rule.pick("Type", "Budgétiser ce mois")
            // 10000 cents sets a 100.00 target. It shows as 0.00 of 100.00 because nothing is
            // assigned yet.
            rule.enterAmount("Montant cible", "10000")
            rule.tap("Enregistrer")
            rule.waitForText("Objectif : 0.00 / 100.00 $")
            rule.longPress("Carburant")
            // With no goal, the Objectif line disappears from the row.
            rule.pick("Type", "Sans objectif")
            rule.tap("Enregistrer")
            rule.waitGone("Objectif :")

            // Deleting a group that holds a category first asks where the category goes.
            rule.described("Modifier Voiture").performClick()
            rule.tap("Supprimer le groupe")
            rule.waitForText("« Voiture » contient 1 catégorie(s)")
            // Moving the category to Maison lets the group be deleted. The final check finds
            // Carburant under home.
            rule.pick("Déplacer vers", "Maison")
            rule.tap("Supprimer le groupe")
            rule.waitGone("Voiture")
        }
        given {
            // Read back from the backend after the screen has closed: Voiture is gone, while
            // Maison and Sport remain.
            assertEquals(listOf("Maison", "Sport"), getPersonalCategoryGroups().getOrThrow().map { it.name }.sorted())
            assertEquals(home.id, getPersonalCategories().getOrThrow().single { it.name == "Carburant" }.groupId)
        }
    }

    @Test
    fun anInstallmentPlanIsAddedThenPaidDown() {
        PersonalKit.soloUser("installments")
        val account = given { createAccount("Courant", 2000.0, AccountType.CHEQUE).getOrThrow() }
        PersonalKit.openBudget(rule).use {
            rule.described("Ajouter").performClick()
            rule.tap("Paiement échelonné")
            rule.type("Nom", "Télé")
            rule.type("Durée (mois)", "10")
            // Without a monthly amount there is no plan.
            button("Ajouter").assertIsNotEnabled()
            // 5000 cents a month over 10 months gives 10 × 50.00 = 500.00.
            rule.enterAmount("Versement mensuel", "5000")
            rule.waitForText("Total : 500.00 $")
            rule.tap("Ajouter")
            rule.waitForText("Paiements échelonnés")
            // No payment has been made yet.
            rule.waitForText("0/10")

            given {
                // The plan brings a personal category with its name. single fails unless there is
                // exactly one.
                val tv = getPersonalCategories().getOrThrow().single { it.name == "Télé" }
                // A 50.00 expense in that category, added straight to the backend, counts as one
                // payment.
                addTransaction(account.id, TransactionType.EXPENSE, 50.0, tv.id, null, System.currentTimeMillis(), null).getOrThrow()
            }
            // Back on the board, it reloads: one payment made, 450 left.
            rule.tap("Transactions")
            rule.tap("Enveloppes")
            rule.waitForText("1/10")
            // 500 − 50 = 450.00 is left on the plan.
            rule.waitForText("450.00")
        }
    }

    @Test
    fun anOlderMonthsLoadNeverOverwritesTheBoardShown() {
        PersonalKit.soloUser("race")
        given {
            createAccount("Courant", 1000.0, AccountType.CHEQUE).getOrThrow()
            setCategoryAllocation(createPersonalCategory("Épicerie").getOrThrow().id, currentMonth(), 300.0).getOrThrow()
        }
        // slow is handed to GetInstallmentsUseCase, so the board's load can be held at its
        // installment step.
        val slow = HeldTransactions()
        // Every dependency except the installments source comes from AppGraph.
        val vm = with(AppGraph) {
            AllocationsViewModel(
                getBudgetOverview, setCategoryAllocation, applyAllocationDeltas, setProjectAllocation, getCommonSpent,
                getCommonGoalTarget, setCommonBudgetAllocation, fundCommonWithSources, createPersonalCategory,
                updatePersonalCategory, getPersonalCategoryGroups, updatePersonalCategoryGroup, deletePersonalCategoryGroup,
                createPersonalCategoryGroup, GetInstallmentsUseCase(SupabaseInstallmentPlanRepository(), slow),
                createInstallment, session,
            )
        }
        try {
            // This month's board is slow to finish loading; the user steps to the next month meanwhile.
            runMainUntil { slow.held }
            vm.goToNextMonth()
            // Waits for the next month's board to finish loading while the older load is still
            // held.
            runMainUntil { vm.state.value.month == addMonths(currentMonth(), 1) && !vm.state.value.isLoading }
            // Releases the older load, whose answer carries this month's 300.00 Épicerie
            // allocation.
            slow.open()
            // The only seeded category has nothing assigned next month, so it must still read 0.0.
            assertEquals(listOf(0.0), vm.state.value.categories.map { it.monthAmount })
        } finally {
            // Cancelling stops the view model's work. The shared session's selected month is
            // reset, so later tests open on the current month.
            vm.viewModelScope.cancel()
            AppGraph.session.setSelectedMonth(currentMonth())
        }
    }
}
