/*
 * Creates, joins, fetches and lists households through Supabase tables and one RPC, and wraps each
 * operation in runCatching so that failures come back as a failed Result instead of being thrown.
 * Each path first resolves a household row. It then loads that household's member rows, joined to
 * each user's display name, and maps both into a domain Household. Listing for the current user
 * calls get once per distinct household id, so it makes two requests per household and fails as a
 * whole if any one lookup fails.
 */
package com.dorleren.shared.data.remote.repository

import com.dorleren.shared.data.remote.SupabaseClientProvider
import com.dorleren.shared.data.remote.dto.HouseholdDto
import com.dorleren.shared.data.remote.dto.HouseholdMemberDto
import com.dorleren.shared.data.repository.HouseholdRepository
import com.dorleren.shared.domain.model.Household
import com.dorleren.shared.util.ParityLog
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabaseHouseholdRepository : HouseholdRepository {

    private val client = SupabaseClientProvider.client

    /**
     * If no user is signed in, error throws an IllegalStateException, which runCatching turns into
     * a failed Result before anything is written.
     */
    override suspend fun create(name: String): Result<Household> = runCatching {
        val uid = client.auth.currentUserOrNull()?.id
            ?: error("Not authenticated")

        // select() makes the insert return the new row. first() throws if no row comes back.
        val householdDto = client.postgrest["households"]
            .insert(buildJsonObject {
                put("name", name)
                put("created_by", uid)
            }) { select() }
            .decodeList<HouseholdDto>()
            .first()

        // Add the creating user as a member
        client.postgrest["household_members"].insert(buildJsonObject {
            put("household_id", householdDto.id)
            put("user_id", uid)
        })

        // Members are read after the insert, so the list includes the creator.
        val members = client.postgrest["household_members"]
            .select(Columns.raw("*, users!user_id(display_name)")) {
                filter { eq("household_id", householdDto.id) }
            }
            .decodeList<HouseholdMemberDto>()

        householdDto.toDomain(members)
    }

    override suspend fun join(inviteCode: String): Result<Household> = runCatching {
        ParityLog.d("Household", "join start")
        // The invite code is upper-cased before it is sent, so "ab12" and "AB12" reach the RPC as
        // the same code. An empty RPC result makes first() throw.
        val householdDto = client.postgrest.rpc(
            "join_household_by_invite",
            buildJsonObject { put("p_invite_code", inviteCode.uppercase()) }
        ).decodeList<HouseholdDto>().first()

        ParityLog.d("Household", "joined household id=${householdDto.id}; fetching members")
        val members = client.postgrest["household_members"]
            .select(Columns.raw("*, users!user_id(display_name)")) {
                filter { eq("household_id", householdDto.id) }
            }
            .decodeList<HouseholdMemberDto>()

        ParityLog.d("Household", "join success: ${householdDto.name} (${members.size} members)")
        householdDto.toDomain(members)
    }

    /**
     * If no row matches the id, first() throws NoSuchElementException and the Result fails.
     */
    override suspend fun get(householdId: String): Result<Household> = runCatching {
        val householdDto = client.postgrest["households"]
            .select { filter { eq("id", householdId) } }
            .decodeList<HouseholdDto>()
            .first()

        val members = client.postgrest["household_members"]
            .select(Columns.raw("*, users!user_id(display_name)")) {
                filter { eq("household_id", householdId) }
            }
            .decodeList<HouseholdMemberDto>()

        householdDto.toDomain(members)
    }

    override suspend fun getForCurrentUser(): Result<List<Household>> = runCatching {
        val uid = client.auth.currentUserOrNull()?.id
            ?: error("Not authenticated")

        val memberships = client.postgrest["household_members"]
            .select(Columns.raw("household_id")) {
                filter { eq("user_id", uid) }
            }
            .decodeList<MembershipRow>()

        memberships
            .map { it.householdId }
            .distinct()
            .map { householdId ->
                get(householdId).getOrThrow()
            }
    }

    /**
     * Decodes only the household_id column selected in getForCurrentUser.
     */
    @Serializable
    private data class MembershipRow(
        @SerialName("household_id") val householdId: String,
    )
}
