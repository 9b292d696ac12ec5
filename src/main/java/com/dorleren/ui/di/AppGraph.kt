/*
 * AppGraph is a hand-written service locator: a single process-wide object holds a SessionState
 * and builds every Supabase-backed repository and use case on first read through `by lazy`. Each
 * use case gets its repositories through its constructor, so many use cases share one repository
 * instance; transactionRepository, for example, feeds ten of them. Kotlin's default lazy mode is
 * synchronized, so a first read from any thread yields one instance, and callers need no setup
 * call or fixed order of access. getCommonEnvelope is the one use case built from another use
 * case, getCommonSpent, rather than only from repositories.
 */
package com.dorleren.ui.di

import com.dorleren.shared.data.remote.repository.SupabaseAccountReconciliationRepository
import com.dorleren.shared.data.remote.repository.SupabaseAllocationRepository
import com.dorleren.shared.data.remote.repository.SupabaseAuthRepository
import com.dorleren.shared.data.remote.repository.SupabaseBankAccountRepository
import com.dorleren.shared.data.remote.repository.SupabaseCardPaymentRepository
import com.dorleren.shared.data.remote.repository.SupabaseCategoryGoalRepository
import com.dorleren.shared.data.remote.repository.SupabaseCategoryGroupRepository
import com.dorleren.shared.data.remote.repository.SupabaseCategoryRepository
import com.dorleren.shared.data.remote.repository.SupabaseCommonBudgetAllocationRepository
import com.dorleren.shared.data.remote.repository.SupabaseCommonCategoryGoalRepository
import com.dorleren.shared.data.remote.repository.SupabaseHouseholdRepository
import com.dorleren.shared.data.remote.repository.SupabaseInstallmentPlanRepository
import com.dorleren.shared.data.remote.repository.SupabasePersonalCategoryGroupRepository
import com.dorleren.shared.data.remote.repository.SupabasePersonalCategoryRepository
import com.dorleren.shared.data.remote.repository.SupabaseProjectRepository
import com.dorleren.shared.data.remote.repository.SupabaseTransactionRepository
import com.dorleren.shared.domain.usecase.account.CreateAccountUseCase
import com.dorleren.shared.domain.usecase.account.DeleteAccountUseCase
import com.dorleren.shared.domain.usecase.account.GetAccountsUseCase
import com.dorleren.shared.domain.usecase.account.PayCreditCardUseCase
import com.dorleren.shared.domain.usecase.account.UpdateAccountUseCase
import com.dorleren.shared.domain.usecase.allocation.ApplyAllocationDeltasUseCase
import com.dorleren.shared.domain.usecase.allocation.FundCommonWithSourcesUseCase
import com.dorleren.shared.domain.usecase.allocation.GetBudgetOverviewUseCase
import com.dorleren.shared.domain.usecase.allocation.GetCommonEnvelopeUseCase
import com.dorleren.shared.domain.usecase.allocation.GetCommonSpentUseCase
import com.dorleren.shared.domain.usecase.allocation.SetCategoryAllocationUseCase
import com.dorleren.shared.domain.usecase.allocation.SetCommonBudgetAllocationUseCase
import com.dorleren.shared.domain.usecase.allocation.SetProjectAllocationUseCase
import com.dorleren.shared.domain.usecase.auth.GetCurrentUserUseCase
import com.dorleren.shared.domain.usecase.auth.ObserveSessionExpiryUseCase
import com.dorleren.shared.domain.usecase.auth.RefreshSessionUseCase
import com.dorleren.shared.domain.usecase.auth.SignInUseCase
import com.dorleren.shared.domain.usecase.auth.SignOutUseCase
import com.dorleren.shared.domain.usecase.auth.SignUpUseCase
import com.dorleren.shared.domain.usecase.auth.UpdatePayFrequencyUseCase
import com.dorleren.shared.domain.usecase.balance.CalculateBalancesUseCase
import com.dorleren.shared.domain.usecase.category.CreateCategoryUseCase
import com.dorleren.shared.domain.usecase.category.DeleteCategoryUseCase
import com.dorleren.shared.domain.usecase.category.GetCategoriesUseCase
import com.dorleren.shared.domain.usecase.category.SetCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.category.UpdateCategoryUseCase
import com.dorleren.shared.domain.usecase.categorygroup.CreateCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.categorygroup.DeleteCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.categorygroup.GetCategoryGroupsUseCase
import com.dorleren.shared.domain.usecase.categorygroup.UpdateCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.goal.DeleteCategoryGoalUseCase
import com.dorleren.shared.domain.usecase.goal.DeleteCommonCategoryGoalUseCase
import com.dorleren.shared.domain.usecase.goal.GetCategoryGoalsUseCase
import com.dorleren.shared.domain.usecase.goal.GetCommonCategoryGoalInfoUseCase
import com.dorleren.shared.domain.usecase.goal.GetCommonCategoryGoalsUseCase
import com.dorleren.shared.domain.usecase.goal.GetCommonGoalTargetUseCase
import com.dorleren.shared.domain.usecase.goal.SetCategoryGoalUseCase
import com.dorleren.shared.domain.usecase.goal.SetCommonCategoryGoalUseCase
import com.dorleren.shared.domain.usecase.household.CreateHouseholdUseCase
import com.dorleren.shared.domain.usecase.household.GetHouseholdUseCase
import com.dorleren.shared.domain.usecase.household.GetMyHouseholdsUseCase
import com.dorleren.shared.domain.usecase.household.JoinHouseholdUseCase
import com.dorleren.shared.domain.usecase.installment.CreateInstallmentUseCase
import com.dorleren.shared.domain.usecase.installment.GetInstallmentsUseCase
import com.dorleren.shared.domain.usecase.personalcategory.CreatePersonalCategoryUseCase
import com.dorleren.shared.domain.usecase.personalcategory.DeletePersonalCategoryUseCase
import com.dorleren.shared.domain.usecase.personalcategory.GetPersonalCategoriesUseCase
import com.dorleren.shared.domain.usecase.personalcategory.UpdatePersonalCategoryUseCase
import com.dorleren.shared.domain.usecase.personalcategorygroup.CreatePersonalCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.personalcategorygroup.DeletePersonalCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.personalcategorygroup.GetPersonalCategoryGroupsUseCase
import com.dorleren.shared.domain.usecase.personalcategorygroup.UpdatePersonalCategoryGroupUseCase
import com.dorleren.shared.domain.usecase.project.CreateProjectUseCase
import com.dorleren.shared.domain.usecase.project.DeleteProjectUseCase
import com.dorleren.shared.domain.usecase.project.GetProjectsUseCase
import com.dorleren.shared.domain.usecase.project.UpdateProjectUseCase
import com.dorleren.shared.domain.usecase.reconciliation.ReconcileLinesUseCase
import com.dorleren.shared.domain.usecase.transaction.AddTransactionUseCase
import com.dorleren.shared.domain.usecase.transaction.DeleteTransactionUseCase
import com.dorleren.shared.domain.usecase.transaction.GetTransactionsUseCase
import com.dorleren.shared.domain.usecase.transaction.ObserveTransactionsUseCase
import com.dorleren.shared.domain.usecase.transaction.SetClearanceUseCase
import com.dorleren.shared.domain.usecase.transaction.UpdateTransactionUseCase

/**
 * A Kotlin object is initialized once, on first access to any member, and every caller sees that
 * same instance.
 */
object AppGraph {
    /**
     * session is the only eagerly built property, created as soon as AppGraph is first touched.
     * None of the use cases below receive it, so any link between session state and repository
     * calls happens outside this object.
     */
    val session = SessionState()

    // Repositories
    private val authRepository by lazy { SupabaseAuthRepository() }
    /**
     * The four household use cases share this one instance; whichever of them is read first
     * creates it.
     */
    private val householdRepository by lazy { SupabaseHouseholdRepository() }
    /**
     * categoryRepository is shared across more groups than its name suggests. It serves the four
     * category use cases, setCategoryGroup, getCommonGoalTarget and getCommonSpent, and it is also
     * handed out raw through categoryRepositoryRef. Reading that getter forces creation just as
     * reading a use case does.
     */
    private val categoryRepository by lazy { SupabaseCategoryRepository() }
    /**
     * Only the four category-group use cases use this instance; setCategoryGroup does not.
     */
    private val categoryGroupRepository by lazy { SupabaseCategoryGroupRepository() }
    /**
     * transactionRepository is the most shared dependency here. Six transaction use cases plus
     * getInstallments, getCommonCategoryGoalInfo, getBudgetOverview and getCommonSpent hold this
     * one instance, so a replacement here affects all ten.
     */
    private val transactionRepository by lazy { SupabaseTransactionRepository() }
    /**
     * projectRepository serves the four project use cases, setProjectAllocation and
     * getBudgetOverview.
     */
    private val projectRepository by lazy { SupabaseProjectRepository() }
    /**
     * bankAccountRepository is used by the four account use cases and by getBudgetOverview.
     */
    private val bankAccountRepository by lazy { SupabaseBankAccountRepository() }
    /**
     * personalCategoryRepository serves the four personal-category use cases, createInstallment
     * and getBudgetOverview.
     */
    private val personalCategoryRepository by lazy { SupabasePersonalCategoryRepository() }
    /**
     * Only the four personal-category-group use cases use this instance.
     */
    private val personalCategoryGroupRepository by lazy { SupabasePersonalCategoryGroupRepository() }
    /**
     * installmentPlanRepository is shared by getInstallments and createInstallment.
     */
    private val installmentPlanRepository by lazy { SupabaseInstallmentPlanRepository() }
    /**
     * allocationRepository is shared by setCategoryAllocation, applyAllocationDeltas and
     * getBudgetOverview.
     */
    private val allocationRepository by lazy { SupabaseAllocationRepository() }
    /**
     * commonBudgetAllocationRepository backs setCommonBudgetAllocation, fundCommonWithSources,
     * getCommonEnvelope and getBudgetOverview.
     */
    private val commonBudgetAllocationRepository by lazy { SupabaseCommonBudgetAllocationRepository() }
    /**
     * reconcileLines is the only user of this instance.
     */
    private val accountReconciliationRepository by lazy { SupabaseAccountReconciliationRepository() }
    /**
     * cardPaymentRepository is shared by payCreditCard and getBudgetOverview.
     */
    private val cardPaymentRepository by lazy { SupabaseCardPaymentRepository() }
    /**
     * categoryGoalRepository serves the three per-category goal use cases and getBudgetOverview.
     */
    private val categoryGoalRepository by lazy { SupabaseCategoryGoalRepository() }
    /**
     * commonCategoryGoalRepository backs the four common-goal use cases and getCommonGoalTarget.
     */
    private val commonCategoryGoalRepository by lazy { SupabaseCommonCategoryGoalRepository() }

    // Auth use cases
    val signUp by lazy { SignUpUseCase(authRepository) }
    val signIn by lazy { SignInUseCase(authRepository) }
    val signOut by lazy { SignOutUseCase(authRepository) }
    val getCurrentUser by lazy { GetCurrentUserUseCase(authRepository) }
    /**
     * observeSessionExpiry and refreshSession receive the same authRepository instance as signIn
     * and signOut, not separate copies.
     */
    val observeSessionExpiry by lazy { ObserveSessionExpiryUseCase(authRepository) }
    val refreshSession by lazy { RefreshSessionUseCase(authRepository) }
    /**
     * updatePayFrequency is wired to authRepository, not to the household or bank account
     * repository.
     */
    val updatePayFrequency by lazy { UpdatePayFrequencyUseCase(authRepository) }

    // Household use cases
    val createHousehold by lazy { CreateHouseholdUseCase(householdRepository) }
    /**
     * createHousehold and joinHousehold share one repository instance with the two household
     * readers.
     */
    val joinHousehold by lazy { JoinHouseholdUseCase(householdRepository) }
    val getHousehold by lazy { GetHouseholdUseCase(householdRepository) }
    val getMyHouseholds by lazy { GetMyHouseholdsUseCase(householdRepository) }

    // Household category use cases
    val createCategory by lazy { CreateCategoryUseCase(categoryRepository) }
    /**
     * All four category use cases share the instance that categoryRepositoryRef exposes.
     */
    val updateCategory by lazy { UpdateCategoryUseCase(categoryRepository) }
    val getCategories by lazy { GetCategoriesUseCase(categoryRepository) }
    val deleteCategory by lazy { DeleteCategoryUseCase(categoryRepository) }

    // Household category group use cases
    val createCategoryGroup by lazy { CreateCategoryGroupUseCase(categoryGroupRepository) }
    val getCategoryGroups by lazy { GetCategoryGroupsUseCase(categoryGroupRepository) }
    val updateCategoryGroup by lazy { UpdateCategoryGroupUseCase(categoryGroupRepository) }
    val deleteCategoryGroup by lazy { DeleteCategoryGroupUseCase(categoryGroupRepository) }

    // SetCategoryGroup uses CategoryRepository, not the category group repository
    val setCategoryGroup by lazy { SetCategoryGroupUseCase(categoryRepository) }

    // Exposes the category repository directly
    val categoryRepositoryRef: SupabaseCategoryRepository
        get() = categoryRepository

    // Project use cases
    val createProject by lazy { CreateProjectUseCase(projectRepository) }
    /**
     * The project use cases share projectRepository with setProjectAllocation below.
     */
    val getProjects by lazy { GetProjectsUseCase(projectRepository) }
    val updateProject by lazy { UpdateProjectUseCase(projectRepository) }
    val deleteProject by lazy { DeleteProjectUseCase(projectRepository) }

    // Bank account use cases
    val createAccount by lazy { CreateAccountUseCase(bankAccountRepository) }
    val getAccounts by lazy { GetAccountsUseCase(bankAccountRepository) }
    val updateAccount by lazy { UpdateAccountUseCase(bankAccountRepository) }
    val deleteAccount by lazy { DeleteAccountUseCase(bankAccountRepository) }

    // Personal category use cases
    val createPersonalCategory by lazy { CreatePersonalCategoryUseCase(personalCategoryRepository) }
    /**
     * The personal-category use cases share their repository with createInstallment and
     * getBudgetOverview.
     */
    val getPersonalCategories by lazy { GetPersonalCategoriesUseCase(personalCategoryRepository) }
    val updatePersonalCategory by lazy { UpdatePersonalCategoryUseCase(personalCategoryRepository) }
    val deletePersonalCategory by lazy { DeletePersonalCategoryUseCase(personalCategoryRepository) }

    // Personal category group use cases
    val createPersonalCategoryGroup by lazy { CreatePersonalCategoryGroupUseCase(personalCategoryGroupRepository) }
    val getPersonalCategoryGroups by lazy { GetPersonalCategoryGroupsUseCase(personalCategoryGroupRepository) }
    val updatePersonalCategoryGroup by lazy { UpdatePersonalCategoryGroupUseCase(personalCategoryGroupRepository) }
    val deletePersonalCategoryGroup by lazy { DeletePersonalCategoryGroupUseCase(personalCategoryGroupRepository) }

    // Installment use cases
    val getInstallments by lazy { GetInstallmentsUseCase(installmentPlanRepository, transactionRepository) }
    /**
     * The constructor order here is the reverse of getInstallments: personal category repository
     * first, then installment plan repository. The two types differ, so a swapped order would not
     * compile.
     */
    val createInstallment by lazy { CreateInstallmentUseCase(personalCategoryRepository, installmentPlanRepository) }

    // Category goal use cases
    val setCategoryGoal by lazy { SetCategoryGoalUseCase(categoryGoalRepository) }
    val deleteCategoryGoal by lazy { DeleteCategoryGoalUseCase(categoryGoalRepository) }
    /**
     * The goals read here come from the same categoryGoalRepository instance that
     * getBudgetOverview receives.
     */
    val getCategoryGoals by lazy { GetCategoryGoalsUseCase(categoryGoalRepository) }

    // Common category goal use cases
    val getCommonCategoryGoals by lazy { GetCommonCategoryGoalsUseCase(commonCategoryGoalRepository) }
    val setCommonCategoryGoal by lazy { SetCommonCategoryGoalUseCase(commonCategoryGoalRepository) }
    val deleteCommonCategoryGoal by lazy { DeleteCommonCategoryGoalUseCase(commonCategoryGoalRepository) }
    /**
     * This use case combines the common goal repository with the shared transaction repository
     * rather than with a repository of its own.
     */
    val getCommonCategoryGoalInfo by lazy { GetCommonCategoryGoalInfoUseCase(commonCategoryGoalRepository, transactionRepository) }

    // Common goal target lookup
    val getCommonGoalTarget by lazy { GetCommonGoalTargetUseCase(commonCategoryGoalRepository, categoryRepository) }

    // Transaction use cases
    val addTransaction by lazy { AddTransactionUseCase(transactionRepository) }
    val getTransactions by lazy { GetTransactionsUseCase(transactionRepository) }
    val deleteTransaction by lazy { DeleteTransactionUseCase(transactionRepository) }
    /**
     * observeTransactions and the write use cases beside it share one repository instance.
     */
    val observeTransactions by lazy { ObserveTransactionsUseCase(transactionRepository) }
    val updateTransaction by lazy { UpdateTransactionUseCase(transactionRepository) }
    val setClearance by lazy { SetClearanceUseCase(transactionRepository) }
    /**
     * calculateBalances is the only use case built with no constructor dependencies, so it gets
     * everything it works on from its call arguments.
     */
    val calculateBalances by lazy { CalculateBalancesUseCase() }

    // Allocation use cases
    val getBudgetOverview by lazy {
        // Reading getBudgetOverview first forces creation of up to eight repositories, whichever
        // are not built yet. That makes it the widest first access in this object. The eight
        // arguments have distinct types, so passing them in the wrong order would not compile.
        GetBudgetOverviewUseCase(
            bankAccountRepository, personalCategoryRepository,
            allocationRepository, projectRepository, commonBudgetAllocationRepository,
            transactionRepository, cardPaymentRepository, categoryGoalRepository
        )
    }
    /**
     * setCategoryAllocation and applyAllocationDeltas write through the same allocationRepository
     * instance that getBudgetOverview reads.
     */
    val setCategoryAllocation by lazy { SetCategoryAllocationUseCase(allocationRepository) }
    val applyAllocationDeltas by lazy { ApplyAllocationDeltasUseCase(allocationRepository) }
    /**
     * Project allocations go through projectRepository, not allocationRepository.
     */
    val setProjectAllocation by lazy { SetProjectAllocationUseCase(projectRepository) }
    /**
     * getCommonSpent pairs transaction data with categoryRepository. Its instance is reused inside
     * getCommonEnvelope, so reading that use case also forces this one.
     */
    val getCommonSpent by lazy { GetCommonSpentUseCase(transactionRepository, categoryRepository) }

    // Common budget allocation use cases
    val setCommonBudgetAllocation by lazy { SetCommonBudgetAllocationUseCase(commonBudgetAllocationRepository) }
    /**
     * fundCommonWithSources and setCommonBudgetAllocation share a single common allocation
     * repository instance.
     */
    val fundCommonWithSources by lazy { FundCommonWithSourcesUseCase(commonBudgetAllocationRepository) }
    /**
     * This initializer reads the lazy getCommonSpent property, so both use cases hold the same
     * GetCommonSpentUseCase instance. Declaration order does not matter, because the lazy property
     * is resolved at first access.
     */
    val getCommonEnvelope by lazy { GetCommonEnvelopeUseCase(commonBudgetAllocationRepository, getCommonSpent) }
    /**
     * reconcileLines gets its own repository, which no other use case in this object receives.
     */
    val reconcileLines by lazy { ReconcileLinesUseCase(accountReconciliationRepository) }
    /**
     * payCreditCard writes through the same cardPaymentRepository instance that getBudgetOverview
     * is built with.
     */
    val payCreditCard by lazy { PayCreditCardUseCase(cardPaymentRepository) }
}
