/*
 * Reads and records credit card payments through Supabase Postgrest. getAll selects every
 * card_payments row, and pay calls the pay_credit_card database function. Both decode rows as
 * CardPaymentDto and map them to CardPayment, so any thrown exception becomes a failed Result.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.CardPaymentDto
import com.dorleren.shared.data.repository.CardPaymentRepository
import com.dorleren.shared.domain.model.CardPayment
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseCardPaymentRepository : CardPaymentRepository {

    private val client: SupabaseClient = SupabaseClientProvider.client

    override suspend fun getAll(): Result<List<CardPayment>> = runCatching {
        client.postgrest["card_payments"]
            .select()
            .decodeList<CardPaymentDto>()
            .map { it.toDomain() }
    }

    override suspend fun pay(
        sourceAccountId: String,
        cardAccountId: String,
        amount: Double,
    ): Result<CardPayment> = runCatching {
        // Postgrest binds RPC arguments by name, so these keys must match the function's parameter
        // names.
        val params = buildJsonObject {
            put("p_source_account_id", sourceAccountId)
            put("p_card_account_id", cardAccountId)
            put("p_amount", amount)
        }
        // The reply is decoded as a list and only its first row is kept; an empty reply makes
        // first() throw, which becomes a failure.
        client.postgrest.rpc("pay_credit_card", params)
            .decodeList<CardPaymentDto>()
            .first()
            .toDomain()
    }
}
