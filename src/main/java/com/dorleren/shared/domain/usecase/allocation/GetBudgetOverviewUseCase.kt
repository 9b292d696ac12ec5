package com.dorleren.shared.domain.usecase.allocation

import com.dorleren.shared.data.repository.AllocationRepository
import com.dorleren.shared.data.repository.BankAccountRepository
import com.dorleren.shared.data.repository.CardPaymentRepository
import com.dorleren.shared.data.repository.CategoryGoalRepository
import com.dorleren.shared.data.repository.CommonBudgetAllocationRepository
import com.dorleren.shared.data.repository.PersonalCategoryRepository
import com.dorleren.shared.data.repository.ProjectRepository
import com.dorleren.shared.data.repository.TransactionRepository
import com.dorleren.shared.data.repository.emptyCardPaymentRepository
import com.dorleren.shared.data.repository.emptyCategoryGoalRepository
import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.model.GoalType
import com.dorleren.shared.domain.model.TransactionType
import com.dorleren.shared.domain.model.isOffBudget
import com.dorleren.shared.domain.usecase.goal.GoalProgress
import com.dorleren.shared.domain.util.currentDayOfMonth
import com.dorleren.shared.domain.util.currentDaysInMonth
import com.dorleren.shared.domain.util.currentMonth
import com.dorleren.shared.domain.util.monthKey

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Assemble la vue budgétaire du mois :
 *
 *  - [BudgetOverview.accountsTotal] : somme des soldes des comptes dans le budget ;
 *  - [BudgetOverview.totalAllocated] : allocations perso cumulées tous mois +
 *    apports projets + allocations communes ;
 *  - [BudgetOverview.toAssign] : solde − totalAllocated, augmenté des
 *    dépenses et des paiements carte faits depuis les comptes dans le budget ;
 *  - [BudgetOverview.categories] : par catégorie, alloué / dépensé / dispo
 *    (report des mois précédents) + [CategoryEnvelope.groupId] et progression
 *    de l'objectif éventuel ;
 *  - [BudgetOverview.projects] : apports du mois et cumulés vs cible ;
 *  - [BudgetOverview.commonAllocated] : allocations communes du mois ;
 *  - [BudgetOverview.futureAllocations] : allocations positives datées d'un
 *    mois postérieur ;
 *  - [BudgetOverview.creditCards] : montant dû par carte de crédit à solde
 *    négatif.
 * [includeCommon] = false : les allocations communes, les projets et les
 * apports restent vides (projets et apports aussi sans [householdId]).
 */
class GetBudgetOverviewUseCase(
    private val bankAccounts: BankAccountRepository,
    private val personalCategories: PersonalCategoryRepository,
    private val allocations: AllocationRepository,
    private val projects: ProjectRepository,
    private val commonBudgetAllocations: CommonBudgetAllocationRepository,
    private val transactions: TransactionRepository,
    private val cardPayments: CardPaymentRepository = emptyCardPaymentRepository,
    private val categoryGoals: CategoryGoalRepository = emptyCategoryGoalRepository,
) {
    suspend operator fun invoke(
        month: String,
        householdId: String?,
        includeCommon: Boolean = true,
    ): Result<BudgetOverview> = runCatching {
        // Any repository failure except goals makes the whole overview a failure.
        val accounts = bankAccounts.getAll().getOrThrow()
        val categories = personalCategories.getAll().getOrThrow()
        val allAlloc = allocations.getAll().getOrThrow()
        val allCommonAlloc = if (includeCommon) commonBudgetAllocations.getAll().getOrThrow() else emptyList()
        val allTx = transactions.getAll().getOrThrow()
        val expenses = allTx.filter { it.type == TransactionType.EXPENSE }
        // Projects and contributions are empty without householdId, so contributions also drop out
        // of totalBudgeted.
        val summaries = if (includeCommon && householdId != null) projects.getAll(householdId).getOrThrow() else emptyList()
        val contributions = if (includeCommon && householdId != null) projects.getMyContributions().getOrThrow() else emptyList()

        val balance = accounts.filterNot { it.type.isOffBudget }.sumOf { it.balance }

        // Un échec de lecture des objectifs n'empêche pas la vue.
        val goalsByCategory = categoryGoals.getAll().getOrDefault(emptyList())
            .associateBy { it.personalCategoryId }
        // The day values always describe today, whichever month is shown. They only make sense
        // when isCurrentMonth is true.
        val isCurrentMonth = month == currentMonth()
        val dayOfMonth = currentDayOfMonth()
        val daysInMonth = currentDaysInMonth()

        val categoryEnvelopes = categories.map { category ->
            val catAlloc = allAlloc.filter { it.personalCategoryId == category.id }
            val catExpenses = expenses.filter { it.personalCategoryId == category.id }
            val allocated = catAlloc.filter { it.month == month }.sumOf { it.amount }
            val spent = catExpenses.filter { monthKey(it.date) == month }.sumOf { it.amount }
            // Months compare as strings, which orders them correctly only when both keys use the
            // same zero-padded "AAAA-MM" form. Example: past allocations 300 minus past expenses
            // 120 gives carried 180.
            val carried = catAlloc.filter { it.month < month }.sumOf { it.amount } -
                catExpenses.filter { monthKey(it.date) < month }.sumOf { it.amount }
            // Example: carried 180 + allocated 50 − spent 80 = available 150. The value goes
            // negative when spending exceeds what has been allocated so far.
            val available = carried + allocated - spent
            val goalInfo = goalsByCategory[category.id]?.let { goal ->
                // Mois restants entre [month] ("AAAA-MM") et la date cible (UTC).
                val targetDate = goal.targetDate
                val monthsRemaining = if (goal.type == GoalType.TARGET_BY_DATE && targetDate != null) {
                    val parts = month.split("-")
                    // A month becomes a single count so the gap is a plain subtraction. Example:
                    // "2024-03" gives 2024*12+3 = 24291. A malformed month throws here, and
                    // runCatching turns that into a failed Result.
                    val monthIndex = parts[0].toInt() * 12 + parts[1].toInt()
                    // The target is read in UTC, so a timestamp near midnight can land in a
                    // different month than in local time.
                    val target = Instant.fromEpochMilliseconds(targetDate).toLocalDateTime(TimeZone.UTC).date
                    // Example: target 2025-01 gives 24301 − 24291 = 10. A target in the same month
                    // gives 0, and a past target gives a negative count.
                    target.year * 12 + target.monthNumber - monthIndex
                } else {
                    null
                }
                GoalProgress.compute(
                    goal = goal,
                    monthAmount = allocated,
                    available = available,
                    isCurrentMonth = isCurrentMonth,
                    dayOfMonth = dayOfMonth,
                    daysInMonth = daysInMonth,
                    monthsUntilTarget = monthsRemaining,
                )
            }
            CategoryEnvelope(
                id = category.id,
                name = category.name,
                monthAmount = allocated,
                spent = spent,
                available = available,
                groupId = category.groupId,
                carriedIn = carried,
                goal = goalInfo,
            )
        }

        // myTotal sums every month's contributions, while myMonthAmount keeps
        // only [month].
        val projectEnvelopes = summaries.map { summary ->
            val projectContributions = contributions.filter { it.projectId == summary.project.id }
            ProjectEnvelope(
                id = summary.project.id,
                name = summary.project.name,
                target = summary.project.targetAmount,
                myMonthAmount = projectContributions
                    .filter { monthKey(it.date) == month }.sumOf { it.amount },
                myTotal = projectContributions.sumOf { it.amount },
            )
        }

        val commonThisMonth = allCommonAlloc.filter { it.month == month }.sumOf { it.amount }

        // ── À allouer ────────────────────────────────────────────────────────
        val totalBudgeted = allAlloc.sumOf { it.amount } +
            contributions.sumOf { it.amount } +
            allCommonAlloc.sumOf { it.amount }

        // Dépenses faites depuis les comptes dans le budget (tous mois).
        val activeAccountIds = accounts.filterNot { it.type.isOffBudget }.map { it.id }.toSet()
        val activeExpenses = expenses.filter { it.accountId in activeAccountIds }.sumOf { it.amount }

        // Paiements carte depuis les comptes dans le budget (tous mois).
        val confirmedCardPaid = cardPayments.getAll().getOrThrow().filter { it.sourceAccountId in activeAccountIds }
            .sumOf { it.amount }

        // Allocations positives datées d'un mois postérieur à [month].
        val categoryNames = categories.associate { it.id to it.name }
        // Allocations whose category is not in the list are dropped, so getValue below never
        // throws. The result is sorted by month, then by category name.
        val futureAllocations = allAlloc
            .filter { it.month > month && it.amount > 0 && it.personalCategoryId in categoryNames }
            .map {
                FutureAllocation(
                    categoryId = it.personalCategoryId,
                    categoryName = categoryNames.getValue(it.personalCategoryId),
                    month = it.month,
                    amount = it.amount,
                )
            }.sortedWith(compareBy({ it.month }, { it.categoryName }))

        // A negative card balance becomes a positive amount due, for example −250 gives due 250.
        // Cards at zero or in credit are left out.
        val creditCards = accounts
            .filter { it.type == AccountType.CARTE_CREDIT && it.balance < 0 }
            .map { CreditCardLine(id = it.id, name = it.name, toPay = -it.balance) }

        // Example: balance 1000, budgeted 1500, active expenses 400, card payments 100 gives 1000
        // − 1500 + 400 + 100 = 0. totalBudgeted counts every month, future allocations included.
        BudgetOverview(
            accountsTotal = balance,
            totalAllocated = totalBudgeted,
            toAssign = balance - totalBudgeted + activeExpenses + confirmedCardPaid,
            commonAllocated = commonThisMonth,
            categories = categoryEnvelopes,
            projects = projectEnvelopes,
            futureAllocations = futureAllocations,
            creditCards = creditCards,
        )
    }
}
