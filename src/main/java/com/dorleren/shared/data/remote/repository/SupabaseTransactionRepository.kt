/*
 * Stores and reads the signed-in user's transactions in the Supabase "transactions" table, and
 * reports changes to that table. Every write builds a JSON row, sends it through PostgREST, and
 * asks for the written row back so it can be decoded into a TransactionDto and mapped to the
 * domain model. Each suspend call wraps its work in runCatching, so any thrown error reaches the
 * caller as a failed Result. observeChanges is separate from the writes: it opens a realtime
 * channel and turns each database change into a bare Unit signal.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.TransactionDto
import com.dorleren.shared.data.repository.TransactionRepository
import com.dorleren.shared.domain.model.ClearanceStatus
import com.dorleren.shared.domain.model.Transaction
import com.dorleren.shared.domain.model.TransactionType
import com.dorleren.shared.util.ParityLog
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Supabase implementation of [TransactionRepository].
 */
class SupabaseTransactionRepository : TransactionRepository {

    /**
     * All calls go through this one client taken from the provider, including its auth session and
     * realtime connection.
     */
    private val client: SupabaseClient = SupabaseClientProvider.client

    override suspend fun add(
        accountId: String,
        type: TransactionType,
        amount: Double,
        personalCategoryId: String?,
        commonCategoryId: String?,
        date: Long,
        description: String?,
        personalPayeeId: String?,
        commonPayeeId: String?,
    ): Result<Transaction> = runCatching {
        // With no signed-in user, error() throws here before anything is sent, and runCatching
        // turns that into a failed Result.
        val userId = client.auth.currentUserOrNull()?.id
            ?: error("Not authenticated")

        // Null optional fields are written as explicit JSON nulls, so each column is always
        // present in the insert body.
        val row = buildJsonObject {
            put("user_id", userId)
            put("account_id", accountId)
            put("type", type.name)
            put("amount", amount)
            if (personalCategoryId != null) put("personal_category_id", personalCategoryId)
            else put("personal_category_id", JsonNull)
            if (commonCategoryId != null) put("common_category_id", commonCategoryId)
            else put("common_category_id", JsonNull)
            // Epoch milliseconds become an ISO-8601 UTC string, e.g. 0 becomes
            // "1970-01-01T00:00:00Z".
            put("date", Instant.fromEpochMilliseconds(date).toString())
            if (description != null) put("description", description)
            else put("description", JsonNull)
            if (personalPayeeId != null) put("personal_payee_id", personalPayeeId)
            else put("personal_payee_id", JsonNull)
            if (commonPayeeId != null) put("common_payee_id", commonPayeeId)
            else put("common_payee_id", JsonNull)
        }

        // select() asks the server to return the inserted row, so first() below reads back the
        // stored record.
        val result = client.postgrest["transactions"].insert(listOf(row)) {
            select()
        }
        result.decodeList<TransactionDto>().first().toDomain()
    }

    override suspend fun getAll(): Result<List<Transaction>> = runCatching {
        client.postgrest["transactions"]
            .select()
            .decodeList<TransactionDto>()
            .map { it.toDomain() }
    }

    override suspend fun update(
        id: String,
        accountId: String,
        type: TransactionType,
        amount: Double,
        personalCategoryId: String?,
        commonCategoryId: String?,
        date: Long,
        description: String?,
    ): Result<Transaction> = runCatching {
        // user_id and the payee columns are left out, so an update never changes them, while a
        // null category or description is sent as JSON null and clears that column.
        val row = buildJsonObject {
            put("account_id", accountId)
            put("type", type.name)
            put("amount", amount)
            if (personalCategoryId != null) put("personal_category_id", personalCategoryId)
            else put("personal_category_id", JsonNull)
            if (commonCategoryId != null) put("common_category_id", commonCategoryId)
            else put("common_category_id", JsonNull)
            put("date", Instant.fromEpochMilliseconds(date).toString())
            if (description != null) put("description", description)
            else put("description", JsonNull)
        }
        val result = client.postgrest["transactions"].update(row) {
            filter { eq("id", id) }
            select()
        }
        // If no row matched the id, the list is empty, first() throws, and the caller gets a
        // failure.
        result.decodeList<TransactionDto>().first().toDomain()
    }

    /**
     * There is no select or row check, so a delete whose id matches nothing still returns success.
     */
    override suspend fun delete(id: String): Result<Unit> = runCatching {
        client.postgrest["transactions"].delete {
            filter { eq("id", id) }
        }
    }

    override suspend fun setClearance(
        txId: String,
        clearance: ClearanceStatus,
    ): Result<Transaction> = runCatching {
        val data = buildJsonObject {
            // Only the clearance column is sent, as the enum constant's name.
            put("clearance", clearance.name)
        }
        val result = client.postgrest["transactions"].update(data) {
            filter { eq("id", txId) }
            select()
        }
        result.decodeList<TransactionDto>().first().toDomain()
    }

    override fun observeChanges(): Flow<Unit> = flow {
        ParityLog.d("Realtime", "observeChanges: creating channel for transactions")
        val channel = client.realtime.channel("transactions")
        // The change flow is registered before subscribe(), so the table listener is part of the
        // channel when it joins.
        val changes = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = "transactions"
        }
        // The flow is cold. Each collection opens its own channel, and cancelling the collector,
        // even while it waits for the subscription, runs this finally block, which removes that
        // channel.
        try {
            // Suspends until the join completes, so the status logged next is read after
            // subscription.
            channel.subscribe(blockUntilSubscribed = true)
            ParityLog.d("Realtime", "channel subscribed, status=${channel.status.value}")
            // Every insert, update or delete becomes a bare Unit, so collectors learn that
            // something changed but not what.
            changes
                .onEach { ParityLog.d("Realtime", "change received: ${it::class.simpleName}") }
                .map { Unit }
                .let { emitAll(it) }
        } finally {
            ParityLog.d("Realtime", "observeChanges: removing channel for transactions")
            client.realtime.removeChannel(channel)
        }
    }
}
