/*
 * Records manual expenses, either personal or shared by the household, and supplies the reference
 * lists an entry screen picks from. Accounts and personal categories come through the injected
 * repositories, while payees and common categories are read straight from Postgrest tables through
 * the shared Supabase client. Each add method stores the transaction first and only then, when a
 * payee is given, sets that payee's last_category_id to the chosen category. If the transaction
 * write fails, getOrThrow throws and the payee row is not touched. Common lookups first resolve
 * the current user's household.
 */
package com.dorleren.shared.entry

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.CategoryDto
import com.dorleren.shared.data.remote.dto.CommonPayeeDto
import com.dorleren.shared.data.remote.dto.PersonalPayeeDto
import com.dorleren.shared.data.remote.repository.SupabaseBankAccountRepository
import com.dorleren.shared.data.remote.repository.SupabaseHouseholdRepository
import com.dorleren.shared.data.remote.repository.SupabasePersonalCategoryRepository
import com.dorleren.shared.data.remote.repository.SupabaseTransactionRepository
import com.dorleren.shared.data.repository.BankAccountRepository
import com.dorleren.shared.data.repository.HouseholdRepository
import com.dorleren.shared.data.repository.PersonalCategoryRepository
import com.dorleren.shared.data.repository.TransactionRepository
import com.dorleren.shared.domain.model.BankAccount
import com.dorleren.shared.domain.model.Category
import com.dorleren.shared.domain.model.Payee
import com.dorleren.shared.domain.model.PersonalCategory
import com.dorleren.shared.domain.model.Transaction
import com.dorleren.shared.domain.model.TransactionType

import io.github.jan.supabase.postgrest.postgrest

import kotlinx.datetime.Clock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Façade regroupant les opérations de saisie manuelle d'une dépense
 * (dépense personnelle ou commune).
 *
 * Après une dépense liée à un bénéficiaire enregistré, la dernière catégorie
 * utilisée (`last_category_id`) de ce bénéficiaire est mise à jour.
 */
class EntryController(
    private val accountRepo: BankAccountRepository,
    private val categoryRepo: PersonalCategoryRepository,
    private val transactionRepo: TransactionRepository,
    private val householdRepo: HouseholdRepository,
) {
    /**
     * The client comes from the provider, not from the constructor, so even with injected
     * repositories the payee and category table queries still go through this shared client.
     */
    private val client = SupabaseClientProvider.client

    /**
     * The no-argument constructor wires in the Supabase-backed repositories.
     */
    constructor() : this(
        accountRepo = SupabaseBankAccountRepository(),
        categoryRepo = SupabasePersonalCategoryRepository(),
        transactionRepo = SupabaseTransactionRepository(),
        householdRepo = SupabaseHouseholdRepository(),
    )

    /**
     * Takes the first household returned for the current user. An empty list throws
     * IllegalStateException, and a failed Result rethrows its own error through getOrThrow.
     */
    private suspend fun householdId(): String =
        householdRepo.getForCurrentUser().getOrThrow().firstOrNull()?.id
            ?: throw IllegalStateException("Aucun foyer")

    // ── Saisie manuelle (dépense) — données de référence ─────────────────────

    suspend fun accounts(): List<BankAccount> =
        accountRepo.getAll().getOrThrow().filter { !it.blocked }.sortedBy { it.name.lowercase() }

    /**
     * Sorting on the lowercased name puts "banque" and "Courses" in alphabetical order regardless
     * of case. Without lowercasing, every capitalised name would sort before every lowercase one.
     */
    suspend fun personalCategories(): List<PersonalCategory> =
        categoryRepo.getAll().getOrThrow().sortedBy { it.name.lowercase() }

    suspend fun personalPayees(): List<Payee> {
        // No filter is applied here, so every row the query returns is mapped and listed.
        val rows: List<PersonalPayeeDto> =
            client.postgrest["personal_payees"].select().decodeList()
        return rows.map { it.toDomain() }.sortedBy { it.name.lowercase() }
    }

    /**
     * Enregistre la dépense manuelle. Si un bénéficiaire enregistré est lié,
     * met à jour sa dernière catégorie utilisée.
     */
    suspend fun addPersonalExpense(
        accountId: String,
        personalCategoryId: String,
        amountCents: Long,
        personalPayeeId: String? = null,
    ): Transaction {
        // Cents become currency units as a Double, so 1999 cents is stored as 19.99. The date is
        // the current instant in epoch milliseconds, and only the personal category and payee
        // fields are set.
        val tx = transactionRepo.add(
            accountId = accountId,
            type = TransactionType.EXPENSE,
            amount = amountCents.toDouble() / 100.0,
            personalCategoryId = personalCategoryId,
            commonCategoryId = null,
            date = Clock.System.now().toEpochMilliseconds(),
            description = null,
            personalPayeeId = personalPayeeId,
            commonPayeeId = null,
        ).getOrThrow()
        // This runs only after the transaction was saved. If the payee update then fails, the
        // expense stays recorded without the payee's last category being changed.
        if (personalPayeeId != null) {
            client.postgrest["personal_payees"]
                .update(buildJsonObject { put("last_category_id", personalCategoryId) }) {
                    // The filter limits the update to the single payee row with this id.
                    filter { eq("id", personalPayeeId) }
                }
        }
        return tx
    }

    // ── Saisie manuelle (dépense commune) ────────────────────────────────────

    suspend fun commonCategories(): List<Category> {
        // The household is resolved before querying, so a user with no household gets the "Aucun
        // foyer" exception instead of an empty list.
        val household = householdId()
        val rows: List<CategoryDto> = client.postgrest["categories"].select {
            filter {
                // Both filters apply together: only this household's categories whose type column
                // is COMMON are returned.
                eq("household_id", household)
                eq("type", "COMMON")
            }
        }.decodeList()
        return rows.map { it.toDomain() }.sortedBy { it.name.lowercase() }
    }

    suspend fun commonPayees(): List<Payee> {
        val household = householdId()
        // Common payees are scoped to the household only, with no type filter.
        val rows: List<CommonPayeeDto> = client.postgrest["common_payees"].select {
            filter { eq("household_id", household) }
        }.decodeList()
        return rows.map { it.toDomain() }.sortedBy { it.name.lowercase() }
    }

    /** Dépense commune. Si un bénéficiaire commun est lié, met à jour sa dernière catégorie utilisée. */
    suspend fun addCommonExpense(
        accountId: String,
        commonCategoryId: String,
        amountCents: Long,
        commonPayeeId: String? = null,
    ): Transaction {
        // This mirrors addPersonalExpense with the roles swapped: the personal category and payee
        // are null, and the common ones are set.
        val tx = transactionRepo.add(
            accountId = accountId,
            type = TransactionType.EXPENSE,
            amount = amountCents.toDouble() / 100.0,
            personalCategoryId = null,
            commonCategoryId = commonCategoryId,
            date = Clock.System.now().toEpochMilliseconds(),
            description = null,
            personalPayeeId = null,
            commonPayeeId = commonPayeeId,
        ).getOrThrow()
        // Same ordering as for personal expenses. The common payee's last_category_id changes only
        // after the transaction has been stored.
        if (commonPayeeId != null) {
            client.postgrest["common_payees"]
                .update(buildJsonObject { put("last_category_id", commonCategoryId) }) {
                    filter { eq("id", commonPayeeId) }
                }
        }
        return tx
    }

    /** Dépense perso saisie au clavier : [addPersonalExpense] dans l'ordre de l'écran Argent. */
    suspend fun recordPersonalCents(cents: Long, accountId: String, categoryId: String, payeeId: String? = null): Transaction =
        addPersonalExpense(accountId, categoryId, cents, payeeId)

    /** Dépense commune saisie au clavier : [addCommonExpense] dans l'ordre de l'écran Argent. */
    suspend fun recordCommonCents(cents: Long, accountId: String, commonCategoryId: String): Transaction =
        addCommonExpense(accountId, commonCategoryId, cents)
}
