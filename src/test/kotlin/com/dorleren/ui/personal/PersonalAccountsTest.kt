/*
 * Drives the personal accounts screens end to end in Compose under Robolectric. Each UI test first
 * creates its user through PersonalKit.soloUser and seeds data in a given block. It then opens the
 * budget, taps and types through the screens, and waits for the amounts the app should show.
 * Amounts are keyed as digit strings in cents, so "150000" shows as 1500.00 $. The last test skips
 * the UI: it builds PersonalTransactionsViewModel around a held transactions source to check that
 * an older month's answer never replaces the month shown.
 */
package com.dorleren.ui.personal

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.viewModelScope
import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.model.CategoryType
import com.dorleren.shared.domain.model.TransactionType
import com.dorleren.shared.domain.usecase.transaction.GetTransactionsUseCase
import com.dorleren.shared.domain.util.addMonths
import com.dorleren.shared.domain.util.currentMonth
import com.dorleren.testing.HeldTransactions
import com.dorleren.testing.runMainUntil
import com.dorleren.ui.common.frenchMonthLabel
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

/** Accounts, the account register, card payments and deposits, and the month's transactions. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// A phone's height, so the board shows below the two sets of bars.
@Config(qualifiers = "w320dp-h891dp")
class PersonalAccountsTest {
    /**
     * An empty rule launches no activity of its own. The screen comes from PersonalKit.openBudget,
     * whose result each test closes through use at the end of its block.
     */
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * The same text can label both the control that opens a form and the form's confirm button, as
     * with Payer, Déposer and Ajouter. The last clickable match is taken, which in these tests is
     * the open form's button.
     */
    private fun button(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast()

    @Test
    fun accountsAreListedAddedEditedAndDeleted() {
        PersonalKit.soloUser("accounts")
        PersonalKit.openBudget(rule).use {
            rule.tap("Comptes")
            rule.waitForText("Aucun compte")
            rule.described("Ajouter").performClick()
            rule.waitForText("Nouveau compte")
            // No name, no account.
            button("Ajouter").assertIsNotEnabled()
            rule.type("Nom", "Courant")
            // Digits are cents: 150000 becomes 1500.00 $, the row amount awaited below.
            rule.enterAmount("Solde", "150000")
            rule.tap("Ajouter")
            rule.waitForText("1500.00 $")

            rule.tap("Courant")
            // Opening the account shows its register, whose working balance starts at the opening
            // 1500.00.
            rule.waitForText("Travail : 1500.00 $")
            rule.menu("Modifier le compte")
            rule.type("Nom", "Épargne maison")
            rule.pick("Type", "Épargne")
            rule.enterAmount("Solde", "160000")
            rule.tap("Enregistrer")
            rule.waitForText("Travail : 1600.00 $")
            rule.waitForText("Épargne maison")

            rule.described("Retour").performClick()
            rule.waitForText("1600.00 $")
            // A long press on the row offers Supprimer, and after it the list is empty again.
            rule.longPress("Épargne maison")
            rule.tap("Supprimer")
            rule.waitForText("Aucun compte")
        }
    }

    @Test
    fun theRegisterAddsClearsAndReconciles() {
        PersonalKit.soloUser("register")
        // given runs the seeding calls against AppGraph before the screen opens. getOrThrow fails
        // the test at once if the backend refuses one of them.
        given {
            createAccount("Courant", 1000.0, AccountType.CHEQUE).getOrThrow()
            createPersonalCategory("Épicerie").getOrThrow()
        }
        PersonalKit.openBudget(rule).use {
            rule.tap("Comptes")
            rule.tap("Courant")
            rule.waitForText("Travail : 1000.00 $")
            rule.described("Ajouter une transaction").performClick()
            // A zero amount is refused by the rules of a transaction.
            rule.tap("Ajouter")
            rule.waitForText("Amount must be > 0")
            // 4000 cents is 40.00, so the expense takes the working balance from 1000.00 to 960.00
            // and the row shows -40.00 $.
            rule.enterAmount("Montant", "4000")
            rule.pick("Catégorie", "Épicerie")
            rule.type("Description (optionnel)", "Marché")
            rule.tap("Ajouter")
            rule.waitForText("Travail : 960.00 $")
            rule.waitForText("-40.00 $")
            // Unticked, the line is out of the verified balance; ticked, it counts; and back.
            rule.waitForText("Vérifié : 1000.00 $")
            // The new line is the only toggleable node, so the first one is its checkbox. Three
            // taps check both directions of the change.
            rule.onAllNodes(isToggleable()).onFirst().performClick()
            rule.waitForText("Vérifié : 960.00 $")
            rule.onAllNodes(isToggleable()).onFirst().performClick()
            rule.waitForText("Vérifié : 1000.00 $")
            rule.onAllNodes(isToggleable()).onFirst().performClick()
            rule.waitForText("Vérifié : 960.00 $")

            rule.menu("Conciliation")
            // Finaliser stays off until a statement balance is entered.
            button("Finaliser").assertIsNotEnabled()
            // 95000 cents is a 950.00 statement against 960.00 verified, a gap of 950 − 960 =
            // −10.00.
            rule.enterAmount("Solde du relevé", "95000")
            rule.waitForText("Écart : -10.00 $")
            rule.tap("Finaliser")
            rule.waitForText("Un écart de -10.00 $ sera absorbé")
            rule.tap("Continuer")
            // The gap is absorbed into the balance and the ticked line is sealed.
            rule.waitForText("Travail : 950.00 $")
            // The register reloads after finalizing, so the test waits for a checkbox to exist
            // again before asserting that it is locked.
            rule.waitUntil(15_000) { rule.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodes(isToggleable()).onFirst().assertIsNotEnabled()
        }
    }

    @Test
    fun aCardIsPaidFromAnotherAccountAndAPlacementFunded() {
        PersonalKit.soloUser("cards")
        given {
            createAccount("Chèque", 1000.0, AccountType.CHEQUE).getOrThrow()
            createAccount("Visa", -300.0, AccountType.CARTE_CREDIT).getOrThrow()
            createAccount("REER", 0.0, AccountType.PLACEMENT).getOrThrow()
            createPersonalCategory("Retraite").getOrThrow()
        }
        PersonalKit.openBudget(rule).use {
            rule.tap("Comptes")
            // Visa, opened at −300, is listed as a debt of 300.00.
            rule.waitForText("dette 300.00 $")
            rule.tap("Visa")
            rule.menu("Modifier le compte")
            rule.tap("Payer")
            rule.waitForText("Payer la carte")
            // The debt is offered as the amount; nothing to pay leaves Payer off.
            rule.enterAmount("Montant", "0")
            button("Payer").assertIsNotEnabled()
            // 30000 cents pays the whole 300.00 debt, which turns Payer on.
            rule.enterAmount("Montant", "30000")
            button("Payer").assertIsEnabled()
            rule.tap("Payer")
            rule.described("Retour").performClick()
            // Back on the card's register the balance is 0.00. On the list, 700.00 is 1000 − 300
            // on Chèque.
            rule.waitForText("Travail : 0.00 $")
            rule.described("Retour").performClick()
            rule.waitForText("700.00 $")

            rule.tap("REER")
            rule.menu("Modifier le compte")
            // The funding category is set and saved first, then the menu is reopened to make the
            // deposit.
            rule.pick("Catégorie de financement", "Retraite")
            rule.tap("Enregistrer")
            rule.menu("Modifier le compte")
            rule.tap("Déposer")
            button("Déposer").assertIsNotEnabled()
            // 20000 cents is 200.00, which leaves Chèque at 700 − 200 = 500.00 once both screens
            // are closed.
            rule.enterAmount("Montant", "20000")
            rule.tap("Déposer")
            // The deposit is an expense on the source account, in the funding category.
            rule.described("Retour").performClick()
            rule.described("Retour").performClick()
            rule.waitForText("500.00 $")
            rule.tap("Chèque")
            // Chèque's register lists the deposit under the funding category.
            rule.waitForText("Retraite")
        }
    }

    @Test
    fun theMonthsTransactionsAreAddedEditedBrowsedAndDeleted() {
        PersonalKit.soloUser("months")
        given {
            createAccount("Courant", 1000.0, AccountType.CHEQUE).getOrThrow()
            createPersonalCategory("Épicerie").getOrThrow()
            // A common category whose whole share (1.0) belongs to the current user, so the picker
            // below lists it as Resto (commun).
            createCategory(session.activeHousehold.value!!.id, "Resto", CategoryType.COMMON, 200.0, listOf(session.currentUser.value!!.id to 1.0)).getOrThrow()
        }
        PersonalKit.openBudget(rule).use {
            rule.tap("Transactions")
            rule.waitForText("Aucune transaction")
            rule.described("Ajouter").performClick()
            rule.pick("Compte", "Courant")
            rule.tap("Ajouter")
            rule.waitForText("Amount must be > 0")
            // 2500 cents is 25.00.
            rule.enterAmount("Montant", "2500")
            rule.pick("Catégorie", "Resto (commun)")
            rule.type("Description (optionnel)", "Pizza")
            rule.tap("Ajouter")
            rule.waitForText("Pizza")
            // Waits for the first form to close before a second one is opened.
            rule.waitGone("Nouvelle transaction")
            rule.described("Ajouter").performClick()
            // Recette makes the line income, shown with a plus sign: 50000 cents is +500.00 $.
            rule.tap("Recette")
            rule.pick("Compte", "Courant")
            rule.enterAmount("Montant", "50000")
            rule.type("Description (optionnel)", "Paie")
            rule.tap("Ajouter")
            rule.waitForText("+500.00 $")

            rule.tap("Pizza")
            rule.waitForText("Enregistrer")
            // The edit form labels the field Description, without (optionnel).
            rule.type("Description", "Pizza du vendredi")
            rule.pick("Catégorie", "Épicerie")
            rule.tap("Enregistrer")
            // The row's subtitle now begins with the newly picked category.
            rule.waitForText("Épicerie · ")

            // The previous month has none of them; the month label comes back to this one.
            rule.settled()
            // The month label is clickable, and so are the step controls beside it. The first
            // clickable sibling is taken as the step back to the previous month.
            rule.onNode(hasText(frenchMonthLabel(currentMonth())) and hasClickAction()).onSiblings().filter(hasClickAction()).onFirst().performClick()
            rule.waitForText("Aucune transaction")
            rule.tap(frenchMonthLabel(addMonths(currentMonth(), -1)))
            rule.waitForText("Pizza du vendredi")

            // A swipe left on the Paie row brings up Supprimer. Once the line is deleted, its
            // +500.00 $ amount is gone.
            rule.onAllNodes(hasText("Paie", substring = true)).onFirst().performTouchInput { swipeLeft() }
            rule.tap("Supprimer")
            rule.waitGone("+500.00 $")
        }
    }

    @Test
    fun anOlderMonthsLoadNeverOverwritesTheMonthShown() {
        PersonalKit.soloUser("race")
        given {
            val account = createAccount("Courant", 1000.0, AccountType.CHEQUE).getOrThrow()
            addTransaction(account.id, TransactionType.INCOME, 25.0, null, null, System.currentTimeMillis(), "Paie").getOrThrow()
        }
        // slow holds back the transactions answer until open(), so the current month's load can be
        // kept pending.
        val slow = HeldTransactions()
        // Built by hand so that slow is the source given to GetTransactionsUseCase. Every other
        // dependency is the app's own, from AppGraph.
        val vm = PersonalTransactionsViewModel(
            GetTransactionsUseCase(slow), AppGraph.getAccounts, AppGraph.getPersonalCategories, AppGraph.getCategories,
            AppGraph.addTransaction, AppGraph.deleteTransaction, AppGraph.session,
        )
        try {
            // This month's list is slow to answer; the user steps to the next month meanwhile.
            runMainUntil { slow.held }
            vm.goToNextMonth()
            // Waits until the next month is shown and its own load has finished, while the current
            // month's request is still held.
            runMainUntil { vm.state.value.month == addMonths(currentMonth(), 1) && !vm.state.value.isLoading }
            // Only now does the older answer arrive, carrying this month's Paie. The list must
            // still show the next month's empty result.
            slow.open()
            assertEquals(emptyList<String?>(), vm.state.value.transactions.map { it.description })
        } finally {
            // Cancelling the scope stops the view model's work. The selected month is set back on
            // the shared AppGraph.session, so later tests start on the current month.
            vm.viewModelScope.cancel()
            AppGraph.session.setSelectedMonth(currentMonth())
        }
    }
}
