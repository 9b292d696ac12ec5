/*
 * Checks the budget rules behind the personal screens by building AccountRegisterViewModel and
 * AllocationsViewModel straight from AppGraph's use cases, with no Compose UI. Each test signs a
 * fresh user in through PersonalKit, seeds data with given, calls one ViewModel action, then polls
 * its state with until. The expected numbers are worked out by hand from the seeded amounts.
 */
package com.dorleren.ui.personal

import android.os.Looper
import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.model.ClearanceStatus
import com.dorleren.shared.domain.model.TransactionType
import com.dorleren.shared.domain.util.currentMonth
import com.dorleren.ui.di.AppGraph
import com.dorleren.ui.personal.PersonalKit.given
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under the jobs, through the ViewModels as the screens build them from AppGraph. */
@RunWith(RobolectricTestRunner::class)
class PersonalRulesTest {
    /** Runs the main thread, where the ViewModels resume, until [done] holds. */
    private fun until(done: () -> Boolean) {
        // The 15-second deadline makes a state that never arrives fail with an
        // IllegalStateException from check instead of hanging the test.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not reached" }
            // Robolectric's main looper does not run on its own, so it is idled on each pass to
            // run what was posted to it; the short sleep gives work on other threads time to post
            // its results.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The arguments are positional, so their order must stay that of the AllocationsViewModel
     * constructor.
     */
    private fun board() = AppGraph.run {
        AllocationsViewModel(
            getBudgetOverview, setCategoryAllocation, applyAllocationDeltas, setProjectAllocation, getCommonSpent,
            getCommonGoalTarget, setCommonBudgetAllocation, fundCommonWithSources, createPersonalCategory,
            updatePersonalCategory, getPersonalCategoryGroups, updatePersonalCategoryGroup, deletePersonalCategoryGroup,
            createPersonalCategoryGroup, getInstallments, createInstallment, session,
        )
    }

    @Test
    fun theRegisterWalksBalancesBackFromTheAccountAndLeavesUnclearedLinesOutOfTheVerifiedBalance() {
        PersonalKit.soloUser("rows")
        val account = given {
            val account = createAccount("Courant", 100.0, AccountType.CHEQUE).getOrThrow()
            val food = createPersonalCategory("Épicerie").getOrThrow()
            val day = System.currentTimeMillis()
            addTransaction(account.id, TransactionType.INCOME, 500.0, null, null, day - 2_000, "Paie").getOrThrow()
            val rent = addTransaction(account.id, TransactionType.EXPENSE, 30.0, food.id, null, day - 1_000, null).getOrThrow()
            addTransaction(account.id, TransactionType.EXPENSE, 20.0, food.id, null, day, null).getOrThrow()
            setClearance(rent.id, ClearanceStatus.CLEARED).getOrThrow()
            account
        }
        val vm = AppGraph.run {
            AccountRegisterViewModel(account.id, getAccounts, getTransactions, getPersonalCategories, getCategories, addTransaction, setClearance, session, reconcileLines)
        }
        vm.load()
        until { vm.state.value.rows.size == 3 && !vm.state.value.isLoading }
        // 100 + 500 - 30 - 20 = 550, newest first; the uncleared income and last expense are out.
        assertEquals(listOf(550.0, 570.0, 600.0), vm.state.value.rows.map { it.runningBalance })
        // Expenses are labelled by their category name and the income by its note, newest row
        // first.
        assertEquals(listOf("Épicerie", "Épicerie", "Paie"), vm.state.value.rows.map { it.label })
        // The verified balance counts only the opening amount and cleared lines: 550 - (500 - 20)
        // = 70, which is 100 - 30.
        assertEquals(550.0 - (500.0 - 20.0), vm.state.value.clearedBalance, 0.001)
    }

    @Test
    fun coveringFromOtherEnvelopesMovesOnlyWhatIsPickedAndAssignsTheRestFromToAssign() {
        PersonalKit.soloUser("cover")
        val (rent, food) = given {
            createAccount("Courant", 1000.0, AccountType.CHEQUE).getOrThrow()
            val rent = createPersonalCategory("Loyer").getOrThrow()
            val food = createPersonalCategory("Épicerie").getOrThrow()
            setCategoryAllocation(food.id, currentMonth(), 950.0).getOrThrow()
            rent to food
        }
        val vm = board()
        until { vm.state.value.categories.size == 2 && !vm.state.value.isLoading }
        // 120 wanted, 50 left to assign: 70 comes from the groceries.
        vm.fundWithSources(rent.id, currentMonth(), 120.0, buildLegs(listOf(FundSource(food.id, currentMonth(), "Épicerie", 950.0) to "70")))
        until { vm.state.value.categories.first { it.id == rent.id }.monthAmount == 120.0 && !vm.state.value.isLoading }
        // The picked 70 leaves the groceries at 950 - 70 = 880.
        assertEquals(880.0, vm.state.value.categories.first { it.id == food.id }.monthAmount, 0.001)
        // With 1000 in the account and 880 + 120 assigned, nothing is left to assign.
        assertEquals(0.0, vm.state.value.toAssign, 0.001)
    }

    @Test
    fun rebalancingTakesBackFromCategoriesAndTheCommonShareButNeverBelowZero() {
        // Unlike the other tests, this one uses coupleUser, whose user joins a household created
        // by another account.
        PersonalKit.coupleUser("rebalance")
        given {
            createAccount("Courant", 100.0, AccountType.CHEQUE).getOrThrow()
            val rent = createPersonalCategory("Loyer").getOrThrow()
            setCategoryAllocation(rent.id, currentMonth(), 120.0).getOrThrow()
            setCommonBudgetAllocation(currentMonth(), 30.0).getOrThrow()
        }
        val vm = board()
        until { vm.state.value.categories.size == 1 && !vm.state.value.isLoading }
        // 100 in the account, less 120 for rent and 30 for the common share, gives -50.
        assertEquals(-50.0, vm.state.value.toAssign, 0.001)
        val rent = vm.state.value.categories.single()
        // The 45 asked from the common share is more than its 30, so that share must stop at zero
        // rather than go negative.
        vm.rebalance(
            listOf(
                RebalanceReduction(SourceKind.CATEGORY, rent.id, currentMonth(), 10.0),
                RebalanceReduction(SourceKind.COMMON_BUDGET, "common", currentMonth(), 45.0),
            ),
        )
        until { vm.state.value.commonAllocated == 0.0 && !vm.state.value.isLoading }
        // Rent drops by 10 to 110, and with the common share at 0 the balance is 100 - 110 = -10.
        assertEquals(110.0, vm.state.value.categories.single().monthAmount, 0.001)
        assertEquals(-10.0, vm.state.value.toAssign, 0.001)
    }
}
