/*
 * Stores and reads bank accounts in the Supabase "bank_accounts" table through the shared client.
 * Each call is wrapped in runCatching, so any thrown error comes back as a failed Result instead,
 * including a missing signed-in user. Create and update ask the server to send back the affected
 * rows and map the first one to the domain model.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.BankAccountDto
import com.dorleren.shared.data.repository.BankAccountRepository
import com.dorleren.shared.domain.model.AccountType
import com.dorleren.shared.domain.model.BankAccount
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseBankAccountRepository : BankAccountRepository {

    private val client = SupabaseClientProvider.client

    override suspend fun create(name: String, balance: Double, type: AccountType): Result<BankAccount> = runCatching {
        // With no current session, error throws, and runCatching turns that into a failed Result
        // before any request is made.
        val userId = client.auth.currentUserOrNull()?.id ?: error("Not authenticated")
        client.postgrest["bank_accounts"]
            .insert(buildJsonObject {
                put("user_id", userId); put("name", name)
                // The account type is stored as its enum constant name.
                put("balance", balance); put("type", type.name)
            }) { select() }
            .decodeList<BankAccountDto>().first().toDomain()
    }

    /**
     * No filter is applied here, so every row the query returns is mapped.
     */
    override suspend fun getAll(): Result<List<BankAccount>> = runCatching {
        client.postgrest["bank_accounts"]
            .select()
            .decodeList<BankAccountDto>().map { it.toDomain() }
    }

    override suspend fun update(
        id: String, name: String, balance: Double,
        type: AccountType, fundingCategoryId: String?,
    ): Result<BankAccount> = runCatching {
        client.postgrest["bank_accounts"]
            .update(buildJsonObject {
                put("name", name); put("balance", balance)
                put("type", type.name)
                // A missing funding category is sent as an explicit null to clear it
                if (fundingCategoryId != null) put("funding_category_id", fundingCategoryId)
                else put("funding_category_id", JsonNull)
            }) { filter { eq("id", id) }; select() }
            .decodeList<BankAccountDto>().first().toDomain()
    }

    override suspend fun delete(id: String): Result<Unit> = runCatching {
        client.postgrest["bank_accounts"].delete { filter { eq("id", id) } }
        // The delete response is discarded, so success is reported whether or not a row matched.
        Unit
    }
}
