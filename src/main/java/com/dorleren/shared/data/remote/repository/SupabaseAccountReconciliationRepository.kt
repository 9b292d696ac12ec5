/*
 * Sends account reconciliations to the database through two Postgres RPC calls and reads past ones
 * back from a table, turning each returned row into the domain model. Every method runs inside
 * runCatching, so network, decoding and empty-result errors come back as a failed Result instead
 * of being thrown. The only state is the client taken from the provider when the object is built,
 * so the methods can be called in any order.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.AccountReconciliationDto
import com.dorleren.shared.data.repository.AccountReconciliationRepository
import com.dorleren.shared.domain.model.AccountReconciliation
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Supabase-backed [AccountReconciliationRepository] calling the `reconcile_account` and
 * `reconcile_account_lines` RPCs and reading the `account_reconciliations` table.
 */
public class SupabaseAccountReconciliationRepository : AccountReconciliationRepository {

    private val client: SupabaseClient = SupabaseClientProvider.client

    override suspend fun reconcile(
        accountId: String,
        realBalance: Double,
        contribution: Double,
    ): Result<AccountReconciliation> = runCatching {
        val params = buildJsonObject {
            put("p_account_id", accountId)
            put("p_real_balance", realBalance)
            put("p_contribution", contribution)
        }
        // Take the first row of the RPC result.
        val rows = client.postgrest
            .rpc("reconcile_account", params)
            .decodeList<AccountReconciliationDto>()
        // An empty result makes first() throw NoSuchElementException, which runCatching turns into
        // a failure.
        rows.first().toDomain()
    }

    override suspend fun reconcileLines(
        accountId: String,
        statementBalance: Double,
        contribution: Double,
    ): Result<AccountReconciliation> = runCatching {
        // Same as reconcile, except the balance is sent as p_statement_balance to the lines RPC.
        val params = buildJsonObject {
            put("p_account_id", accountId)
            put("p_statement_balance", statementBalance)
            put("p_contribution", contribution)
        }
        client.postgrest
            .rpc("reconcile_account_lines", params)
            .decodeList<AccountReconciliationDto>()
            .first()
            .toDomain()
    }

    override suspend fun getForAccount(accountId: String): Result<List<AccountReconciliation>> =
        runCatching {
            // Sorting happens on the client after decoding, so the newest reconciledAt comes
            // first; an account with no rows gives an empty list, not a failure.
            client.postgrest["account_reconciliations"]
                .select { filter { eq("account_id", accountId) } }
                .decodeList<AccountReconciliationDto>()
                .map { it.toDomain() }
                .sortedByDescending { it.reconciledAt }
        }
}
